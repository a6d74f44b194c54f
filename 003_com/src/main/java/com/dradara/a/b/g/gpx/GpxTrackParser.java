/*
 * Streams a GPX-style XML file with StAX and passes each track point that has latitude, longitude
 * and a time to the subclass through onPoint, in document order. parse is the entry point. It
 * picks up the detectRemovedPoint value from the ROOT_TAG element and descends trk, then trkseg,
 * then trkpt, reading the ele, time and temperature children of each point. As it goes it updates
 * state held in fields: the track and point counters and the first, second and last accepted
 * points. A cancellation token is polled inside the nested loops so that a long import can stop
 * between XML events.
 */
package com.dradara.a.b.g.gpx;

import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.dradara.project.Project;
import com.dradara.device.CoreHolder;
import com.dradara.geoimport.Cancellation;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.GpxSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Among the methods declared here, only onPoint can be overridden; parse and the public getters
 * are final and the rest are private, so subclasses cannot change the traversal.
 */
public abstract class GpxTrackParser extends CoreHolder {
    /**
     * Tag and attribute names are compared case-insensitively with local names, so a namespace
     * prefix does not matter; for example a gpxtpx:atemp element matches ATEMP_TAG.
     */
    public static final String ROOT_TAG = "dradara";
    public static final String DETECT_REMOVED_POINT_TAG = "detectRemovedPoint";
    public static final String TRK_TAG = "trk";
    public static final String TRKSEG_TAG = "trkseg";
    public static final String TRKPT_TAG = "trkpt";
    public static final String ELE_TAG = "ele";
    public static final String TIME_TAG = "time";
    public static final String TEMPERATURE_TAG = "temperature";
    public static final String TEMP_TAG = "temp";
    public static final String ATEMP_TAG = "atemp";
    public static final String LAT_ATTR = "lat";
    public static final String LON_ATTR = "lon";

    /**
     * Only parsing advances these counters: trackCount on a closing trk tag, and pointCount once
     * per point passed to onPoint, so skipped points are not counted. Nothing resets them, so a
     * second parse call adds to the earlier totals.
     */
    private int trackCount = 0;
    private long pointCount = 0L;
    private final SourceNode source;
    /**
     * firstPoint and secondPoint keep the first two accepted points and lastPoint keeps the
     * latest; for accepted points A, B and C they end as A, B and C. All stay null until a point
     * is accepted.
     */
    private Point2 firstPoint;
    private Point2 secondPoint;
    private Point2 lastPoint;
    /**
     * Stays 0 when the file has no detectRemovedPoint element.
     */
    private int detectRemovedPoint;
    /**
     * Never null, because the constructor replaces a null token with Cancellation.NONE.
     */
    private final Cancellation cancelToken;

    public GpxTrackParser(Project project, SourceNode source) {
        this(project, source, Cancellation.NONE);
    }

    private GpxTrackParser(Project project, SourceNode source, Cancellation cancel) {
        super(project);
        this.source = source;
        this.cancelToken = null != cancel ? cancel : Cancellation.NONE;
    }

    public final int getDetectRemovedPoint() {
        return detectRemovedPoint;
    }

    public final SourceNode getSource() {
        return source;
    }

    private Point2 getFirstPoint() {
        return firstPoint;
    }

    private Point2 getSecondPoint() {
        return secondPoint;
    }

    private Point2 getLastPoint() {
        return lastPoint;
    }

    private boolean isCancelled() {
        return cancelToken.isCancelled();
    }

    private int getTrackCount() {
        return trackCount;
    }

    public final long getPointCount() {
        return pointCount;
    }

    /**
     * Called once per accepted point, in document order, after the stored points are updated and
     * before pointCount is incremented. millis is epoch milliseconds taken from the time element;
     * ele and temp are null when their elements are absent.
     */
    protected abstract void onPoint(double lat, double lon, long millis, Double ele, Double temp);

    /**
     * The reader must be just past a START_ELEMENT. Events are consumed up to the next
     * END_ELEMENT, which is this element's own end tag when it has no child elements, so the
     * caller resumes after it. Returns null when no text appears, and Double.valueOf throws
     * NumberFormatException for non-numeric text.
     */
    private static Double readDouble(XMLStreamReader r) throws XMLStreamException {
        Double result = null;

        while (r.hasNext()) {
            int event = r.next();

            if (CHARACTERS == event) {
                result = Double.valueOf(r.getText());
            } else if (END_ELEMENT == event) {
                break;
            }
        }

        return result;
    }

    /**
     * Uses the same event pattern as readDouble, but the text must be an instant that
     * DateTimeFormatter.ISO_INSTANT accepts. It is returned as milliseconds since the Unix epoch,
     * and text that does not parse throws DateTimeParseException.
     */
    private static Long readTime(XMLStreamReader r) throws XMLStreamException {
        Long result = null;

        while (r.hasNext()) {
            int event = r.next();

            if (CHARACTERS == event) {
                // Date.from keeps millisecond precision, so any sub-millisecond digits of the
                // instant are dropped.
                result = Date.from(Instant.from(DateTimeFormatter.ISO_INSTANT.parse(r.getText()))).getTime();
            } else if (END_ELEMENT == event) {
                break;
            }
        }

        return result;
    }

    /**
     * Reads a temperature element's text under the same rules as readDouble.
     */
    private static Double readDoubleText(XMLStreamReader r) throws XMLStreamException {
        Double result = null;

        while (r.hasNext()) {
            int event = r.next();

            if (CHARACTERS == event) {
                result = Double.valueOf(r.getText());
            } else if (END_ELEMENT == event) {
                break;
            }
        }

        return result;
    }

    /**
     * Any of the three spellings counts, ignoring case. A point with more than one temperature
     * element keeps the value of the last one read.
     */
    private static boolean isTemperatureTag(String qName) {
        if (ATEMP_TAG.equalsIgnoreCase(qName) || TEMP_TAG.equalsIgnoreCase(qName) || TEMPERATURE_TAG.equalsIgnoreCase(qName)) {
            return true;
        }

        return false;
    }

    /**
     * The reader must be on a trkpt START_ELEMENT. lat and lon come from its attributes, and ele,
     * time and temperature come from its children up to the closing trkpt tag; all other children
     * are passed over.
     */
    private void parsePoint(XMLStreamReader r) throws XMLStreamException {
        int attCnt = r.getAttributeCount();
        Double lat = null;
        Double lon = null;
        Double ele = null;
        Double temp = null;
        Long time = null;

        // Attributes other than lat and lon are ignored, and a malformed number throws
        // NumberFormatException.
        for (int i = 0; i < attCnt; i++) {
            String name = r.getAttributeLocalName(i);
            String value = r.getAttributeValue(i);

            if (LAT_ATTR.equalsIgnoreCase(name)) {
                lat = Double.valueOf(value);
            } else if (LON_ATTR.equalsIgnoreCase(name)) {
                lon = Double.valueOf(value);
            }
        }

        while (r.hasNext()) {
            if (isCancelled()) {
                // On cancellation the point is dropped without calling onPoint, and the reader is
                // left inside the trkpt element.
                return;
            }

            int event = r.next();

            // handles start of element
            if (START_ELEMENT == event && ELE_TAG.equalsIgnoreCase(r.getLocalName())) {
                ele = readDouble(r);
            } else if (START_ELEMENT == event && TIME_TAG.equalsIgnoreCase(r.getLocalName())) {
                time = readTime(r);
            } else if (START_ELEMENT == event && isTemperatureTag(r.getLocalName())) {
                temp = readDoubleText(r);
            }
            else if (END_ELEMENT == event && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                break;
            }
        }

        // ele and temp are optional, but lat, lon and time are all required. A point missing any
        // of them changes neither the counters nor the stored points.
        if (null == lat || null == lon || null == time) {
            // skip track point
            return;
        }

        Point2 point = new Point2(lat, lon, time, ele);

        // Only the first two accepted points fill firstPoint and secondPoint; every later point
        // only replaces lastPoint.
        if (null == firstPoint) {
            firstPoint = point;
        } else if (null == secondPoint) {
            secondPoint = point;
        }

        lastPoint = point;

        onPoint(lat, lon, time, ele, temp);
        pointCount++;
    }

    /**
     * Walks one trkseg from just after its start tag to its end tag and handles each trkpt under
     * parsePoint's rules. A point missing lat, lon or time is skipped, and the walk goes on with
     * the next event.
     */
    private void parseSegment(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            if (isCancelled()) {
                return;
            }

            int event = r.next();

            // handles start of element
            if (START_ELEMENT == event && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                int attCnt = r.getAttributeCount();
                Double lat = null;
                Double lon = null;
                Double ele = null;
                Double temp = null;
                Long time = null;

                for (int i = 0; i < attCnt; i++) {
                    String name = r.getAttributeLocalName(i);
                    String value = r.getAttributeValue(i);

                    if (LAT_ATTR.equalsIgnoreCase(name)) {
                        lat = Double.valueOf(value);
                    } else if (LON_ATTR.equalsIgnoreCase(name)) {
                        lon = Double.valueOf(value);
                    }
                }

                while (r.hasNext()) {
                    if (isCancelled()) {
                        return;
                    }

                    int e = r.next();

                    // handles start of element
                    if (START_ELEMENT == e && ELE_TAG.equalsIgnoreCase(r.getLocalName())) {
                        ele = readDouble(r);
                    } else if (START_ELEMENT == e && TIME_TAG.equalsIgnoreCase(r.getLocalName())) {
                        time = readTime(r);
                    } else if (START_ELEMENT == e && isTemperatureTag(r.getLocalName())) {
                        temp = readDoubleText(r);
                    } else if (END_ELEMENT == e && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                        break;
                    }
                }

                if (null == lat || null == lon || null == time) {
                    // skip track point
                    continue;
                }

                Point2 point = new Point2(lat, lon, time, ele);

                if (null == firstPoint) {
                    firstPoint = point;
                } else if (null == secondPoint) {
                    secondPoint = point;
                }

                lastPoint = point;

                onPoint(lat, lon, time, ele, temp);
                pointCount++;
            } else if (END_ELEMENT == event && TRKSEG_TAG.equalsIgnoreCase(r.getLocalName())) {
                break;
            }
        }
    }

    /**
     * Walks one trk from just after its start tag through each trkseg and its points, as
     * parseSegment does. trackCount rises only when the closing trk tag is reached, so a track
     * left by cancellation is not counted.
     */
    private void parseTrack(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            if (isCancelled()) {
                return;
            }

            int event = r.next();

            // handles start of element
            if (START_ELEMENT == event && TRKSEG_TAG.equalsIgnoreCase(r.getLocalName())) {
                // This loop tests cancellation in its condition. After a cancel it stops, and the
                // check at the top of the outer loop then returns.
                while (r.hasNext() && !isCancelled()) {
                    int e = r.next();

                    // handles start of element
                    if (START_ELEMENT == e && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                        int attCnt = r.getAttributeCount();
                        Double lat = null;
                        Double lon = null;
                        Double ele = null;
                        Double temp = null;
                        Long time = null;

                        for (int i = 0; i < attCnt; i++) {
                            String name = r.getAttributeLocalName(i);
                            String value = r.getAttributeValue(i);

                            if (LAT_ATTR.equalsIgnoreCase(name)) {
                                lat = Double.valueOf(value);
                            } else if (LON_ATTR.equalsIgnoreCase(name)) {
                                lon = Double.valueOf(value);
                            }
                        }

                        while (r.hasNext()) {
                            if (isCancelled()) {
                                return;
                            }

                            int c = r.next();

                            if (START_ELEMENT == c && ELE_TAG.equalsIgnoreCase(r.getLocalName())) {
                                ele = readDouble(r);
                            } else if (START_ELEMENT == c && TIME_TAG.equalsIgnoreCase(r.getLocalName())) {
                                time = readTime(r);
                            } else if (START_ELEMENT == c && isTemperatureTag(r.getLocalName())) {
                                temp = readDoubleText(r);
                            } else if (END_ELEMENT == c && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                                break;
                            }
                        }

                        if (null == lat || null == lon || null == time) {
                            // skip track point
                            continue;
                        }

                        Point2 point = new Point2(lat, lon, time, ele);

                        if (null == firstPoint) {
                            firstPoint = point;
                        } else if (null == secondPoint) {
                            secondPoint = point;
                        }

                        lastPoint = point;

                        onPoint(lat, lon, time, ele, temp);
                        pointCount++;
                    } else if (END_ELEMENT == e && TRKSEG_TAG.equalsIgnoreCase(r.getLocalName())) {
                        break;
                    }
                }
            } else if (END_ELEMENT == event && TRK_TAG.equalsIgnoreCase(r.getLocalName())) {
                trackCount++;
                return;
            }
        }
    }

    /**
     * Follows readDouble's event pattern for an integer. It returns null when the element has no
     * text and throws NumberFormatException for non-integer text.
     */
    private static Integer readInteger(XMLStreamReader r) throws XMLStreamException {
        Integer result = null;

        while (r.hasNext()) {
            int event = r.next();

            if (CHARACTERS == event) {
                result = Integer.valueOf(r.getText());
            } else if (END_ELEMENT == event) {
                break;
            }
        }

        return result;
    }

    /**
     * Scans the rest of the ROOT_TAG element up to its end tag, storing the detectRemovedPoint
     * value and passing over everything else.
     */
    private void parseSettings(XMLStreamReader r) throws XMLStreamException {
        while (r.hasNext()) {
            if (isCancelled()) {
                return;
            }

            int event = r.next();

            if (START_ELEMENT == event && DETECT_REMOVED_POINT_TAG.equalsIgnoreCase(r.getLocalName())) {
                int breakDistance = readInteger(r);

                detectRemovedPoint = breakDistance;
            } else if (END_ELEMENT == event && ROOT_TAG.equalsIgnoreCase(r.getLocalName())) {
                break;
            }
        }
    }

    /**
     * The source must be a GpxSource, because it is cast to one to find the file. A missing file
     * throws FileNotFoundException before the stream is opened. onPoint runs on the calling thread
     * during this call, and the counts and stored points are final when the call returns.
     */
    public final void parse() throws FileNotFoundException, XMLStreamException {
        XMLStreamReader r = null;
        File file = ((GpxSource) source).getPath().toFile();
        FileInputStream is = new FileInputStream(file);

        try {
            XMLInputFactory f = XMLInputFactory.newInstance();
            // imported files must not pull in DTDs or external entities
            f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            r = f.createXMLStreamReader(is);

            // This outer loop does not test cancellation itself. After a cancel it keeps reading
            // events to the end, but the condition of each nested loop fails at once, so no
            // further points reach onPoint.
            while (r.hasNext()) {
                int event = r.next();

                // Events inside the ROOT_TAG element other than detectRemovedPoint are consumed
                // here, so they never reach the track branch below.
                if (START_ELEMENT == event && ROOT_TAG.equalsIgnoreCase(r.getLocalName())) {
                    while (r.hasNext() && !isCancelled()) {
                        int i = r.next();

                        if (START_ELEMENT == i && DETECT_REMOVED_POINT_TAG.equalsIgnoreCase(r.getLocalName())) {
                            Integer breakDistance = readInteger(r);

                            detectRemovedPoint = breakDistance.intValue();
                        } else if (END_ELEMENT == i && ROOT_TAG.equalsIgnoreCase(r.getLocalName())) {
                            break;
                        }
                    }
                }

                // trk elements are found at any depth outside the ROOT_TAG element, because the
                // outer loop sees every event that a nested loop has not consumed.
                if (START_ELEMENT == event && TRK_TAG.equalsIgnoreCase(r.getLocalName())) {
                    while (r.hasNext() && !isCancelled()) {
                        int i = r.next();

                        // handles start of element
                        if (START_ELEMENT == i && TRKSEG_TAG.equalsIgnoreCase(r.getLocalName())) {
                            // The label lets the point loop below jump directly to this loop's
                            // condition.
                            segment:
                            while (r.hasNext() && !isCancelled()) {
                                int e = r.next();

                                // handles start of element
                                if (START_ELEMENT == e && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                                    int attCnt = r.getAttributeCount();
                                    Double lat = null;
                                    Double lon = null;
                                    Double ele = null;
                                    Double temp = null;
                                    Long time = null;

                                    for (int j = 0; j < attCnt; j++) {
                                        String name = r.getAttributeLocalName(j);
                                        String value = r.getAttributeValue(j);

                                        if (LAT_ATTR.equalsIgnoreCase(name)) {
                                            lat = Double.valueOf(value);
                                        } else if (LON_ATTR.equalsIgnoreCase(name)) {
                                            lon = Double.valueOf(value);
                                        }
                                    }

                                    while (r.hasNext()) {
                                        if (isCancelled()) {
                                            // Jumping to the label re-tests the segment loop's
                                            // condition. The test now fails, so the partly read
                                            // point is dropped and the segment ends.
                                            continue segment;
                                        }

                                        int c = r.next();

                                        if (START_ELEMENT == c && ELE_TAG.equalsIgnoreCase(r.getLocalName())) {
                                            ele = readDouble(r);
                                        } else if (START_ELEMENT == c && TIME_TAG.equalsIgnoreCase(r.getLocalName())) {
                                            time = readTime(r);
                                        } else if (START_ELEMENT == c && isTemperatureTag(r.getLocalName())) {
                                            temp = readDoubleText(r);
                                        } else if (END_ELEMENT == c && TRKPT_TAG.equalsIgnoreCase(r.getLocalName())) {
                                            break;
                                        }
                                    }

                                    // continue resumes the segment loop with the event that
                                    // follows the trkpt end tag.
                                    if (null == lat || null == lon || null == time) {
                                        // skip track point
                                        continue;
                                    }

                                    Point2 point = new Point2(lat, lon, time, ele);

                                    if (null == firstPoint) {
                                        firstPoint = point;
                                    } else if (null == secondPoint) {
                                        secondPoint = point;
                                    }

                                    lastPoint = point;

                                    onPoint(lat, lon, time, ele, temp);
                                    // pointCount rises only after onPoint returns, so a point
                                    // whose callback throws is not counted.
                                    pointCount++;
                                } else if (END_ELEMENT == e && TRKSEG_TAG.equalsIgnoreCase(r.getLocalName())) {
                                    break;
                                }
                            }
                        } else if (END_ELEMENT == i && TRK_TAG.equalsIgnoreCase(r.getLocalName())) {
                            // Only a closing trk tag counts a track; a track cut short by
                            // cancellation or by the end of input is not counted.
                            trackCount++;
                            break;
                        }
                    }
                }
            }
        } finally {
            // The nested finally blocks close the stream even when closing the reader throws. The
            // stream needs its own close because XMLStreamReader.close does not close the
            // underlying input source.
            try {
                if (null != r) {
                    r.close();
                }
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                    // nothing more can be done with the handle here
                }
            }
        }
    }

    /**
     * Holds one accepted point in boxed fields. For points built by the parser, lat, lon and time
     * are never null, while elevation may be.
     */
    public static final class Point2 {
        public final Double lat;
        public final Double lon;
        public final Long time;
        private final Double elevation;

        public Point2(Double lat, Double lon, Long time, Double elevation) {
            this.lat = lat;
            this.lon = lon;
            this.time = time;
            this.elevation = elevation;
        }
    }
}

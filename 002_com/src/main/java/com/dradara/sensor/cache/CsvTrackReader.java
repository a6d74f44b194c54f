/*
 * Reads a comma-separated track file whose first line names the columns and whose later lines each
 * hold one sample. readAll opens the file of the TelemigerSource and hands the header to
 * parseHeader, which turns each name into a Column with a ColumnType and a ColumnParser. It then
 * splits every data line, converts each field with the parser of the column at the same position,
 * and passes the resulting Object array to the subclass's processRow. A header name may carry a
 * channel key after a colon; fromKey ignores that key when choosing the type, and Column keeps it
 * separately. getColumns stays null until readAll has read the header, and getDataLineReadCount
 * counts the rows handed to processRow.
 */
package com.dradara.sensor.cache;

import com.dradara.geoimport.Cancellation;
import com.dradara.project.Project;
import com.dradara.project.devices.ProjectComponent;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TelemigerSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.cydebex.text.TextUtils;

/**
 * Subclasses supply processRow, which receives one converted row per data line in header column
 * order.
 */
public abstract class CsvTrackReader
        extends ProjectComponent {

    private final SourceNode source;

    private final Cancellation cancelToken;

    private TrackPoint zeroPoint;
    private TrackPoint firstPoint;
    private TrackPoint lastPoint;

    /**
     * Incremented once per data line after processRow returns, so the header line is not counted,
     * and neither is a row whose processRow throws.
     */
    private long lineCount = 0;

    /**
     * The stored SourceNode is cast on every call, so a source of another type fails here, and in
     * readAll, with ClassCastException.
     */
    public TelemigerSource getSource() {
        return (TelemigerSource) source;
    }

    public TrackPoint getZeroPoint() {
        return zeroPoint;
    }

    public TrackPoint getFirstPoint() {
        return firstPoint;
    }

    public TrackPoint getLastPoint() {
        return lastPoint;
    }

    private boolean isCancelled() {
        return this.cancelToken.isCancelled();
    }

    /**
     * Public construction always uses Cancellation.NONE as the token.
     */
    public CsvTrackReader(Project project, SourceNode source) {
        this(project, source, Cancellation.NONE);
    }

    private CsvTrackReader(Project project, SourceNode source, Cancellation cancelToken) {
        super(project);
        this.source = source;
        // A null token is replaced by Cancellation.NONE so isCancelled can call it without a null
        // check.
        this.cancelToken = cancelToken == null ? Cancellation.NONE : cancelToken;
    }

    public long getDataLineReadCount() {
        return lineCount;
    }


    /**
     * One entry per header field in header order; the entry at index i parses field i of each data
     * line.
     */
    private Column[] columns;

    public Column[] getColumns() {
        return columns;
    }

    private void parseHeader(String headerLine) {

        String trimHeaderLine;
        // The limit of -1 keeps empty trailing names as columns, so "time,geo_lat_deg,," yields
        // four columns, the last two UNKNOWN with a RawTextParser.
        String[] hdrCols = headerLine.split(",", -1);
        columns = new Column[hdrCols.length];
        ColumnType ctype;
        ColumnParser cparser;
        for (int i = 0; i < hdrCols.length; i++) {

            // The trimmed name, channel key included, becomes the Column name, so " wheel_rpm:rear
            // " is stored as "wheel_rpm:rear".
            trimHeaderLine = hdrCols[i].trim();

            ctype = ColumnType.fromKey(trimHeaderLine);
            // fromKey can return null for an unrecognised name, and a switch on a null enum throws
            // NullPointerException, so such a column is read as UNKNOWN.
            if (ctype == null) {
                ctype = ColumnType.UNKNOWN;
            }
            // The parser fixes the Java type each field becomes: TIME and TIME_RAW_SEC give Long
            // milliseconds from seconds, TIME_RAW_MS gives Long, counters and PRESSURE_PA give
            // Integer, measured quantities give Double, and UNKNOWN falls to the default and gives
            // a trimmed String.
            switch (ctype) {
                case TIME:
                case TIME_RAW_SEC:
                    cparser = new SecondsParser();
                    break;
                case TIME_RAW_MS:
                    cparser = new MillisParser();
                    break;
                case WHEEL_COUNTER:
                case CADENC_COUNTER:
                case METEO_PRESSURE:
                case PRESSURE_PA:
                    cparser = new IntParser();
                    break;
                case GEO_LAT:
                case GEO_LON:
                case GEO_ALT:

                case WHEEL_SPEED:
                case WHEEL_RPM:
                case WHEEL_DISTANCE:

                case CADENC_RPM:

                case METEO_TEMPERATURE:

                case GA_ANGLE_X:
                case GA_ANGLE_Y:

                case WATT_VOLTAGE:
                case WATT_AMPERAGE:

                case PRESSURE_HPA:
                case PRESSURE_MBAR:
                case PRESSURE_MMHG:

                case TEMPERATURE:
                case TILT_X:
                case TILT_Y:

                case ELECTRIC_VOLTAGE:
                case ELECTRIC_CURRENT:
                case ELECTRIC_POWER:

                    cparser = new DoubleParser();
                    break;
                default:
                    cparser = new RawTextParser();
            }
            columns[i] = new Column(trimHeaderLine, ctype, cparser);

        }

    }

    /**
     * Reads the whole file in one pass, taking its first line as the header. An exception from a
     * field parser or from processRow stops the read and propagates after the reader is closed.
     */
    public final void readAll() throws IOException {
        TelemigerSource src = (TelemigerSource) getSource();

        File file = src.getPath().toFile();
        // FileReader decodes the file with the platform default charset.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        try {

            line = reader.readLine();
            parseHeader(line);

            String[] parts;
            Object[] values;
            while ((line = reader.readLine()) != null) {

                // The limit of -1 keeps trailing empty fields, so "12.5,," gives three fields
                // rather than one, and the empty ones reach their parsers as empty strings.
                parts = line.split(",", -1);

                // Fields beyond the header are dropped and missing ones stay null: with three
                // columns, "1.5,2" fills values[0] and values[1] and leaves values[2] null, while
                // "1,2,3,4" ignores "4".
                int n = Math.min(parts.length, columns.length);

                // A fresh array per line, so processRow may keep the reference without the next
                // row overwriting it.
                values = new Object[columns.length];
                for (int i = 0; i < n; i++) {
                    values[i] = columns[i].parse(parts[i]);
                }

                processRow(values);

                lineCount++;
            }

        } finally {

            // Closing in finally releases the file even when header parsing, a field parser or
            // processRow throws.
            reader.close();
        }
    }

    /**
     * Called once per data line in file order with an array the length of getColumns; an entry is
     * null where its field is missing or empty, and otherwise holds the type chosen by that
     * column's parser.
     */
    protected abstract void processRow(Object[] values);

    private void processLine(String line) {
        String[] parts;
        parts = line.split(",", -1);
        int n = Math.min(parts.length, this.columns.length);

        Object[] values;
        values = new Object[this.columns.length];
        for (int i = 0; i < n; i++) {
            values[i] = this.columns[i].parse(parts[i]);
        }

        processRow(values);

    }

    public static final class Placeholder {
    }

    /**
     * Reads a decimal number of seconds and returns whole milliseconds; an empty or non-numeric
     * field gives null rather than an exception.
     */
    public static final class SecondsParser
            extends ColumnParser {
        @Override
        protected final Object parse(String s) {
            return toMillis(s);
        }

        private static Long toMillis(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            Double f;
            try {
                f = Double.valueOf(s);
            } catch (Exception ignore) {
                return null;
            }
            // Math.round takes the nearest whole millisecond, so "1.2346" becomes 1234.6 and then
            // 1235.
            return Math.round(f * 1000d);
        }
    }

    public static final class MillisParser
            extends ColumnParser {
        @Override
        protected final Object parse(String s) {
            return roundToLong(s);
        }

        private static Long roundToLong(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }

            try {
                Double d = Double.valueOf(s.trim());
                // Fractional milliseconds are rounded to the nearest whole one, so "1500.6" gives
                // 1501, and unparseable text gives null.
                return Math.round(d);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Each column owns one instance; parse receives the raw field text, possibly empty, and
     * returns the converted value or null.
     */
    public abstract static class ColumnParser {
        protected abstract Object parse(String raw);
    }

    /**
     * Returns the field without surrounding whitespace, or null when TextUtils.isEmpty reports it
     * empty.
     */
    public static class TextParser
            extends ColumnParser {
        @Override
        protected final Object parse(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return s.trim();
        }

        private static String trimToNull(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return s.trim();
        }
    }

    /**
     * Used for UNKNOWN columns and behaves exactly as TextParser, since it adds nothing.
     */
    public static final class RawTextParser
            extends TextParser {
    }

    /**
     * Unlike the time parsers, this parser throws NumberFormatException on a non-numeric field and
     * does not catch it.
     */
    public static final class LongParser
            extends ColumnParser {
        @Override
        protected final Object parse(String s) {
            return toLong(s);
        }

        private static Long toLong(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return Long.valueOf(s.trim());
        }
    }

    /**
     * A value outside the int range or with a fraction, such as "3.0", throws
     * NumberFormatException, which ends readAll.
     */
    public static final class IntParser
            extends ColumnParser {
        @Override
        protected final Object parse(String s) {
            return toInteger(s);
        }

        private static Integer toInteger(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return Integer.valueOf(s.trim());
        }
    }

    /**
     * Non-numeric text throws NumberFormatException out of readAll; Double.valueOf also accepts
     * forms such as "NaN" or "1e3".
     */
    public static final class DoubleParser
            extends ColumnParser {
        @Override
        protected final Object parse(String s) {
            return toDouble(s);
        }

        private static Double toDouble(String s) {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return Double.valueOf(s.trim());
        }
    }

    /**
     * Each constant's id is the canonical header text for that kind of measurement.
     */
    public enum ColumnType {

        TIME("time"),

        TIME_RAW_SEC("time_raw_sec"),

        TIME_RAW_MS("time_raw_ms"),

        GEO_LAT("geo_latitude"),

        GEO_LON("geo_longitude"),

        GEO_ALT("geo_altitude"),

        WHEEL_COUNTER("wheel_counter"),

        WHEEL_DISTANCE("wheel_distance"),

        WHEEL_RPM("wheel_rpm"),

        WHEEL_SPEED("wheel_speed"),

        CADENC_COUNTER("cadenc_counter"),

        CADENC_RPM("cadenc_rpm"),

        METEO_PRESSURE("meteo_pressure"),

        METEO_TEMPERATURE("meteo_temperature"),

        GA_ANGLE_X("ga_angleX"),

        GA_ANGLE_Y("ga_angleY"),

        WATT_VOLTAGE("watt_voltage"),

        WATT_AMPERAGE("watt_amperage"),

        PRESSURE_PA("pressure_pa"),

        PRESSURE_HPA("pressure_hpa"),

        PRESSURE_MBAR("pressure_mbar"),

        PRESSURE_MMHG("pressure_mmhg"),

        TEMPERATURE("temperature_c"),

        TILT_X("tilt_x_deg"),

        TILT_Y("tilt_y_deg"),
        
        ELECTRIC_VOLTAGE("electric_voltage_v"),

        ELECTRIC_CURRENT("electric_current_a"),

        ELECTRIC_POWER("electric_power_w"),

        UNKNOWN("unknown");

        /**
         * Sets the search order for fromKey's id match; UNKNOWN is left out, so a header reading
         * "unknown" is not matched and comes back as null.
         */
        public static final ColumnType[] ORDERED = new ColumnType[] {
                TIME, TIME_RAW_SEC, TIME_RAW_MS,
                GEO_LAT, GEO_LON, GEO_ALT,
                WHEEL_COUNTER, WHEEL_DISTANCE, WHEEL_RPM, WHEEL_SPEED,
                CADENC_COUNTER, CADENC_RPM,
                METEO_PRESSURE, METEO_TEMPERATURE,
                GA_ANGLE_X, GA_ANGLE_Y,
                WATT_VOLTAGE, WATT_AMPERAGE,
                PRESSURE_PA, PRESSURE_HPA, PRESSURE_MBAR, PRESSURE_MMHG,
                TEMPERATURE, TILT_X, TILT_Y, ELECTRIC_VOLTAGE, ELECTRIC_CURRENT, ELECTRIC_POWER
        };

        private final String id;

        public final String getId() {
            return this.id;
        }

        ColumnType(String id) {
            this.id = id;
        }

        /**
         * Returns UNKNOWN only for a null header and null for any name it cannot match, so callers
         * must handle both results.
         */
        public static ColumnType fromKey(String header) {

            if (header == null) {
                return ColumnType.UNKNOWN;
            }
            // anything after ':' is a channel key, not part of the type
            int idx = header.indexOf(':');
            if (idx >= 0) {
                header = header.substring(0, idx);
            }
            header = header.trim();

            // Alternative names with unit suffixes are tried first, so "geo_lat_deg:gps" is cut to
            // "geo_lat_deg" and gives GEO_LAT; the match is case-sensitive, so "Time" does not
            // match "time".
            switch (header) {

                case "wheel_counter_count":
                    return WHEEL_COUNTER;

                case "wheel_distance_m":
                    return WHEEL_DISTANCE;

                case "wheel_speed_kmh":
                    return WHEEL_SPEED;

                case "cadence_counter_count":
                    return CADENC_COUNTER;

                case "cadence_rpm":
                    return CADENC_RPM;

                case "geo_lat_deg":
                    return GEO_LAT;

                case "geo_lon_deg":
                    return GEO_LON;

                case "geo_alt_m":
                    return GEO_ALT;

                default:
                    break;
            }

            // Exact comparison with each canonical id in ORDERED; "wheel_rpm" returns WHEEL_RPM.
            for (ColumnType t : ColumnType.ORDERED) {
                if (t.getId().equals(header)) {
                    return t;
                }
            }


            return null;

        }

    }

    /**
     * Pairs the full header name with its type, its parser and an optional channel key.
     */
    public static class Column {
        private final String name;

        private final ColumnType type;

        public String getName() {
            return name;
        }

        public ColumnType getType() {
            return type;
        }

        private final String channelKey;

        public String getChannelKey() {

            // An empty or blank key, as in "time:" or "time: ", is reported as null, the same as a
            // name with no colon.
            return this.channelKey == null || channelKey.isBlank() ? null : channelKey;
        }

        private final ColumnParser parser;

        public ColumnParser getParser() {
            return this.parser;
        }

        public final Object parse(String raw) {

            return getParser().parse(raw);
        }

        private boolean enabled = false;

        private boolean isEnabled() {
            return enabled;
        }

        public Column(String name, ColumnType type, ColumnParser parser) {

            this.name = name;
            this.type = type;
            this.parser = parser;

            // The key is everything after the first colon, trimmed, so "wheel_rpm:rear" gives
            // "rear", while fromKey chose the type from "wheel_rpm".
            int idx = name.indexOf(':');
            this.channelKey = idx < 0 ? null : name.substring(idx + 1).trim();
        }
    }

    /**
     * Boxed fields let any coordinate, the altitude or the time be absent as null.
     */
    public static class TrackPoint {
        public final Double latitude;
        public final Double longitude;
        public final Long timeMillis;

        private final Double altitude;

        private TrackPoint(Double lat, Double lon, Long time, Double alt) {
            this.latitude = lat;
            this.longitude = lon;
            this.timeMillis = time;
            this.altitude = alt;
        }

    }

}

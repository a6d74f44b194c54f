/*
 * Abstract base for sensor measurement rows stored under the data key. Each row references its
 * sensor and carries a measure index, raw time, long duration and zoom, followed by the subclass's
 * attributes. fillAtom is the shared step that each data class here runs in getSensor before
 * writing its own typed fields. isInTimeRange tests whether a timestamp falls inside the row's
 * time span.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.SensorAtom;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.CalendarAttr;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.LongAttr;
import org.cydebex.core.model.attrs.ModelIdAttr;

public abstract class SensorData extends Model {

    private static final String dataKey = "data";

    public final static String
            measureIndexKey = "measureIndex",
            timeRawKey = "timeRaw",
            durationKey = "duration",
            zoomKey = "zoom";

    public final static String sensorIdKey = Sensor.sensorIdKey;
    public final static String dataIdKey = join(dataKey, "id");

    protected SensorData(Attributable[] attachAttributes) {
        super(dataKey,
                join(new Attributable[]{
                        new ModelIdAttr("sensor"),
                        new IntegerAttr(measureIndexKey),
                        new CalendarAttr(timeRawKey),
                        new LongAttr(durationKey),
                        new IntegerAttr(zoomKey),
                },
                        attachAttributes));
    }

    private ModelIdAttr getSensor() {
        return (ModelIdAttr) attr("sensor");
    }

    private IntegerAttr getMeasureIndex() {
        return (IntegerAttr) attr(measureIndexKey);
    }

    private CalendarAttr getTimeRaw() {
        return (CalendarAttr) attr(timeRawKey);
    }

    private IntegerAttr getZoom() {
        return (IntegerAttr) attr(zoomKey);
    }

    private LongAttr getDuration() {
        return (LongAttr) attr(durationKey);
    }

    /**
     * The span is half-open: timeRaw is inclusive and timeRaw plus duration is exclusive, and a
     * null duration counts as zero, which makes the span empty. For timeRaw 1000 and duration 500,
     * 1000 and 1499 pass, while 999 and 1500 fail. A null timestamp or a null time also fails.
     */
    private boolean isInTimeRange(Long timestamp) {
        Long timeRaw = getTimeRaw().get();
        if (timestamp == null || timeRaw == null)
            return false;
        if (timestamp < timeRaw)
            return false;
        return !(timestamp >= timeRaw + getDuration().getZeroIfNull());
    }

    /**
     * Copies only id, index, raw time and duration, each read through a zero-if-null getter. The
     * sensor reference and zoom are not written to the atom.
     */
    public final void fillAtom(SensorAtom atom) {
        atom.id = attrId().attrLocalId().getIntegerValueZeroIfNull();
        atom.index = ((IntegerAttr) attr(measureIndexKey)).getZeroIfNull();

        atom.timeRaw = getTimeRaw().getZeroIfNull();
        atom.duration = getDuration().getZeroIfNull();
    }

}

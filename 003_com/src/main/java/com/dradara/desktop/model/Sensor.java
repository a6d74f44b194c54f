/*
 * Abstract base for sensor models. Every subclass gets a source reference, a metric sensor type,
 * raw time and duration calendars, zoom flags, parent sensor ids, a channel key and
 * created/updated timestamps, with its own attributes joined after these. Accessors fetch
 * attributes by literal names, which must match the keys used in the constructor. Helpers bind a
 * sensor to a source, stamp its times and search its zoom flags.
 */
package com.dradara.desktop.model;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.ProjectItem;
import com.dradara.model.attr.FlagsAttr;
import com.dradara.model.attr.MetricAttr;

import java.util.Calendar;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.CalendarAttr;
import org.cydebex.core.model.attrs.ModelIdAttr;
import org.cydebex.core.model.attrs.RowDateAttr;
import org.cydebex.core.model.attrs.StringAttr;

/**
 * Датчики
 */
public abstract class Sensor extends Model implements IRowDateModel {

    public final static String
            sensorKey = "sensor", sensorTypeKey = "sensorType",
            timeRawKey = "timeRaw",
            durationKey = "duration",
            zoomsKey = "zooms",
            parentSensorIdsKey = "parentSensorIds",
            channelKeyName = "channelKey",
            timedKey = "timed",

    sensorIdKey = join(sensorKey, "id");

    public final static String createdKey = join(timedKey, "created");
    public final static String updatedKey = join(timedKey, "updated");

    protected Sensor(Attributable[] attachAttributes) {
        super(sensorKey,
                join(new Attributable[]{new ModelIdAttr("source"),
                                new MetricAttr("sensorType"), new CalendarAttr(timeRawKey), new CalendarAttr(durationKey),
                                new FlagsAttr(zoomsKey), new StringAttr(parentSensorIdsKey),
                                new StringAttr(channelKeyName),
                                new RowDateAttr(timedKey)
                        },
                        attachAttributes));
    }

    @Override
    public String getName() {
        return getKey();
    }

    /**
     * The id attribute is found under getName(), which returns getKey(), so the id lookup follows
     * the model key rather than a fixed string.
     */
    @Override
    public ModelIdAttr attrId() {
        return (ModelIdAttr) attr(getName());
    }

    private ModelIdAttr getSourceAttr() {
        return (ModelIdAttr) attr("source");
    }

    public final MetricAttr getSensorType() {
        return (MetricAttr) attr("sensorType");
    }

    public final CalendarAttr getTimeRaw() {
        return (CalendarAttr) attr("timeRaw");
    }

    public final CalendarAttr getDurationAttr() {
        return (CalendarAttr) attr("duration");
    }

    public final FlagsAttr getZooms() {
        return (FlagsAttr) attr("zooms");
    }

    public final StringAttr getParentSensorIds() {
        return (StringAttr) attr("parentSensorIds");
    }

    public final StringAttr getChannelKey() {
        return (StringAttr) attr("channelKey");
    }



    @Override
    public RowDateAttr attrTimed() {
        return (RowDateAttr) attr("timed");
    }


    /**
     * A row counts as new when its local id is null or negative: -1 gives true and 5 gives false.
     */
    public boolean isNew() {
        return attrId().attrLocalId().isNull() || attrId().attrLocalId().get() < 0;
    }

    /**
     * source must be a ProjectItem, or the cast fails. The type is set to "geo", and bit 19 is
     * OR-ed into the zoom flags, keeping the bits already set. Since << binds tighter than |, a
     * null flag value becomes exactly 1 << 19.
     */
    private void bindSource(SourceNode source) {
        // задаем идентификатор источника
        ((ModelIdAttr) attr("source")).attrLocalId().set(((ProjectItem) source).getId());

        ((Attr) getSensorType()).set("geo");

        // установка флага зумов
        getZooms().set(getZooms().getZeroIfNull() | 1 << 19);
    }

    private void touchTimestamps() {
        if (attrTimed().attrCreated().isNull()) {
            attrTimed().attrCreated().set(Calendar.getInstance());
        }
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }

    /**
     * Scans upward from the old zoom, inclusive, for the first set bit up to 19. With bits 15 and
     * 19 set and old zoom 12, it returns 15. With no bits set it stops at 20, and an old zoom
     * above 19 is returned unchanged.
     */
    private ZoomLevel findNextZoom(ZoomLevel oldZoom) {
        int nextZoom = oldZoom.getZoom();

        while (nextZoom <= 19) {
            if (getZooms().hasBit(nextZoom)) {
                break;
            }
            nextZoom++;
        }

        return new ZoomLevel(nextZoom);
    }

}

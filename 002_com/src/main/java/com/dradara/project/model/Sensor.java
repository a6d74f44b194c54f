/*
 * Abstract row model for the "sensor" table. Each row links to a source row by local id and holds
 * a metric type, raw time, duration, a zoom flags bitmask, parent sensor ids, a channel key and
 * created/updated timestamps. Subclasses such as GeoSensor pass extra attributes, which are
 * appended after these. clampZoom reads the flags with bit i standing for zoom i, and linkToSource
 * sets bit 19.
 */
package com.dradara.project.model;

import java.util.Calendar;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.CalendarAttr;
import org.cydebex.core.model.attrs.ModelIdAttr;
import org.cydebex.core.model.attrs.RowDateAttr;
import org.cydebex.core.model.attrs.StringAttr;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.model.attr.MetricAttr;
import com.dradara.model.attr.FlagsAttr;

/**
 * Модель таблицы "sensor".
 * <p>
 * Запись связана с источником {@link Source}.
 */
public abstract class Sensor extends Model implements IRowDateModel {

    public static final String modelName = "sensor";

    public static final String typeKey = "sensorType";
    public static final String timeRawKey = "timeRaw";
    public static final String durationKey = "duration";
    public static final String zoomsKey = "zooms";
    public static final String parentIdsKey = "parentSensorIds";
    public static final String channelKey = "channelKey";
    public static final String timedKey = "timed";

    public static final String idColumn = join(modelName, "id");
    public static final String createdColumn = join(timedKey, "created");
    public static final String updatedColumn = join(timedKey, "updated");

    /**
     * The base attributes keep this order with the children after them; the constants above are
     * the keys the getters use to find each one.
     */
    protected Sensor(Attributable[] children) {
        super(modelName, join(new Attributable[]{
                        new ModelIdAttr("source"),
                        new MetricAttr(typeKey),
                        new CalendarAttr(timeRawKey),
                        new CalendarAttr(durationKey),
                        new FlagsAttr(zoomsKey),
                        new StringAttr(parentIdsKey),
                        new StringAttr(channelKey),
                        new RowDateAttr(timedKey),
                },
                children));
    }

    /**
     * The model name comes from getKey() rather than from the fixed modelName constant.
     */
    @Override
    public String getName() {
        return getKey();
    }

    /**
     * Looks the id attribute up under whatever name getName returns.
     */
    @Override
    public ModelIdAttr attrId() {
        return (ModelIdAttr) attr(getName());
    }

    private ModelIdAttr getSourceAttr() {
        return (ModelIdAttr) attr("source");
    }

    public final MetricAttr getTypeAttr() {
        return (MetricAttr) attr(typeKey);
    }

    public final CalendarAttr getTimeRawAttr() {
        return (CalendarAttr) attr(timeRawKey);
    }

    public final CalendarAttr getDurationAttr() {
        return (CalendarAttr) attr(durationKey);
    }

    public final FlagsAttr getZoomsAttr() {
        return (FlagsAttr) attr(zoomsKey);
    }

    public final StringAttr getParentSensorIdsAttr() {
        return (StringAttr) attr(parentIdsKey);
    }

    public final StringAttr getChannelKeyAttr() {
        return (StringAttr) attr(channelKey);
    }

    @Override
    public RowDateAttr attrTimed() {
        return (RowDateAttr) attr(timedKey);
    }

    /**
     * Unsaved means there is no local id yet or it is negative; zero and positive ids count as
     * saved.
     */
    private boolean isUnsaved() {
        if (attrId().attrLocalId().isNull() || attrId().attrLocalId().get() < 0) {
            return true;
        }
        return false;
    }

    /**
     * The source must also be a ProjectItem or the cast throws. The method stores the source id,
     * forces the type to "geo" and ORs in bit 19. Math.pow(2, 19) is 524288.0, which casts exactly
     * to 524288. Existing zoom bits are kept, and a null flags value counts as 0.
     */
    private void linkToSource(SourceNode source) {
        getSourceAttr().attrLocalId().set(((ProjectItem) source).getId());
        getTypeAttr().set("geo");
        getZoomsAttr().set(getZoomsAttr().getZeroIfNull() | (long) Math.pow(2, 19));
    }


    /**
     * Created is filled only while null; updated is reset to now on each call.
     */
    private void updateTimestamps() {
        if (attrTimed().attrCreated().isNull()) {
            attrTimed().attrCreated().set(Calendar.getInstance());
        }
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }

    // First zoom from the given one up to 19 that is present in the zooms attribute
    private ZoomLevel clampZoom(ZoomLevel zoom) {
        // Example: start 5 with bits 7 and 12 set returns 7. If no bit from the start up to 19 is
        // set, the loop ends with i = 20. A start above 19 is returned unchanged.
        int i = zoom.getZoom();
        for (; i <= 19; i++) {
            if (getZoomsAttr().hasBit(i)) {
                break;
            }
        }
        return new ZoomLevel(i);
    }

}

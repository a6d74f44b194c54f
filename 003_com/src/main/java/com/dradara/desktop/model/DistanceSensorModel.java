/*
 * Distance sensor record built on SensorData. The constructor adds long distance values and
 * integer speed values to the base attributes. getSensor copies them, with the base fields, into a
 * new DistanceSensorAtom through fillAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.DistanceSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.LongAttr;

public final class DistanceSensorModel extends SensorData {

    public static final String DISTANCE_ATTR = "distance";
    public static final String DISTANCE_DELTA_ATTR = "distanceDelta";

    public static final String SPEED_ATTR = "speed";
    public static final String SPEED_DELTA_ATTR = "speedDelta";

    public DistanceSensorModel() {
        // fillAtom casts distance keys to LongAttr and speed keys to IntegerAttr. A type changed
        // here without its cast makes fillAtom throw ClassCastException.
        super(new Attributable[]{
                new LongAttr(DISTANCE_ATTR),
                new LongAttr(DISTANCE_DELTA_ATTR),
                new IntegerAttr(SPEED_ATTR),
                new IntegerAttr(SPEED_DELTA_ATTR),
        });
    }


    private LongAttr getTimeRaw() {
        return attr(DISTANCE_DELTA_ATTR);
    }

    private LongAttr getMeasureIndex() {
        return attr(DISTANCE_ATTR);
    }

    private IntegerAttr getZoom() {
        return attr(SPEED_ATTR);
    }

    private IntegerAttr getDuration() {
        return attr(SPEED_DELTA_ATTR);
    }

    private void fillAtom(DistanceSensorAtom a) {
        // Base fields are filled first. The four values below are then copied with a null stored
        // as zero, so an unset speedDelta arrives as 0.
        super.fillAtom(a);
        a.distance = ((LongAttr) attr(DISTANCE_ATTR)).getZeroIfNull();
        a.distanceDelta = ((LongAttr) attr(DISTANCE_DELTA_ATTR)).getZeroIfNull();
        a.speed = ((IntegerAttr) attr(SPEED_ATTR)).getZeroIfNull();
        a.speedDelta = ((IntegerAttr) attr(SPEED_DELTA_ATTR)).getZeroIfNull();
    }

    public DistanceSensorAtom getSensor(){
        // Each call makes a new atom holding values copied now, so later attribute changes do not
        // reach an atom already returned.
        DistanceSensorAtom a = new DistanceSensorAtom();
        fillAtom(a);
        return a;
    }

}

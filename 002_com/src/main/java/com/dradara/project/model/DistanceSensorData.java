package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.LongAttr;

/**
 * A sensor of type "distance" holding the total distance and the maximum speed.
 */
public final class DistanceSensorData extends Sensor {

    public static final String distanceKey = "distance";
    public static final String speedMaxKey = "speedMax";

    public DistanceSensorData() {
        super(new Attributable[]{new LongAttr(distanceKey), new IntegerAttr(speedMaxKey)});
        getTypeAttr().set("distance");
    }

    public LongAttr attrDistance() {
        return (LongAttr) attr(distanceKey);
    }

    public IntegerAttr attrSpeedMax() {
        return (IntegerAttr) attr(speedMaxKey);
    }
}

package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

/**
 * A sensor of type "speed" holding its maximum speed.
 */
public final class SpeedSensorData extends Sensor {

    public static final String speedMaxKey = "speedMax";

    public SpeedSensorData() {
        super(new Attributable[]{new IntegerAttr(speedMaxKey)});
        getTypeAttr().set("speed");
    }

    public IntegerAttr getSpeedMax() {
        return (IntegerAttr) attr(speedMaxKey);
    }
}

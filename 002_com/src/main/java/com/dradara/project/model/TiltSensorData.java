package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "tilt" with no columns of its own.
 */
public final class TiltSensorData extends Sensor {

    public TiltSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("tilt");
    }
}

package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "pressure" with no columns of its own.
 */
public final class PressureSensorData extends Sensor {

    public PressureSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("pressure");
    }
}

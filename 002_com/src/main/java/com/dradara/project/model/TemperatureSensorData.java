package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "temperature" with no columns of its own.
 */
public final class TemperatureSensorData extends Sensor {

    public TemperatureSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("temperature");
    }
}

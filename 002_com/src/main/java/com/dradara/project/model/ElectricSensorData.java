package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "electric" with no columns of its own.
 */
public final class ElectricSensorData extends Sensor {

    public ElectricSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("electric");
    }
}

package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "watt" with no columns of its own.
 */
public final class WattSensorData extends Sensor {

    public WattSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("watt");
    }
}

package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "meteo" with no columns of its own.
 */
public final class MeteoSensorData extends Sensor {

    public MeteoSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("meteo");
    }
}

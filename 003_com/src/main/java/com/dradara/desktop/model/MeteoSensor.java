package com.dradara.desktop.model;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public final class MeteoSensor extends Sensor {

    public MeteoSensor() {
        super(new Attributable[]{});

        ((Attr) getSensorType()).set("meteo");
    }

}

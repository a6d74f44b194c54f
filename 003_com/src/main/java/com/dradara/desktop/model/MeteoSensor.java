/*
 * Weather sensor model with no extra attributes; the constructor only sets the type to "meteo".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public final class MeteoSensor extends Sensor {

    public MeteoSensor() {
        super(new Attributable[]{});

        ((Attr) getTypeAttr()).set("meteo");
    }

}

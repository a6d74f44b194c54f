/*
 * Pressure sensor model: no extra attributes; construction only sets the sensor type to
 * "pressure".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public final class PressureSensor extends Sensor {

    public PressureSensor() {
        super(new Attributable[]{});

        ((Attr) getTypeAttr()).set("pressure");
    }

}

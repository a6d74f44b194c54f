/*
 * Elevation sensor model: no extra attributes; the constructor only sets the sensor type to
 * "elevation".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public final class ElevationSensor extends Sensor {

    public ElevationSensor() {
        super(new Attributable[]{});

        ((Attr) getTypeAttr()).set("elevation");
    }
}

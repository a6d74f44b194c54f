/*
 * Electric sensor model: adds no attributes of its own and only marks the sensor type as
 * "electric".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public final class ElectricSensor extends Sensor {

    public ElectricSensor() {
        super(new Attributable[]{});

        ((Attr) getTypeAttr()).set("electric");
    }

}

/*
 * Sensor source with no attributes of its own; the constructor sets the inherited type attribute
 * to "temperature".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;

public final class TemperatureSourceModel extends Sensor {

    public TemperatureSourceModel(){
        super(new Attributable[]{
        });
        getTypeAttr().set("temperature");
    }
}

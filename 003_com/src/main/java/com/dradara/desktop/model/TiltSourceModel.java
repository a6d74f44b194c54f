/*
 * Sensor source with no attributes of its own; the constructor sets the inherited type attribute
 * to "tilt".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;

public final class TiltSourceModel extends Sensor {

    public TiltSourceModel(){
        super(new Attributable[]{
        });
        getTypeAttr().set("tilt");
    }
}

/*
 * Sensor source with no attributes of its own; the constructor sets the inherited type attribute
 * to "wheel".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;

public final class WheelSourceModel extends Sensor {

    public WheelSourceModel(){
        super(new Attributable[]{
        });
        getTypeAttr().set("wheel");
    }

}

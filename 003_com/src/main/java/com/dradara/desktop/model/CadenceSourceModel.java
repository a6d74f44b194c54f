/*
 * Sensor source with no attributes of its own; the constructor sets the inherited type attribute
 * to "cadenc".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;

public final class CadenceSourceModel extends Sensor {

    public CadenceSourceModel(){
        super(new Attributable[]{
        });
        getTypeAttr().set("cadenc");
    }
}

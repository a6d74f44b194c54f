/*
 * Sensor source with no attributes of its own; the constructor sets the inherited type attribute
 * to "watt".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;

public final class WattSourceModel extends Sensor {

    public WattSourceModel() {
        super(new Attributable[]{
        });
        getTypeAttr().set("watt");
    }
}

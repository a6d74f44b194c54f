/*
 * Sensor subtype with two integer attributes for upward and downward elevation, whose type
 * attribute is set to "slope" when it is created.
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

public final class ElevationSlope extends Sensor {

    public static final String ELE_UP = "eleUp";
    public static final String ELE_DOWN = "eleDown";

    public ElevationSlope() {
        super(new Attributable[] { 
            new IntegerAttr(ELE_UP),
            new IntegerAttr(ELE_DOWN)
        });
        // Runs after the base constructor has registered the attributes, so every new instance
        // starts with type "slope".
        getTypeAttr().set("slope");
    }
    private IntegerAttr getEleUp() {
        return attr(ELE_UP);
    }
    private IntegerAttr getEleDown() {
        return attr(ELE_DOWN);
    }
}

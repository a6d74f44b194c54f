package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

/**
 * A sensor of type "slope" holding the total climb and descent.
 */
public final class SlopeSensorData extends Sensor {

    public static final String eleUpKey = "eleUp";
    public static final String eleDownKey = "eleDown";

    public SlopeSensorData() {
        super(new Attributable[]{new IntegerAttr(eleUpKey), new IntegerAttr(eleDownKey)});
        getTypeAttr().set("slope");
    }
}

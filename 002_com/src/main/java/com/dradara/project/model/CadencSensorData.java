package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "cadenc" with no columns of its own.
 */
public final class CadencSensorData extends Sensor {

    public CadencSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("cadenc");
    }
}

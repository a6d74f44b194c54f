package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "wheel" with no columns of its own.
 */
public final class WheelMeasureRecord extends Sensor {

    public WheelMeasureRecord() {
        super(new Attributable[0]);
        getTypeAttr().set("wheel");
    }
}

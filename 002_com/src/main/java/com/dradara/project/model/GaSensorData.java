package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "ga" with no columns of its own.
 */
public final class GaSensorData extends Sensor {

    public GaSensorData() {
        super(new Attributable[0]);
        getTypeAttr().set("ga");
    }
}

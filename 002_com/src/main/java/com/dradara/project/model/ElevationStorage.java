package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * A sensor of type "elevation" with no columns of its own.
 */
public final class ElevationStorage extends Sensor {

    public ElevationStorage() {
        super(new Attributable[0]);
        getTypeAttr().set("elevation");
    }
}

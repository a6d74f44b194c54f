/*
 * Sensor model for the ga type: no extra attributes, only the type attribute set to "ga".
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public final class GaSensor extends Sensor {

    public GaSensor() {
        super(new Attributable[]{});

        ((Attr) getTypeAttr()).set("ga");
    }

}

/*
 * Sensor source whose constructor adds one integer attribute, speedMax, and sets the inherited
 * type attribute to "speed". getSourceAttr gives callers that integer attribute to read or set.
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

public final class SpeedMaxSourceModel extends Sensor {

    public static final String SPEED_MAX_ATTR = "speedMax";

    public SpeedMaxSourceModel() {
        super(new Attributable[]{
                new IntegerAttr(SPEED_MAX_ATTR),
        });
        getTypeAttr().set("speed");
    }

    public IntegerAttr getSourceAttr(){
        return attr(SPEED_MAX_ATTR);
    }

}

/*
 * Speed sensor record built on SensorData with two integer attributes. getSensor copies them, with
 * the base fields, into a new SpeedSensorAtom through fillAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.SpeedSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

public final class SpeedSensorModel extends SensorData {

    public static final String SPEED_ATTR = "speed";
    public static final String SPEED_DELTA_ATTR = "speedDelta";

    public SpeedSensorModel() {
        // fillAtom casts both keys to IntegerAttr, so changing a type here requires changing its
        // cast there.
        super(new Attributable[]{
                new IntegerAttr(SPEED_ATTR),
                new IntegerAttr(SPEED_DELTA_ATTR),
        });
    }

    private IntegerAttr getTimeRaw() {
        return attr(SPEED_DELTA_ATTR);
    }

    private IntegerAttr getMeasureIndex() {
        return attr(SPEED_ATTR);
    }

    private void fillAtom(SpeedSensorAtom a) {
        // Base fields are filled first, then each value is copied with a null stored as 0.
        super.fillAtom(a);
        a.speed = ((IntegerAttr) attr(SPEED_ATTR)).getZeroIfNull();
        a.speedDelta = ((IntegerAttr) attr(SPEED_DELTA_ATTR)).getZeroIfNull();
    }

    public SpeedSensorAtom getSensor(){
        SpeedSensorAtom a = new SpeedSensorAtom();
        fillAtom(a);
        return a;
    }

}

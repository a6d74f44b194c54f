/*
 * Tilt sensor record built on SensorData. The constructor adds four double attributes: x and y
 * values and their deltas. getSensor copies them, with the base fields, into a new TiltSensorAtom
 * through fillAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.TiltSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class TiltSensorModel extends SensorData {

    public static final String TILT_X_ATTR = "tiltX";
    public static final String TILT_Y_ATTR = "tiltY";
    public static final String TILT_X_DELTA_ATTR = "tiltXDelta";
    public static final String TILT_Y_DELTA_ATTR = "tiltYDelta";

    public TiltSensorModel() {
        // fillAtom casts all four keys to DoubleAttr; a different type registered here makes it
        // throw ClassCastException.
        super(new Attributable[]{
                new DoubleAttr(TILT_X_ATTR),
                new DoubleAttr(TILT_Y_ATTR),
                new DoubleAttr(TILT_X_DELTA_ATTR),
                new DoubleAttr(TILT_Y_DELTA_ATTR),
        });
    }


    private DoubleAttr getTimeRaw() {
        return attr(TILT_Y_ATTR);
    }

    private DoubleAttr getMeasureIndex() {
        return attr(TILT_X_ATTR);
    }

    private DoubleAttr getZoom() {
        return attr(TILT_X_DELTA_ATTR);
    }

    private DoubleAttr getDuration() {
        return attr(TILT_Y_DELTA_ATTR);
    }

    private void fillAtom(TiltSensorAtom a) {
        // Base fields are filled first. The four values below are then copied with a null stored
        // as zero, so an unset tiltYDelta arrives as 0.0.
        super.fillAtom(a);
        a.tiltX = ((DoubleAttr) attr(TILT_X_ATTR)).getZeroIfNull();
        a.tiltY = ((DoubleAttr) attr(TILT_Y_ATTR)).getZeroIfNull();
        a.tiltXDelta = ((DoubleAttr) attr(TILT_X_DELTA_ATTR)).getZeroIfNull();
        a.tiltYDelta = ((DoubleAttr) attr(TILT_Y_DELTA_ATTR)).getZeroIfNull();
    }

    public TiltSensorAtom getSensor(){
        // A new atom on every call, holding values copied now, so later attribute changes do not
        // reach an atom already returned.
        TiltSensorAtom a = new TiltSensorAtom();
        fillAtom(a);
        return a;
    }

}

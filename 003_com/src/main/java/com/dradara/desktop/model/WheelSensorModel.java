/*
 * Wheel sensor record built on SensorData. The constructor adds two long counters and two double
 * rpm values to the base attributes. getSensor copies them, with the base fields, into a new
 * WheelSensorAtom through fillAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.WheelSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;
import org.cydebex.core.model.attrs.LongAttr;

public final class WheelSensorModel extends SensorData {

    public static final String COUNTER_ATTR = "counter";
    public static final String COUNTER_DELTA_ATTR = "counterDelta";

    public static final String RPM_ATTR = "rpm";
    public static final String RPM_DELTA_ATTR = "rpmDelta";

    public WheelSensorModel() {
        // The attribute types here must match the casts in fillAtom: counter keys hold LongAttr
        // and rpm keys hold DoubleAttr. A mismatch makes fillAtom throw ClassCastException.
        super(new Attributable[]{
                new LongAttr(COUNTER_ATTR),
                new LongAttr(COUNTER_DELTA_ATTR),
                new DoubleAttr(RPM_ATTR),
                new DoubleAttr(RPM_DELTA_ATTR),
        });
    }


    private LongAttr getTimeRaw() {
        return attr(COUNTER_DELTA_ATTR);
    }

    private LongAttr getMeasureIndex() {
        return attr(COUNTER_ATTR);
    }

    private DoubleAttr getZoom() {
        return attr(RPM_ATTR);
    }

    private DoubleAttr getDuration() {
        return attr(RPM_DELTA_ATTR);
    }

    private void fillAtom(WheelSensorAtom a) {
        // Base fields are filled first. The four values below are then copied with a null stored
        // as zero, so an unset counterDelta arrives as 0.
        super.fillAtom(a);
        a.counter = ((LongAttr) attr(COUNTER_ATTR)).getZeroIfNull();
        a.counterDelta = ((LongAttr) attr(COUNTER_DELTA_ATTR)).getZeroIfNull();
        a.rpm = ((DoubleAttr) attr(RPM_ATTR)).getZeroIfNull();
        a.rpmDelta = ((DoubleAttr) attr(RPM_DELTA_ATTR)).getZeroIfNull();
    }

    public WheelSensorAtom getSensor() {
        // Each call makes a new atom holding values copied at that moment, so later attribute
        // changes do not reach an atom already returned.
        WheelSensorAtom a = new WheelSensorAtom();
        fillAtom(a);
        return a;
    }

}

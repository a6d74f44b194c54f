/*
 * Temperature sensor record built on SensorData with two double attributes. getSensor copies them,
 * with the base fields, into a new TemperatureSensorAtom through fillAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.TemperatureSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class TemperatureSensorModel extends SensorData {

    public static final String TEMPERATURE_ATTR = "temperature";
    public static final String TEMPERATURE_DELTA_ATTR = "temperatureDelta";

    public TemperatureSensorModel() {
        // fillAtom casts both keys to DoubleAttr; a different type here makes it throw
        // ClassCastException.
        super(new Attributable[]{
                new DoubleAttr(TEMPERATURE_ATTR),
                new DoubleAttr(TEMPERATURE_DELTA_ATTR),
        });
    }

    private DoubleAttr getTimeRaw() {
        return attr(TEMPERATURE_DELTA_ATTR);
    }

    private DoubleAttr getMeasureIndex() {
        return attr(TEMPERATURE_ATTR);
    }

    private void fillAtom(TemperatureSensorAtom a) {
        // Base fields are filled first, then each value is copied with a null stored as 0.0.
        super.fillAtom(a);
        a.temperature = ((DoubleAttr) attr(TEMPERATURE_ATTR)).getZeroIfNull();
        a.temperatureDelta = ((DoubleAttr) attr(TEMPERATURE_DELTA_ATTR)).getZeroIfNull();
    }

    public TemperatureSensorAtom getSensor(){
        // A new atom on every call, holding values copied at this moment.
        TemperatureSensorAtom a = new TemperatureSensorAtom();
        fillAtom(a);
        return a;
    }
}

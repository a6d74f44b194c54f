/*
 * Power sensor record built on SensorData with double voltage and amperage attributes. getSensor
 * copies them, with the base fields, into a new WattSensorAtom through fillAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.WattSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class WattSensorModel extends SensorData {

    public static final String VOLTAGE_ATTR = "voltage";
    public static final String AMPERAGE_ATTR = "amperage";

    public WattSensorModel() {
        // fillAtom casts both keys to DoubleAttr, so a type changed here must be changed there
        // too.
        super(new Attributable[]{
                new DoubleAttr(VOLTAGE_ATTR),
                new DoubleAttr(AMPERAGE_ATTR),
        });
    }


    private DoubleAttr getTimeRaw() {
        return attr(AMPERAGE_ATTR);
    }

    private DoubleAttr getMeasureIndex() {
        return attr(VOLTAGE_ATTR);
    }

    private void fillAtom(WattSensorAtom a) {
        super.fillAtom(a);
        // Runs after the base fields are filled; a null value is stored as 0.0.
        a.voltage = ((DoubleAttr) attr(VOLTAGE_ATTR)).getZeroIfNull();
        a.amperage = ((DoubleAttr) attr(AMPERAGE_ATTR)).getZeroIfNull();
    }

    public WattSensorAtom getSensor(){
        WattSensorAtom a = new WattSensorAtom();
        fillAtom(a);
        return a;
    }
}

/*
 * Pressure measurement record: integer pressure and pressure delta on top of the common SensorData
 * columns. getSensor returns a new PressureSensorAtom holding the shared fields from fillAtom and
 * both pressure values, each read through getZeroIfNull.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.PressureSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

public final class PressureData extends SensorData {

    public static final String
            pressureKey = "pressure",
            pressureDeltaKey = "pressureDelta";

    public PressureData() {
        super(new Attributable[]{
                new IntegerAttr(pressureKey),
                new IntegerAttr(pressureDeltaKey),
        });
    }

    private IntegerAttr getPressure() {
        return (IntegerAttr) attr(pressureKey);
    }

    private IntegerAttr getPressureDelta() {
        return (IntegerAttr) attr(pressureDeltaKey);
    }

    /**
     * fillAtom runs first, so the shared id, index, time and duration are set before the two
     * pressure fields.
     */
    private void copyToAtom(PressureSensorAtom atom) {
        super.fillAtom(atom);

        atom.pressure = ((IntegerAttr) attr(pressureKey)).getZeroIfNull();
        atom.pressureDelta = ((IntegerAttr) attr(pressureDeltaKey)).getZeroIfNull();
    }

    public PressureSensorAtom getSensor() {
        PressureSensorAtom atom = new PressureSensorAtom();
        copyToAtom(atom);
        return atom;
    }

}

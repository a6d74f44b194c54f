/*
 * Electric measurement record: six double attributes (voltage, current, power and their deltas)
 * are appended to the common SensorData columns. getSensor builds a new ElectricSensorAtom. It
 * lets fillAtom copy the shared id, index, time and duration fields, then copies the six electric
 * values, each read through getZeroIfNull.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.ElectricSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class ElectricData extends SensorData {

    public static final String
            voltageKey = "voltage",
            currentKey = "current",
            powerKey = "power",
            voltageDeltaKey = "voltageDelta",
            currentDeltaKey = "currentDelta",
            powerDeltaKey = "powerDelta";

    /**
     * The attribute order here follows the key constants, but each accessor looks its attribute up
     * by key, not by position.
     */
    public ElectricData() {
        super(new Attributable[]{
                new DoubleAttr(voltageKey), new DoubleAttr(currentKey), new DoubleAttr(powerKey),
                new DoubleAttr(voltageDeltaKey), new DoubleAttr(currentDeltaKey), new DoubleAttr(powerDeltaKey),
        });
    }

    private DoubleAttr getVoltage() {
        return (DoubleAttr) attr(voltageKey);
    }

    private DoubleAttr getCurrent() {
        return (DoubleAttr) attr(currentKey);
    }

    private DoubleAttr getPower() {
        return (DoubleAttr) attr(powerKey);
    }

    private DoubleAttr getVoltageDelta() {
        return (DoubleAttr) attr(voltageDeltaKey);
    }

    private DoubleAttr getCurrentDelta() {
        return (DoubleAttr) attr(currentDeltaKey);
    }

    private DoubleAttr getPowerDelta() {
        return (DoubleAttr) attr(powerDeltaKey);
    }

    /**
     * fillAtom runs on the same atom first. The typed fields are then read straight through
     * attr(key), with the same casts the private getters use.
     */
    private void copyToAtom(ElectricSensorAtom atom) {
        super.fillAtom(atom);

        atom.voltage = ((DoubleAttr) attr(voltageKey)).getZeroIfNull();
        atom.current = ((DoubleAttr) attr(currentKey)).getZeroIfNull();
        atom.power = ((DoubleAttr) attr(powerKey)).getZeroIfNull();

        atom.voltageDelta = ((DoubleAttr) attr(voltageDeltaKey)).getZeroIfNull();
        atom.currentDelta = ((DoubleAttr) attr(currentDeltaKey)).getZeroIfNull();
        atom.powerDelta = ((DoubleAttr) attr(powerDeltaKey)).getZeroIfNull();
    }

    public ElectricSensorAtom getSensor() {
        ElectricSensorAtom atom = new ElectricSensorAtom();
        copyToAtom(atom);
        return atom;
    }

}

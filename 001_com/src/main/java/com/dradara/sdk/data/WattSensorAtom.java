package com.dradara.sdk.data;

/**
 * Напряжение, В, и ток, А.
 */
public class WattSensorAtom extends SensorAtom {

    public double voltage;
    public double amperage;

    public WattSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public WattSensorAtom(WattSensorAtom src, long time) {
        super(src, time);
        // Voltage and amperage are copied rather than interpolated, because this atom has no delta
        // fields.
        voltage = src.voltage;
        amperage = src.amperage;
    }
}

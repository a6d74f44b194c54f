package com.dradara.sdk.data;

/**
 * Напряжение, В, ток, А, и мощность, Вт.
 */
public class ElectricSensorAtom extends SensorAtom {

    public double voltage;
    public double current;
    public double power;
    public double voltageDelta;
    public double currentDelta;
    public double powerDelta;

    public ElectricSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public ElectricSensorAtom(ElectricSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        voltage = lerp(src.voltage, src.voltageDelta, k);
        current = lerp(src.current, src.currentDelta, k);
        power = lerp(src.power, src.powerDelta, k);
        // The deltas are taken after all three values are interpolated, each as end value minus
        // interpolated value, so the copy ends where the source ends.
        voltageDelta = src.voltage + src.voltageDelta - voltage;
        currentDelta = src.current + src.currentDelta - current;
        powerDelta = src.power + src.powerDelta - power;
    }

    /** Мощность как произведение напряжения и тока. */
    public double calcPowerByVoltageCurrent() {
        // This uses the stored voltage and current, not the power field, so the two can differ.
        return voltage * current;
    }
}

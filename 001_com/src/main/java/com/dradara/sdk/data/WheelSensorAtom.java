package com.dradara.sdk.data;

/**
 * Счётчик оборотов колеса и обороты в минуту.
 */
public class WheelSensorAtom extends SensorAtom {

    public long counter;
    public long counterDelta;
    public double rpm;
    public double rpmDelta;

    public WheelSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public WheelSensorAtom(WheelSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        counter = lerp(src.counter, src.counterDelta, k);
        // The counter is rounded to whole turns, and the delta absorbs the rounding so counter +
        // counterDelta still equals the source's end.
        counterDelta = src.counter + src.counterDelta - counter;
        rpm = lerp(src.rpm, src.rpmDelta, k);
        rpmDelta = src.rpm + src.rpmDelta - rpm;
    }
}

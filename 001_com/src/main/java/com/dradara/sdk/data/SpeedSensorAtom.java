package com.dradara.sdk.data;

/**
 * Скорость, м/ч.
 */
public class SpeedSensorAtom extends SensorAtom {

    public int speed;
    public int speedDelta;

    public SpeedSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public SpeedSensorAtom(SpeedSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        speed = lerp(src.speed, src.speedDelta, k);
        // The delta preserves the end speed. For example, 10000 plus 2000 at k 0.5 leaves 11000
        // and 1000.
        speedDelta = src.speed + src.speedDelta - speed;
    }
}

package com.dradara.sdk.data;

/**
 * Пройденное расстояние, мм, и скорость, м/ч.
 */
public class DistanceSensorAtom extends SensorAtom {

    public long distance;
    public long distanceDelta;
    public int speed;
    public int speedDelta;

    public DistanceSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public DistanceSensorAtom(DistanceSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        distance = lerp(src.distance, src.distanceDelta, k);
        distanceDelta = src.distance + src.distanceDelta - distance;
        speed = lerp(src.speed, src.speedDelta, k);
        speedDelta = src.speed + src.speedDelta - speed;
    }

    /** Средняя скорость на отрезке, м/ч: мм/мс = м/с. */
    public int calcNextSpeed() {
        // Millimetres per millisecond equal metres per second, and multiplying by 3600 gives
        // metres per hour. For example, 10000 mm over 2000 ms gives 18000. A zero or negative
        // duration gives 0.
        return duration > 0 ? (int) (distanceDelta * 3600 / duration) : 0;
    }

    /** Скорость в конце отрезка. */
    public int getNextSpeed() {
        return speed + speedDelta;
    }
}

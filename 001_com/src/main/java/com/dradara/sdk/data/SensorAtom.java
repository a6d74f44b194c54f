package com.dradara.sdk.data;

/**
 * Атом сенсора: значение на отрезке {@code [timeRaw, timeRaw + duration)}. Поля {@code *Delta}
 * типизированных атомов задают изменение значения к концу отрезка.
 */
public abstract class SensorAtom {

    /** id строки данных */
    public long id;

    /** Порядковый номер атома в сенсоре */
    public int index;

    /** Начало отрезка во времени устройства, мс */
    public long timeRaw;

    /** Длина отрезка, мс */
    public long duration;

    public long groupid;

    protected SensorAtom() {
    }

    /** Копия {@code src}, начинающаяся в момент {@code time} внутри её отрезка. */
    protected SensorAtom(SensorAtom src, long time) {
        id = src.id;
        index = src.index;
        groupid = src.groupid;
        timeRaw = time;
        // time is expected to lie inside the source's segment, and the copy ends exactly where the
        // source ends.
        duration = src.timeRaw + src.duration - time;
    }

    /** Попадает ли {@code time} в отрезок атома. */
    public boolean isTimeRange(long time) {
        return time >= timeRaw && time < timeRaw + duration;
    }

    /** Значение в момент {@code time} на прямой через точки (time0, value0) и (time1, value1). */
    public static double calcRelative(long time0, double value0, long time1, double value1, long time) {
        // Equal times would divide by zero, so value0 is returned instead.
        if (time1 == time0)
            return value0;
        return value0 + (value1 - value0) * (time - time0) / (time1 - time0);
    }

    /** Доля отрезка {@code src}, пройденная к моменту {@code time}, в пределах [0, 1]. */
    protected static double progress(SensorAtom src, long time) {
        // A zero or negative length gives 0, which is the start value, and avoids division by
        // zero.
        if (src.duration <= 0)
            return 0;
        // Clamped so that times outside the segment give its start or end value. For example, 250
        // ms into 1000 ms gives 0.25.
        return Math.min(1, Math.max(0, (double) (time - src.timeRaw) / src.duration));
    }

    protected static int lerp(int value, int delta, double k) {
        // Math.round rounds half up. For example, delta 5 with k 0.5 adds 3, and delta -5 adds -2.
        return value + (int) Math.round(delta * k);
    }

    protected static long lerp(long value, long delta, double k) {
        return value + Math.round(delta * k);
    }

    protected static double lerp(double value, double delta, double k) {
        return value + delta * k;
    }
}

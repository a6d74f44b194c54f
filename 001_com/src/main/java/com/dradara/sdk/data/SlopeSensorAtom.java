package com.dradara.sdk.data;

/**
 * Уклон: расстояние, мм, высота и набор/сброс высоты, мм, тип уклона (-1, 0, 1) и уклон, %.
 */
public class SlopeSensorAtom extends SensorAtom {

    public long distance;
    public long distanceDelta;
    /** Расстояние от начала текущего уклона */
    public long distanceSlope;
    public int elevation;
    public int elevationDelta;
    public int eleUp;
    public int eleUpDelta;
    public int eleDown;
    public int eleDownDelta;
    public int slopeType;
    public int slopePercent;

    public SlopeSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public SlopeSensorAtom(SlopeSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        distance = lerp(src.distance, src.distanceDelta, k);
        distanceDelta = src.distance + src.distanceDelta - distance;
        // distanceSlope advances by the same step as distance, so it stays measured from the start
        // of the current slope.
        distanceSlope = src.distanceSlope + distance - src.distance;
        elevation = lerp(src.elevation, src.elevationDelta, k);
        elevationDelta = src.elevation + src.elevationDelta - elevation;
        eleUp = lerp(src.eleUp, src.eleUpDelta, k);
        eleUpDelta = src.eleUp + src.eleUpDelta - eleUp;
        eleDown = lerp(src.eleDown, src.eleDownDelta, k);
        eleDownDelta = src.eleDown + src.eleDownDelta - eleDown;
        // Slope type and percent describe the whole segment and are copied unchanged.
        slopeType = src.slopeType;
        slopePercent = src.slopePercent;
    }

    /** Отношение изменения высоты к расстоянию на отрезке (0.05 = 5%). */
    public float getElevationPercent() {
        // Zero distance gives 0 instead of dividing. For example, 500 mm of elevation over 10000
        // mm gives 0.05.
        return distanceDelta == 0 ? 0 : (float) elevationDelta / distanceDelta;
    }
}

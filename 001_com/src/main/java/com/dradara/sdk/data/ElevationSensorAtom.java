package com.dradara.sdk.data;

/**
 * Высота, мм; {@code elevationFull} отсчитывается от первой точки.
 */
public class ElevationSensorAtom extends SensorAtom {

    public int elevation;
    public int elevationDelta;
    public int elevationFull;

    public ElevationSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public ElevationSensorAtom(ElevationSensorAtom src, long time) {
        super(src, time);
        elevation = lerp(src.elevation, src.elevationDelta, progress(src, time));
        elevationDelta = src.getNextElevation() - elevation;
        // elevationFull moves by the same amount as elevation, which keeps its offset to the first
        // point. For example, both rise by 50 mm.
        elevationFull = src.elevationFull + elevation - src.elevation;
    }

    public int getNextElevation() {
        return elevation + elevationDelta;
    }
}

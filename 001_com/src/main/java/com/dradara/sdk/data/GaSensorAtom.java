package com.dradara.sdk.data;

/**
 * Углы по осям X и Y.
 */
public class GaSensorAtom extends SensorAtom {

    public double angleX;
    public double angleY;

    public GaSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public GaSensorAtom(GaSensorAtom src, long time) {
        super(src, time);
        // Angles are not interpolated, so the copy keeps the source's values for the rest of the
        // segment.
        angleX = src.angleX;
        angleY = src.angleY;
    }
}

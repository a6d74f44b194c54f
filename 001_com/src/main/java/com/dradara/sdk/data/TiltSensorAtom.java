package com.dradara.sdk.data;

/**
 * Наклон по осям X и Y.
 */
public class TiltSensorAtom extends SensorAtom {

    public double tiltX;
    public double tiltY;
    public double tiltXDelta;
    public double tiltYDelta;

    public TiltSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public TiltSensorAtom(TiltSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        tiltX = lerp(src.tiltX, src.tiltXDelta, k);
        tiltY = lerp(src.tiltY, src.tiltYDelta, k);
        // The deltas are taken after both tilts are interpolated, so each axis of the copy ends at
        // the source's end value.
        tiltXDelta = src.tiltX + src.tiltXDelta - tiltX;
        tiltYDelta = src.tiltY + src.tiltYDelta - tiltY;
    }
}

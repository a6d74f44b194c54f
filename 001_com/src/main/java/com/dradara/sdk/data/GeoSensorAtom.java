/*
 * Coordinate atom holding a start lat/lon plus the change reached by the segment's end; it can be
 * sliced at a moment or merged with the atom that follows it.
 */
package com.dradara.sdk.data;

/**
 * Координаты, градусы.
 */
public class GeoSensorAtom extends SensorAtom {

    public double lat;
    public double lon;
    public double latDelta;
    public double lonDelta;

    public GeoSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public GeoSensorAtom(GeoSensorAtom src, long time) {
        super(src, time);
        double k = progress(src, time);
        lat = lerp(src.lat, src.latDelta, k);
        lon = lerp(src.lon, src.lonDelta, k);
        // Deltas are taken to src's end point, so the slice still ends exactly where src ends.
        latDelta = src.getNextLat() - lat;
        lonDelta = src.getNextLon() - lon;
    }

    public double getNextLat() {
        return lat + latDelta;
    }

    public double getNextLon() {
        return lon + lonDelta;
    }

    /** Продлевает атом до конца следующего за ним {@code next}. */
    public void add(GeoSensorAtom next) {
        // The span runs to next's end: with timeRaw 1000 and next at 1500 lasting 500, the
        // duration becomes 1000.
        duration = next.timeRaw + next.duration - timeRaw;
        latDelta = next.getNextLat() - lat;
        lonDelta = next.getNextLon() - lon;
    }
}

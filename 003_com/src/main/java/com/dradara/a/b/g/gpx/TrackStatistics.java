/*
 * Tracks the latitude and longitude bounding box, time range and temperature range of every
 * accepted point, updating running minima and maxima in onPoint while parse streams the file.
 */
package com.dradara.a.b.g.gpx;

import com.dradara.project.Project;
import com.dradara.sensor.SourceNode;

public final class TrackStatistics extends GpxTrackParser {
    /**
     * Stays true until the first point arrives; that point seeds the position and time extremes,
     * so the Math calls below never receive null.
     */
    private boolean first = true;
    private Double minLat;
    private Double minLon;
    private Double maxLat;
    private Double maxLon;
    /**
     * Epoch milliseconds, as passed to onPoint.
     */
    private Long minTime;
    private Long maxTime;
    private Double minTemp;
    private Double maxTemp;

    public TrackStatistics(Project project, SourceNode source) {
        super(project, source);
    }

    private Double getMinLat() {
        return minLat;
    }

    private Double getMinLon() {
        return minLon;
    }

    private Double getMaxLat() {
        return maxLat;
    }

    private Double getMaxLon() {
        return maxLon;
    }

    private Long getMinTime() {
        return minTime;
    }

    private Long getMaxTime() {
        return maxTime;
    }

    private Double getMinTemp() {
        return minTemp;
    }

    private Double getMaxTemp() {
        return maxTemp;
    }

    @Override
    protected final void onPoint(double lat, double lon, long time, Double ele, Double temp) {
        if (first) {
            first = false;
            minLat = maxLat = lat;
            minLon = maxLon = lon;
            minTime = maxTime = time;
            maxTemp = minTemp = temp;
        }

        // For latitudes 10, 12 and 11, the first call sets both bounds to 10, the second raises
        // maxLat to 12 and the third changes nothing.
        minLat = Math.min(minLat, lat);
        maxLat = Math.max(maxLat, lat);
        minLon = Math.min(minLon, lon);
        maxLon = Math.max(maxLon, lon);
        minTime = Math.min(minTime, time);
        maxTime = Math.max(maxTime, time);

        // Points with a null temp leave minTemp and maxTemp untouched. The pair is seeded from the
        // first non-null temp, because seeding from a null one leaves it null.
        if (null != temp) {
            if (null == minTemp) {
                maxTemp = minTemp = temp;
            }

            minTemp = Math.min(minTemp, temp);
            maxTemp = Math.max(maxTemp, temp);
        }
    }
}

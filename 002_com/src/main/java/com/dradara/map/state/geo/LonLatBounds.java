/*
 * A bounding box that only grows. Every setter widens the min or max it targets and never shrinks
 * it. A null field means no value has been recorded yet, and null inputs are ignored. Points and
 * other boxes extend the range through setLat and setLon. getMaxZoom converts the four corners to
 * tile pixels at each zoom and returns the highest zoom at which the box still fits the given
 * pixel size.
 */
package com.dradara.map.state.geo;

import com.dradara.project.model.GeoSensor;

import java.util.Objects;

import org.cydebex.geo.GeoUtils;
import org.cydebex.geo.tile.TilePixel;

public class LonLatBounds {

    /**
     * All four fields start null. A field becomes non-null on its first non-null input and after
     * that only widens.
     */
    private Double latMin;
    private Double latMax;
    private Double lonMin;
    private Double lonMax;

    public Double getLatMax() {
        return latMax;
    }

    public Double getLatMin() {
        return latMin;
    }

    public Double getLonMax() {
        return lonMax;
    }

    public Double getLonMin() {
        return lonMin;
    }

    /**
     * Feeds the same value to both max and min, so one latitude extends whichever side it lies
     * beyond. For example, on an empty box, setLat(10) gives 10..10, and then setLat(5) gives
     * 5..10.
     */
    public void setLat(Double lat) {
        setLatMax(lat);
        setLatMin(lat);
    }

    public void setLon(Double lon) {
        setLonMax(lon);
        setLonMin(lon);
    }

    public void setLatMax(Double lat) {
        if (lat == null) {
            return;
        }
        // maxOf keeps the larger value, and the first value is taken as is when no maximum exists
        // yet.
        this.latMax = maxOf(lat, this.latMax);
    }

    public void setLatMin(Double lat) {
        if (lat == null) {
            return;
        }
        this.latMin = minOf(lat, this.latMin);
    }

    public void setLonMax(Double lon) {
        if (lon == null) {
            return;
        }
        this.lonMax = maxOf(lon, this.lonMax);
    }

    public void setLonMin(Double lon) {
        if (lon == null) {
            return;
        }
        this.lonMin = minOf(lon, this.lonMin);
    }

    /**
     * @return true when any of lat/lon min/max is null
     */
    public final boolean isEmpty() {
        return getLatMax() == null || getLatMin() == null ||
                getLonMax() == null || getLonMin() == null;
    }

    private void setFromPoints(GeoSensor point) {
        // Each of the four attribute values extends the box through setLat or setLon. A null value
        // is skipped by the setters.
        setLat(point.getLatMaxAttr().get());
        setLat(point.getLatMinAttr().get());
        setLon(point.getLonMaxAttr().get());
        setLon(point.getLonMinAttr().get());
    }

    /**
     * Extend this bbox with another one
     *
     * @param bounds object to compare min ans max lon-lat
     */
    private void extend(LonLatBounds bounds) {
        // A null box is ignored. Null fields of the other box are skipped, so an empty box adds
        // nothing.
        if (bounds == null) {
            return;
        }
        setLat(bounds.getLatMin());
        setLat(bounds.getLatMax());
        setLon(bounds.getLonMin());
        setLon(bounds.getLonMax());
    }

    /**
     * @return latMax - latMin
     */
    public double getWidth() {
        // Width is the latitude span and height is the longitude span. A box with any null field
        // reports 0.0.
        if (isEmpty()) {
            return 0.0;
        }
        return getLatMax() - getLatMin();
    }

    /**
     * @return lonMax - lonMin
     */
    public double getHeight() {
        if (isEmpty()) {
            return 0.0;
        }
        return getLonMax() - getLonMin();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LonLatBounds) {
            LonLatBounds b2 = (LonLatBounds) obj;
            // Compares field by field, with null equal to null. Double.equals treats NaN as equal
            // to NaN and 0.0 as different from -0.0.
            return sameValue(this.latMin, b2.latMin) &&
                    sameValue(this.latMax, b2.latMax) &&
                    sameValue(this.lonMin, b2.lonMin) &&
                    sameValue(this.lonMax, b2.lonMax);
        }
        // Reached only for objects that are not LonLatBounds, which the Object identity check
        // reports as not equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields and Double hashing as equals, so equal boxes get equal hashes.
        return Objects.hash(latMin, latMax, lonMin, lonMax);
    }

    @Override
    public String toString() {
        return String.format("LonLatBounds[latMin=%s,lonMin=%s,latMax=%s,lonMax=%s]",
                getLatMin(), getLonMin(), getLatMax(), getLonMax());
    }

    private static boolean sameValue(Double v1, Double v2) {
        if (v1 == null && v2 == null) {
            return true;
        }
        if (v1 == null) {
            return false;
        }
        if (v2 == null) {
            return false;
        }
        return v1.equals(v2);
    }

    /**
     * Null means no value, not the smallest value, so the non-null argument wins when only one is
     * set.
     */
    private static Double minOf(Double v1, Double v2) {
        if (v1 == null && v2 == null) {
            return null;
        }
        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }
        return Math.min(v1, v2);
    }

    private static Double maxOf(Double v1, Double v2) {
        if (v1 == null && v2 == null) {
            return null;
        }
        if (v1 == null) {
            return v2;
        }
        if (v2 == null) {
            return v1;
        }
        return Math.max(v1, v2);
    }

    /**
     * @return the highest zoom in 8..19 at which the bounds still fit into maxWidth x maxHeight pixels
     */
    public static int getMaxZoom(int maxWidth, int maxHeight, LonLatBounds bounds) {
        // An empty box returns the top zoom, 19.
        if (bounds.isEmpty()) {
            return 19;
        }

        double latMin = bounds.getLatMin();
        double lonMin = bounds.getLonMin();

        double latMax = bounds.getLatMax();
        double lonMax = bounds.getLonMax();

        // Stays 8 if the box is already too large at zoom 8, so the result is never below 8.
        int zoom = 8;
        // Stops at the first zoom where the box no longer fits and returns the last zoom that
        // fitted. For example, if the box fits at 8 through 14 but not at 15, the result is 14.
        for (int z = 8; z <= 19; z++) {

            TilePixel x1 = GeoUtils.getTileX(lonMin, z);
            TilePixel y1 = GeoUtils.getTileY(latMin, z);
            TilePixel x2 = GeoUtils.getTileX(lonMax, z);
            TilePixel y2 = GeoUtils.getTileY(latMax, z);

            // Orders each pair by getValue so that the pixel differences below are taken from the
            // smaller corner to the larger one, whichever input corner is which.
            TilePixel xMin = x1.getValue() < x2.getValue() ? x1 : x2;
            TilePixel yMin = y1.getValue() < y2.getValue() ? y1 : y2;
            TilePixel xMax = x1.getValue() > x2.getValue() ? x1 : x2;
            TilePixel yMax = y1.getValue() > y2.getValue() ? y1 : y2;

            // The int cast truncates fractional pixels.
            int w = (int) (xMax.getPixelGlobal() - xMin.getPixelGlobal());
            int h = (int) (yMax.getPixelGlobal() - yMin.getPixelGlobal());

            // The comparison is strict, so a box exactly as wide or tall as the limit still fits.
            if (w > maxWidth || h > maxHeight) {
                break;
            }

            zoom = z;
        }
        return zoom;
    }
}

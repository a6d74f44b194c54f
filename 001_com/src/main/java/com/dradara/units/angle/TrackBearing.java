package com.dradara.units.angle;

import com.dradara.units.coordinates.Coordinates;

/**
 * Bearing of the principal axis fitted through a run of track points,
 * collapsing sensor jitter into a single direction.
 * The axis has a 180&deg; ambiguity, so the direction is taken
 * from the start point to the end point.
 */
public final class TrackBearing {

    private TrackBearing() {
    }

    public static double fromPoints(double[] lat, double[] lon) {
        return fromPoints(lat, lon, 0, lat.length);
    }

    /**
     * Uses the points in [from, toExclusive); NaN means fewer than two points or all points
     * coincide.
     */
    public static double fromPoints(double[] lat, double[] lon, int from, int toExclusive) {
        int n = toExclusive - from;
        if (n < 2) {
            return Double.NaN;
        }
        if (n == 2) {
            // With two points the fit would be exact, so the plain great-circle bearing between
            // them is returned.
            return Coordinates.bearing(lat[from], lon[from],
                    lat[from + 1], lon[from + 1]);
        }

        // locally-flat projection centred on the first point
        double lat0 = lat[from];
        double lon0 = lon[from];
        // Scales longitude by cos(lat0) so that east-west and north-south degrees have about the
        // same length near the first point; valid only over short spans.
        double kx = Math.cos(Math.toRadians(lat0)); // dx = dLon * cos(lat0), dy = dLat

        double sx = 0, sy = 0;
        for (int i = from; i < toExclusive; i++) {
            sx += (lon[i] - lon0) * kx;
            sy += lat[i] - lat0;
        }
        double mx = sx / n;
        double my = sy / n;

        double sxx = 0, syy = 0, sxy = 0;
        for (int i = from; i < toExclusive; i++) {
            double dx = (lon[i] - lon0) * kx - mx;
            double dy = lat[i] - lat0 - my;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }

        // Zero spread leaves the axis undefined, since atan2 would return an arbitrary angle.
        if (sxx + syy < 1e-18) {
            return Double.NaN; // all points coincide
        }

        // principal axis of the 2D covariance
        double theta = 0.5 * Math.atan2(2.0 * sxy, sxx - syy);

        // выравнивание: первая-последняя точка в положительном по axis направлении
        double dx = (lon[toExclusive - 1] - lon[from]) * kx;
        double dy = lat[toExclusive - 1] - lat[from];
        // Flips the axis by 180 degrees when it points opposite to the start-to-end displacement.
        if (Math.cos(theta) * dx + Math.sin(theta) * dy < 0) {
            theta += Math.PI;
        }

        // Arguments are swapped to turn the math angle from east, counter-clockwise, into a
        // compass bearing from north, clockwise: theta 0 gives 90.
        double bearing = Math.toDegrees(Math.atan2(Math.cos(theta), Math.sin(theta)));
        // atan2 returns (-180, 180], so adding 360 before the modulo keeps the result in [0, 360).
        return (bearing + 360.0) % 360.0;
    }

}

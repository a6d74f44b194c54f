package com.dradara.units.angle;

/**
 * Sin/cos EMA bearing filter.
 *
 * α = dt / (τ + dt), where τ = tauMs sets the response rate.
 */
public class BearingFilter {

    private double tauMs;
    private double minSpeedKmh;

    /**
     * Smoothing sin and cos instead of degrees avoids the 359-to-0 wrap: averaging 350 and 10
     * gives 0, not 180.
     */
    private double smoothedSin;
    private double smoothedCos;
    private boolean initialized;

    public BearingFilter(double tauMs, double minSpeedKmh) {
        this.tauMs = tauMs;
        this.minSpeedKmh = minSpeedKmh;
    }

    public void setTauMs(double tauMs) {
        this.tauMs = tauMs;
    }

    public void setMinSpeedKmh(double minSpeedKmh) {
        this.minSpeedKmh = minSpeedKmh;
    }

    /**
     * Only clears the flag; the next update at or above minSpeedKmh overwrites the stored sin and
     * cos.
     */
    public void reset() {
        initialized = false;
    }

    /**
     * @param rawBearingDeg  raw bearing in degrees
     * @param dtMs           time since the previous update, in milliseconds
     * @param speedKmh       current speed; bearing freezes below minSpeedKmh
     * @return filtered bearing in [0, 360)
     */
    public double update(double rawBearingDeg, double dtMs, double speedKmh) {

        // Below the speed threshold the raw bearing is noise, so the last smoothed value is held
        // and the state is not updated.
        if (speedKmh < minSpeedKmh) {
            if (initialized) {
                return Angle.normalizeDeg(Math.toDegrees(Math.atan2(smoothedSin, smoothedCos)));
            }
            // Before any fast-enough sample there is nothing to hold, so the raw bearing is passed
            // through.
            return Angle.normalizeDeg(rawBearingDeg);
        }

        final double rad = Math.toRadians(rawBearingDeg);
        final double s = Math.sin(rad);
        final double c = Math.cos(rad);

        // A first sample, or a non-positive tau or dt, seeds the state with the raw bearing and
        // skips smoothing.
        if (!initialized || tauMs <= 0 || dtMs <= 0) {
            smoothedSin = s;
            smoothedCos = c;
            initialized = true;
        } else {
            // Example: tau 1000 and dt 250 give alpha 0.2, so the new sample gets 20% weight; a
            // larger dt moves faster toward the raw value.
            final double alpha = dtMs / (tauMs + dtMs);
            smoothedSin = alpha * s + (1.0 - alpha) * smoothedSin;
            smoothedCos = alpha * c + (1.0 - alpha) * smoothedCos;
        }

        return Angle.normalizeDeg(Math.toDegrees(Math.atan2(smoothedSin, smoothedCos)));
    }

}

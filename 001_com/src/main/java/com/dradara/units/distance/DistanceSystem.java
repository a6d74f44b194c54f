/*
 * Picks which unit list Distance.unitsFor scans; adding a constant needs a matching case in that
 * exhaustive switch.
 */
package com.dradara.units.distance;

public enum DistanceSystem {
    METRIC,
    IMPERIAL,
    NAUTICAL
}

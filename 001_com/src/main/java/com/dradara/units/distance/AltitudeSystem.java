/*
 * Two altitude units, metres or feet, with no conversion factors or labels attached here.
 */
package com.dradara.units.distance;

public enum AltitudeSystem {
    METERS,
    FEET
}

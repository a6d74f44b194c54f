package com.dradara.units;

/**
 * Physical quantities managed by the unit-preferences system.
 */
public enum UnitKind {
    /**
     * One entry per preference getter in UnitsSettings; altitude and time are listed apart from
     * distance and duration.
     */
    DISTANCE,
    SPEED,
    ALTITUDE,
    TIME,
    TEMPERATURE
}

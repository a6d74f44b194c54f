package com.dradara.units;

public enum MeasurementSystem {
    // Takes the value from the parent setting.
    INHERIT,

    METRIC,

    IMPERIAL,

    NAUTICAL,

    // Combines elements from different systems.
    MIXED
}

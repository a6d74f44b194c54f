/*
 * Holds the localization keys for database column labels, one per column kind, each under the
 * "DbColumns." prefix. The same strings appear as the label arguments in DbColumns.
 */
package com.dradara.desktop.converter;

public final class DbColumnKeys {

    /**
     * The private constructor stops instances; the class holds only constants.
     */
    private DbColumnKeys() {}

    /**
     * Keys for identifier and position-in-sequence columns.
     */
    private static final String KEY_ID = "DbColumns.id";
    private static final String KEY_INDEX = "DbColumns.index";

    /**
     * Keys for time, duration, distance, speed and altitude columns.
     */
    private static final String KEY_TIME = "DbColumns.time";
    private static final String KEY_DURATION = "DbColumns.duration";
    private static final String KEY_DISTANCE = "DbColumns.distance";
    private static final String KEY_SPEED = "DbColumns.speed";
    private static final String KEY_ALTITUDE = "DbColumns.altitude";

    /**
     * Keys for coordinate and slope columns.
     */
    private static final String KEY_LAT = "DbColumns.lat";
    private static final String KEY_LON = "DbColumns.lon";
    private static final String KEY_SLOPE = "DbColumns.slope";

    private static final String KEY_TEMPERATURE = "DbColumns.temperature";
    /**
     * Delta keys append "Delta" to the base key, and each resolves to its own text.
     */
    private static final String KEY_TEMPERATURE_DELTA = "DbColumns.temperatureDelta";

    /**
     * Keys for zoom and counter columns.
     */
    private static final String KEY_ZOOM = "DbColumns.zoom";
    private static final String KEY_COUNTER = "DbColumns.counter";
    private static final String KEY_COUNTER_DELTA = "DbColumns.counterDelta";

    /**
     * Keys for sensor readings, each with an optional Delta companion.
     */
    private static final String KEY_RPM = "DbColumns.rpm";
    private static final String KEY_RPM_DELTA = "DbColumns.rpmDelta";
    private static final String KEY_PRESSURE = "DbColumns.pressure";
    private static final String KEY_PRESSURE_DELTA = "DbColumns.pressureDelta";
    private static final String KEY_ANGLE_X = "DbColumns.angleX";
    private static final String KEY_ANGLE_Y = "DbColumns.angleY";
    private static final String KEY_TILT_X = "DbColumns.tiltX";
    private static final String KEY_TILT_Y = "DbColumns.tiltY";
    private static final String KEY_TILT_X_DELTA = "DbColumns.tiltXDelta";
    private static final String KEY_TILT_Y_DELTA = "DbColumns.tiltYDelta";
    private static final String KEY_VOLTAGE = "DbColumns.voltage";
    private static final String KEY_VOLTAGE_DELTA = "DbColumns.voltageDelta";
    /**
     * KEY_AMPERAGE and KEY_CURRENT are separate keys, so each can carry its own label text.
     */
    private static final String KEY_AMPERAGE = "DbColumns.amperage";
    private static final String KEY_CURRENT = "DbColumns.current";
    private static final String KEY_CURRENT_DELTA = "DbColumns.currentDelta";
    private static final String KEY_POWER = "DbColumns.power";
    private static final String KEY_POWER_DELTA = "DbColumns.powerDelta";
    /**
     * The slope type key is separate from KEY_SLOPE.
     */
    private static final String KEY_SLOPE_TYPE = "DbColumns.slopeType";
}

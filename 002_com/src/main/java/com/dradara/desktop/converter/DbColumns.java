/*
 * Declares one shared converter or codec per database column kind. Each is built with a key (first
 * argument) and a localization key for its header label (second). Through DbColumnDef and
 * ColumnFormRow, the first key together with a table id scopes the saved column width and unit in
 * TablePreferences. Columns built from constants that share a key therefore share those settings
 * within one table. The instances are static and are used by every table and form that references
 * them.
 */
package com.dradara.desktop.converter;

public final class DbColumns {

    private DbColumns() {}

    /**
     * Identifier and index columns.
     */
    public static final LongConverter ID = new LongConverter("id", "DbColumns.id");
    public static final IntegerConverter INDEX = new IntegerConverter("index", "DbColumns.index");

    /**
     * TIME and DURATION use separate keys, so their widths are stored apart.
     */
    public static final ScaledLongConverter TIME = new ScaledLongConverter("time", "DbColumns.time");
    public static final DurationConverter DURATION = new DurationConverter("duration", "DbColumns.duration");
    /**
     * DISTANCE holds a Long millimetre count with nine selectable units. ALTITUDE holds an Integer
     * millimetre count with metres or feet.
     */
    public static final DistanceCodec DISTANCE = new DistanceCodec("distance", "DbColumns.distance");
    public static final SpeedConverter SPEED = new SpeedConverter("speed", "DbColumns.speed");
    public static final AltitudeCodec ALTITUDE = new AltitudeCodec("altitude", "DbColumns.altitude");

    /**
     * LAT and LON share a codec class but have separate keys, so each keeps its own width.
     */
    public static final CoordinateCodec LAT = new CoordinateCodec("lat", "DbColumns.lat");
    public static final CoordinateCodec LON = new CoordinateCodec("lon", "DbColumns.lon");
    /**
     * SLOPE uses key "slope", distinct from SLOPE_TYPE's "slopeType".
     */
    public static final PercentConverter SLOPE = new PercentConverter("slope", "DbColumns.slope");

    public static final TemperatureConverter TEMPERATURE = new TemperatureConverter(
            "temperature", "DbColumns.temperature");
    /**
     * The trailing number differs between decimal columns: 2 here, 1 for RPM and 3 for the angle
     * and electrical readings.
     */
    public static final DecimalConverter TEMPERATURE_DELTA = new DecimalConverter(
            "temperatureDelta", "DbColumns.temperatureDelta", 2);

    /**
     * ZOOM and COUNTER use the same converter class with different keys.
     */
    public static final IntegerSetConverter ZOOM = new IntegerSetConverter("zoom", "DbColumns.zoom");
    public static final IntegerSetConverter COUNTER = new IntegerSetConverter("counter", "DbColumns.counter");
    /**
     * COUNTER_VALUE has the same key and label as COUNTER, so both share a saved width, and any
     * unit, within a table.
     */
    public static final LongSetConverter COUNTER_VALUE = new LongSetConverter("counter", "DbColumns.counter");
    public static final LongSetConverter COUNTER_DELTA = new LongSetConverter(
            "counterDelta", "DbColumns.counterDelta");

    /**
     * RPM and RPM_DELTA take the trailing number 1.
     */
    public static final DecimalConverter RPM = new DecimalConverter("rpm", "DbColumns.rpm", 1);
    public static final DecimalConverter RPM_DELTA = new DecimalConverter(
            "rpmDelta", "DbColumns.rpmDelta", 1);
    /**
     * PRESSURE and PRESSURE_DELTA use separate keys with the same converter class.
     */
    public static final IntegerSetConverter PRESSURE = new IntegerSetConverter("pressure", "DbColumns.pressure");
    public static final IntegerSetConverter PRESSURE_DELTA = new IntegerSetConverter(
            "pressureDelta", "DbColumns.pressureDelta");
    /**
     * The angle and tilt columns each have their own key, so X and Y widths are stored separately.
     */
    public static final DecimalConverter ANGLE_X = new DecimalConverter(
            "angleX", "DbColumns.angleX", 3);
    public static final DecimalConverter ANGLE_Y = new DecimalConverter(
            "angleY", "DbColumns.angleY", 3);
    public static final DecimalConverter TILT_X = new DecimalConverter(
            "tiltX", "DbColumns.tiltX", 3);
    public static final DecimalConverter TILT_Y = new DecimalConverter(
            "tiltY", "DbColumns.tiltY", 3);
    public static final DecimalConverter TILT_X_DELTA = new DecimalConverter(
            "tiltXDelta", "DbColumns.tiltXDelta", 3);
    public static final DecimalConverter TILT_Y_DELTA = new DecimalConverter(
            "tiltYDelta", "DbColumns.tiltYDelta", 3);
    /**
     * Voltage, amperage, current and power all pass 3 as the trailing number.
     */
    public static final DecimalConverter VOLTAGE = new DecimalConverter(
            "voltage", "DbColumns.voltage", 3);
    public static final DecimalConverter VOLTAGE_DELTA = new DecimalConverter(
            "voltageDelta", "DbColumns.voltageDelta", 3);
    public static final DecimalConverter AMPERAGE = new DecimalConverter(
            "amperage", "DbColumns.amperage", 3);
    /**
     * CURRENT and AMPERAGE are distinct keys with distinct labels.
     */
    public static final DecimalConverter CURRENT = new DecimalConverter(
            "current", "DbColumns.current", 3);
    public static final DecimalConverter CURRENT_DELTA = new DecimalConverter(
            "currentDelta", "DbColumns.currentDelta", 3);
    public static final DecimalConverter POWER = new DecimalConverter(
            "power", "DbColumns.power", 3);
    public static final DecimalConverter POWER_DELTA = new DecimalConverter(
            "powerDelta", "DbColumns.powerDelta", 3);
    /**
     * SLOPE_TYPE uses the same converter class as ZOOM.
     */
    public static final IntegerSetConverter SLOPE_TYPE = new IntegerSetConverter(
            "slopeType", "DbColumns.slopeType");
}

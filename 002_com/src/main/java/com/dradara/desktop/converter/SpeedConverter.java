/*
 * Shows a speed stored as an Integer in one of five units and parses text typed in that unit back
 * to the stored integer. The default unit follows the speed system in the units settings, and
 * falls back to km/h when there are no settings. Each unit's factor and SCALE set the conversion
 * in both directions.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.units.UnitsSettings;
import com.dradara.units.speed.SpeedSystem;
import com.dradara.units.speed.SpeedUnit;

import java.text.ParseException;
import java.util.List;

public final class SpeedConverter extends UnitCodec {

    private static final List<SpeedUnit> SPEED_UNITS = List.of(
            SpeedUnit.KMH,
            SpeedUnit.MPS,
            SpeedUnit.MPH,
            SpeedUnit.KNOTS,
            SpeedUnit.FPS
    );

    /**
     * Passes the SpeedUnit class to the base so the unit can be chosen.
     */
    public SpeedConverter(String key, String columnName) {
        super(key, columnName, SpeedUnit.class);
    }

    @Override
    public List<SpeedUnit> getUnits() {
        return SPEED_UNITS;
    }

    @Override
    public String unitSymbol(Enum unit) {
        return getSuffix((SpeedUnit) unit);
    }

    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Integer mmph = (Integer) value;
        return format(mmph, (SpeedUnit) unit);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parse(text, (SpeedUnit) unit);
    }

    @Override
    public Enum defaultUnit(UnitsSettings settings) {
        return getDefaultUnit(settings);
    }

    // Stored values are in metres per hour; unit factors are in millimetres per hour.
    private static final double SCALE = 1000.0;

    /**
     * Maps each speed system to the unit of the same name. FPS can be listed and chosen, but it is
     * never returned as a default here.
     */
    private static SpeedUnit getDefaultUnit(UnitsSettings settings) {
        SpeedSystem system = settings == null ? SpeedSystem.KMH : settings.getSpeedSystem();
        return switch (system) {
            case KMH   -> SpeedUnit.KMH;
            case MPS   -> SpeedUnit.MPS;
            case MPH   -> SpeedUnit.MPH;
            case KNOTS -> SpeedUnit.KNOTS;
        };
    }
    /**
     * A null unit gives an empty suffix.
     */
    private static String getSuffix(SpeedUnit unit) {
        if (unit == null) return "";
        return switch (unit) {
            case KMH  -> "км/ч";
            case MPS  -> "м/с";
            case MPH  -> "mph";
            case KNOTS-> "уз";
            case FPS  -> "ft/s";
        };
    }

    private static String format(Integer value, SpeedUnit unit) {
        if (value == null || unit == null) return "";
        // Multiplying by the double SCALE first makes the arithmetic floating point, so int
        // overflow cannot occur. Example: for a unit factor of 1000000, a stored 36000 gives 36000
        // * 1000 / 1000000 = 36.0.
        double real = value * SCALE / unit.getInMillimetersPerHour();
        return String.format("%.1f", real);
    }

    private static Integer parse(String text, SpeedUnit unit) throws ParseException {
        // With no unit, the text is read as km/h.
        if (unit == null) unit = SpeedUnit.KMH;
        try {
            double real = Double.parseDouble(text.trim().replace(',', '.'));
            // This reverses format: 36.0 with a factor of 1000000 gives 36.0 * 1000000 / 1000 =
            // 36000. The long from Math.round is then narrowed to int.
            return (int) Math.round(real * unit.getInMillimetersPerHour() / SCALE);
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

}

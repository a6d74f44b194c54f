/*
 * Shows a duration stored as a Long count of milliseconds in a chosen unit (ms, s, min or h) and
 * parses text typed in that unit back to milliseconds. The unit list, the symbols and a default of
 * seconds are exposed to the caller. Formatting divides by the unit's factor and parsing
 * multiplies by it.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.units.UnitsSettings;

import java.text.ParseException;
import java.util.List;

public final class DurationConverter extends UnitCodec {

    /**
     * The order of this list is the order in which the units are offered.
     */
    private static final List<DurationConverter.DurationUnit> UNITS = List.of(
            DurationConverter.DurationUnit.MS,
            DurationConverter.DurationUnit.S,
            DurationConverter.DurationUnit.MIN,
            DurationConverter.DurationUnit.H
    );

    /**
     * Each factor is the number of milliseconds in one unit, and the symbol is the label shown
     * beside values.
     */
    public enum DurationUnit {
        MS(1,             "мс"),
        S (1000,          "с"),
        MIN(60000,        "мин"),
        H (3600000,       "ч");

        private final double factor;
        private final String symbol;

        DurationUnit(double factor, String symbol) {
            this.factor = factor;
            this.symbol = symbol;
        }

        public double getFactor() {
            return factor;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * Passes the unit enum class to the base, where the unitless converters pass null.
     */
    public DurationConverter(String key, String columnName) {
        super(key, columnName, DurationConverter.DurationUnit.class);
    }

    @Override
    public List<DurationConverter.DurationUnit> getUnits() {
        return UNITS;
    }

    @Override
    public String unitSymbol(Enum unit) {
        return getSymbol((DurationConverter.DurationUnit) unit);
    }

    /**
     * The value must be a Long or null, and the unit must be a DurationUnit or null; anything else
     * throws ClassCastException.
     */
    @Override
    public String format(Object value, Enum unit, ColumnContext context) {
        Long milliseconds = (Long) value;
        return formatDuration(milliseconds, (DurationUnit) unit);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext context) throws ParseException {
        return parseDuration(text, (DurationUnit) unit);
    }

    /**
     * The settings are not read, so the default is seconds in every case.
     */
    @Override
    public Enum defaultUnit(UnitsSettings settings) {
        return getDefaultUnit();
    }

    private static DurationUnit getDefaultUnit() {
        return DurationConverter.DurationUnit.S;
    }

    private static String getSymbol(DurationConverter.DurationUnit unit) {
        return unit == null ? "" : unit.getSymbol();
    }

    /**
     * A null value or a null unit yields an empty string instead of a number.
     */
    private static String formatDuration(Long milliseconds, DurationConverter.DurationUnit unit) {
        if (milliseconds == null || unit == null) {
            return "";
        }
        // Example: 90000 ms in minutes is 90000 / 60000 = 1.5, which prints as 1.500 using the
        // default locale's decimal separator.
        double value = milliseconds / unit.getFactor();
        return String.format("%.3f", value);
    }

    private static Long parseDuration(String text, DurationConverter.DurationUnit unit) throws ParseException {
        // With no unit, the text is read as milliseconds.
        if (unit == null) {
            unit = DurationConverter.DurationUnit.MS;
        }

        try {
            // Mapping a comma to a dot lets text printed under a comma-decimal locale parse back.
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            double milliseconds = value * unit.getFactor();
            // Rounds to the nearest millisecond, so 1,5 in minutes gives 90000.
            return Math.round(milliseconds);
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

}

/*
 * Converts altitudes held as whole millimetres to and from text in metres or feet for database
 * editor columns. The default unit follows the global altitude system. format divides by the
 * unit's millimetre size and parse multiplies by it, so a value survives a round trip to within
 * the rounding of both steps.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.units.UnitsSettings;
import com.dradara.units.distance.AltitudeSystem;
import com.dradara.units.distance.DistanceUnit;

import java.text.ParseException;
import java.util.List;

public final class AltitudeCodec extends UnitCodec<Integer, DistanceUnit> {

    private static final List<DistanceUnit> UNITS = List.of(DistanceUnit.M, DistanceUnit.FT);

    public AltitudeCodec(String key, String label) {
        super(key, label, DistanceUnit.class);
    }

    @Override public List<DistanceUnit> getUnits() { return UNITS; }

    @Override
    public DistanceUnit defaultUnit(UnitsSettings s) {
        // With no settings the metric system is assumed, so null settings give metres.
        return switch (s != null ? s.getAltitudeSystem() : AltitudeSystem.METERS) {
            case METERS -> DistanceUnit.M;
            case FEET   -> DistanceUnit.FT;
        };
    }

    @Override
    public String unitSymbol(DistanceUnit u) {
        // Units other than M and FT cannot come from getUnits, but any that arrive fall back to
        // their key suffix.
        if (u == null) return "";
        return switch (u) {
            case M  -> "м";
            case FT -> "ft";
            default -> u.getKeySuffix();
        };
    }

    @Override
    public String format(Integer mm, DistanceUnit unit, ColumnContext ctx) {
        if (mm == null || unit == null) return "";
        double value = mm / unit.getInMillimeters();
        // Output always has two decimals and uses the default locale, so the separator may be a
        // comma; parse accepts either.
        return String.format("%.2f", value);
    }

    @Override
    public Integer parse(String text, DistanceUnit unit, ColumnContext ctx) throws ParseException {
        // parse treats a null unit as metres, while format returns empty text for a null unit.
        if (unit == null) unit = DistanceUnit.M;
        try {
            // text must not be null; trimming runs before the comma swap.
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            // The value is rounded to the nearest millimetre, and the long from Math.round is
            // narrowed to int.
            return (int) Math.round(value * unit.getInMillimeters());
        } catch (NumberFormatException ex) {
            // The error offset is always 0, and the message from Double.parseDouble is kept.
            throw new ParseException(ex.getMessage(), 0);
        }
    }
}

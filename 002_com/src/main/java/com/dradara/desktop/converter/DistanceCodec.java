/*
 * Converts distances held as Long millimetres to and from text in nine metric, imperial and
 * nautical units, using Distance.toUnit and Distance.fromUnit. The default unit follows the global
 * distance system. Displayed precision drops as the magnitude in the chosen unit grows.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.units.UnitsSettings;
import com.dradara.units.distance.Distance;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.distance.DistanceUnit;

import java.text.ParseException;
import java.util.List;

public final class DistanceCodec extends UnitCodec<Long, DistanceUnit> {

    private static final List<DistanceUnit> UNITS = List.of(
            DistanceUnit.MM, DistanceUnit.CM, DistanceUnit.M,
            DistanceUnit.KM, DistanceUnit.IN, DistanceUnit.FT,
            DistanceUnit.YD, DistanceUnit.MI, DistanceUnit.NM);

    public DistanceCodec(String key, String label) {
        super(key, label, DistanceUnit.class);
    }

    @Override public List<DistanceUnit> getUnits() { return UNITS; }

    @Override
    public DistanceUnit defaultUnit(UnitsSettings s) {
        // With no settings the metric system applies, so null settings give KM.
        return switch (s != null ? s.getDistanceSystem() : DistanceSystem.METRIC) {
            case METRIC   -> DistanceUnit.KM;
            case IMPERIAL -> DistanceUnit.MI;
            case NAUTICAL -> DistanceUnit.NM;
        };
    }

    @Override
    public String unitSymbol(DistanceUnit u) {
        // Every unit shows its key suffix. AltitudeCodec instead writes custom symbols for M and
        // FT.
        return u != null ? u.getKeySuffix() : "";
    }

    @Override
    public String format(Long mm, DistanceUnit unit, ColumnContext ctx) {
        if (mm == null || unit == null) return "";
        double value = Distance.toUnit(mm, unit);
        double abs = Math.abs(value);
        // fewer decimals for larger magnitudes
        int prec = abs < 1 ? 3 : abs < 10 ? 2 : abs < 100 ? 1 : 0;
        // The precision is chosen from the converted value, not the millimetres. For example, 0.5
        // gives "0.500", 12.345 gives "12.3" and 150.4 gives "150". 9.999 still takes two places
        // and shows "10.00".
        return String.format("%." + prec + "f", value);
    }

    @Override
    public Long parse(String text, DistanceUnit unit, ColumnContext ctx) throws ParseException {
        // parse treats a null unit as millimetres, while format returns empty text for a null
        // unit.
        if (unit == null) unit = DistanceUnit.MM;
        try {
            // The comma is swapped so that locale-formatted output parses back.
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            return Distance.fromUnit(value, unit);
        } catch (NumberFormatException ex) {
            throw new ParseException(ex.getMessage(), 0);
        }
    }

    /**
     * Uses the same thresholds as the precision chosen in format.
     */
    private static int decimalPlaces(double value) {
        double abs = Math.abs(value);
        if (abs < 1) return 3;
        if (abs < 10) return 2;
        if (abs < 100) return 1;
        return 0;
    }
}

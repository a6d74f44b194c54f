/*
 * Formats and parses latitude and longitude in decimal degrees, six places plus a degree sign. A
 * null unit class makes hasUnits false, so no unit combo or label is shown.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;

import java.text.ParseException;

public final class CoordinateCodec extends UnitCodec<Double, NoUnit> {

    public CoordinateCodec(String key, String label) {
        super(key, label, null);
    }

    @Override
    public String format(Double deg, NoUnit unit, ColumnContext ctx) {
        return deg == null ? "" : String.format("%.6f°", deg);
    }

    @Override
    public Double parse(String text, NoUnit unit, ColumnContext ctx) throws ParseException {
        return parseDegrees(text);
    }

    private static Double parseDegrees(String text) throws ParseException {
        try {
            // The degree sign is stripped after the comma swap, so formatted output parses back; a
            // second trim removes space around the sign.
            return Double.parseDouble(text.trim().replace(',', '.').replace("°", "").trim());
        } catch (NumberFormatException ex) {
            throw new ParseException(ex.getMessage(), 0);
        }
    }
}

/*
 * Converts a Double column value to text with a fixed number of decimal places and parses edited
 * text back into a Double. Either a comma or a dot is accepted as the separator, and the unit and
 * context arguments are ignored.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;

import java.text.ParseException;

public final class DecimalConverter extends UnitCodec {

    /**
     * The number of digits after the separator; it is spliced into the format pattern, so 2 gives
     * %.2f and 3.14159 prints as 3.14.
     */
    private final int decimals;

    public DecimalConverter(String key, String columnName, int decimals) {
        super(key, columnName, null);
        this.decimals = decimals;
    }

    private DecimalConverter(String key, String columnName) {
        this(key, columnName, 2);
    }

    private String format(Double value) {
        return value == null ? "" : String.format("%." + decimals + "f", value);
    }

    /**
     * The text must be non-null. A comma becomes a dot, so " 1,5 " parses to 1.5, and any
     * NumberFormatException is rethrown as a ParseException at offset 0.
     */
    private static Double parseDouble(String text) throws ParseException {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Double doubleValue = (Double) value;
        return DecimalConverter.this.format(doubleValue);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parseDouble(text);
    }

}

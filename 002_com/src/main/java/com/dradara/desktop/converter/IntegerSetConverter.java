/*
 * Formats an Integer column value as decimal text, with an empty string for null, and reads
 * trimmed text back as an Integer. Unit and context play no part.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;

import java.text.ParseException;

public final class IntegerSetConverter extends UnitCodec {

    public IntegerSetConverter(String key, String columnName) {
        super(key, columnName, null);
    }

    /**
     * A value that is not an Integer or null throws ClassCastException.
     */
    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Integer intValue = (Integer) value;
        return intValue == null ? "" : String.valueOf(intValue);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parseInt(text);
    }

    private static String toText(Integer value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The text must be non-null. Input such as 1.5 or 3000000000 fails to parse, and the
     * NumberFormatException is rethrown as a ParseException at offset 0.
     */
    private static Integer parseInt(String text) throws ParseException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

}

/*
 * Formats a Long column value as decimal text, giving an empty string for null, and reads trimmed
 * text back as a Long. Neither the unit nor the context is consulted.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;

import java.text.ParseException;

public final class LongSetConverter extends UnitCodec {

    public LongSetConverter(String key, String columnName) {
        super(key, columnName, null);
    }

    /**
     * A value other than a Long or null throws ClassCastException.
     */
    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Long longValue = (Long) value;
        return longValue == null ? "" : String.valueOf(longValue);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parseLong(text);
    }

    private static String toText(Long value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * The text must be non-null. Input such as 2.5, or a number past the long range, raises
     * NumberFormatException, which is rethrown as a ParseException at offset 0.
     */
    private static Long parseLong(String text) throws ParseException {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

}

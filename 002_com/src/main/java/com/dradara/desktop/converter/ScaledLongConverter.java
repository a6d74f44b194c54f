/*
 * Formats a Long column value, and parses text back, through TimestampFormat using the format
 * settings from the column context; the unit argument is ignored. A null value gives an empty
 * string without reading the context, but parsing reads it in every case, so ctx must be non-null
 * there.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.desktop.time.TimestampFormat;

import java.text.ParseException;

public final class ScaledLongConverter extends UnitCodec {

    public ScaledLongConverter(String key, String columnName) {
        super(key, columnName, null);
    }

    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Long longValue = (Long) value;
        return formatScaled(longValue, ctx);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parseScaled(text, ctx);
    }

    /**
     * Reads ctx only when the value is non-null.
     */
    private static String formatScaled(Long value, ColumnContext ctx) {
        return value == null
                ? ""
                : TimestampFormat.format(value.longValue(), ctx.getFormatSettings());
    }

    private static Long parseScaled(String text, ColumnContext ctx) throws ParseException {
        return TimestampFormat.parse(text, ctx.getFormatSettings());
    }

}

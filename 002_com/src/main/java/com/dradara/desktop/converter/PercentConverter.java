/*
 * Shows an Integer column value as a percentage with two decimals and a percent sign, and parses
 * such text back into that Integer. Unit and context are ignored.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;

import java.text.ParseException;

public final class PercentConverter extends UnitCodec {

    public PercentConverter(String key, String columnName) {
        super(key, columnName, null);
    }

    // Values are stored in hundredths of a percent.
    private static String format(Integer percent) {
        if (percent == null) return "";
        // Dividing by 100.0 keeps the fraction, so 1250 gives 12.5 and prints as 12.50%.
        double value = percent / 100.0;
        return String.format("%.2f%%", value);
    }

    private static Integer parsePercent(String text) throws ParseException {
        try {
            // Trimming again after the sign is removed drops a space that stood before it, so
            // "12,5 %" reduces to 12.5.
            String cleaned = text.trim()
                    .replace(',', '.')
                    .replace("%", "")
                    .trim();

            double value = Double.parseDouble(cleaned);
            // Rounds to the nearest hundredth of a percent, so 33.333 is stored as 3333.
            int result = (int) Math.round(value * 100);
            return result;
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Integer percent = (Integer) value;
        return format(percent);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parsePercent(text);
    }

}

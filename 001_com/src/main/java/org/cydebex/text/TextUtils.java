/*
 * Null-tolerant emptiness check and delimiter joining of arbitrary items.
 */
package org.cydebex.text;

/**
 * Small string helpers.
 */
public final class TextUtils {

    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Each item goes through StringBuilder.append, so a null item becomes "null". The delimiter
     * goes only between items, and an empty input gives "".
     */
    public static String join(CharSequence delimiter, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(delimiter);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    public static String join(CharSequence delimiter, Object[] items) {
        return join(delimiter, java.util.Arrays.asList(items));
    }
}

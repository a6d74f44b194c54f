/*
 * Splits a tag string on commas and semicolons, trims each piece, drops empty pieces and keeps the
 * first copy of each repeat in input order; null or empty input gives an empty array.
 */
package com.dradara.sdk.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TagsUtil {

    private TagsUtil() {
    }

    public static String[] parse(String string) {
        if (string == null || string.isEmpty()) {
            return new String[0];
        }
        String[] values = string.split("[,;]");
        List<String> result = new ArrayList<>(values.length);
        Set<String> newSet = new LinkedHashSet<>(values.length);
        for (String value : values) {
            value = value.trim();
            if (value.isEmpty()) {
                continue;
            }
            // Repeats are filtered case-sensitively: " a, b;a ,,c" gives a, b, c, while "A,a"
            // keeps both.
            if (newSet.add(value)) {
                result.add(value);
            }
        }
        return result.toArray(new String[0]);
    }

}

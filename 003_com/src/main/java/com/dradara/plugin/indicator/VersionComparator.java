/*
 * Compares dotted version strings numerically, segment by segment, treating missing segments as 0:
 * "1.2" equals "1.2.0", and "1.10" is greater than "1.9". Anything from the first '-', '+', '_' or
 * space on is ignored, so "2.0-beta" equals "2.0". Null or empty input has no parts and compares
 * equal to "0".
 */
package com.dradara.plugin.indicator;

public final class VersionComparator {

    private VersionComparator() {
    }

    public static int compareVersions(String v1, String v2) {
        int[] p1 = parseVersionParts(v1);
        int[] p2 = parseVersionParts(v2);
        int len = Math.max(p1.length, p2.length);
        for (int i = 0; i < len; i++) {
            int a = i < p1.length ? p1[i] : 0;
            int b = i < p2.length ? p2[i] : 0;
            // The first differing segment decides the result; later segments are not examined.
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    private static int[] parseVersionParts(String version) {
        if (version == null) return new int[0];
        String v = version.trim();
        int end = v.length();
        // Cut off any suffix starting at '-', '+', '_' or a space.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '-' || c == '+' || c == '_' || c == ' ') {
                end = i;
                break;
            }
        }
        String core = v.substring(0, end);
        if (core.isEmpty()) return new int[0];
        // split drops trailing empty strings, so "1.2." gives [1,2]; an inner empty segment, as in
        // "1..2", parses as 0.
        String[] segments = core.split("\\.");
        int[] out = new int[segments.length];
        for (int i = 0; i < segments.length; i++) {
            out[i] = parseVersionPart(segments[i]);
        }
        return out;
    }

    // Parses the leading digits of a segment, clamped to Integer.MAX_VALUE.
    private static int parseVersionPart(String s) {
        long acc = 0;
        boolean any = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Parsing stops at the first non-digit: "3rc" gives 3, and "rc" gives 0.
            if (c < '0' || c > '9') break;
            any = true;
            acc = acc * 10 + (c - '0');
            // Checked after each digit, so "99999999999" returns Integer.MAX_VALUE before the long
            // can overflow.
            if (acc > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        }
        return any ? (int) acc : 0;
    }
}

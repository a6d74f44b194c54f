package com.dradara.preview;

public final class TextSlugs {

    private TextSlugs() {}

    /**
     * Converts arbitrary text into a slug.
     * Keeps letters, digits, underscore, hyphen.
     * Replaces each whitespace character with an underscore.
     * Drops other characters and strips leading and trailing underscores.
     */
    public static String slugify(final String s) {
        // Null gives an empty slug, as does text made only of dropped characters or whitespace.
        if (s == null) return "";

        final StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);

            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-') {
                sb.append(ch);
            } else if (Character.isWhitespace(ch)) {
                sb.append('_');
            }
        }

        String res = sb.toString();

        // Underscores from leading or trailing whitespace are stripped, but runs inside stay, so "
        // a  b " becomes "a__b". Hyphens are kept at the ends.
        res = res.replaceAll("^_+", "");
        res = res.replaceAll("_+$", "");

        return res;
    }

}

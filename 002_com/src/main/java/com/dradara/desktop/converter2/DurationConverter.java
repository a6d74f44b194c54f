/*
 * Converts between a millisecond count and clock text such as "25:01:01.1", for JavaFX controls
 * that take a StringConverter. formatDuration splits the count into days, hours, minutes and
 * seconds, and parseDuration rebuilds a count from colon-separated fields read right to left. The
 * showDays flag lives on the instance, so setting it on the shared INSTANCE changes the output for
 * every user of INSTANCE.
 */
package com.dradara.desktop.converter2;

import javafx.util.StringConverter;

import org.cydebex.text.TextUtils;

public final class DurationConverter extends StringConverter<Long> {
    /**
     * Shared mutable instance; its showDays setting applies to everyone who uses it.
     */
    public static DurationConverter INSTANCE = new DurationConverter();

    private boolean isShowDays() {
        return showDays;
    }

    private boolean showDays = false;

    public final void setShowDays(boolean show) {
        this.showDays = show;
    }

    /**
     * Example: 90061001 ms gives 1 day, 1 hour, 1 minute, 1 second and 1 ms, so the output is
     * "25:01:01.1" without days and "01:01:01:01.1" with days; null gives the empty string.
     */
    public final String formatDuration(Long millis) {
        if (millis == null) {
            return "";
        }

        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long totalMinutes = totalSeconds / 60;
        long minutes = totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        long hours = totalHours % 24;
        long days = totalHours / 24;

        String prefix = "";
        if (isShowDays()) {
            prefix = padTwoDigits(days) + ":";
        } else {
            // Without a day field, whole days are folded back into the hour count, so hours may
            // exceed 23.
            hours = hours + (days * 24);
        }

        String formatted = prefix +
                padTwoDigits(hours) + ":" +
                padTwoDigits(minutes) + ":" +
                padTwoDigits(seconds);

        // The milliseconds left under a whole second are appended as a plain number and only when
        // non-zero.
        long remainMillis = millis - (totalSeconds * 1000);
        if (remainMillis > 0) {
            formatted += "." + remainMillis;
        }

        return formatted;
    }

    private static String padTwoDigits(long value) {
        if (value < 10) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }

    private static long parseLongOrZero(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0L;
        }

        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static long partOrZero(String[] array, int idx) {
        if (idx < 0 || idx >= array.length) {
            return 0L;
        } else {
            return parseLongOrZero(array[idx]);
        }
    }

    /**
     * Fields are read from the right: seconds with an optional fraction, then minutes, hours and
     * days; absent or unparsable fields count as zero, and null gives 0 rather than null.
     */
    private static Long parseDuration(String text) {
        if (text == null) {
            return 0L;
        }

        // Spaces are removed and a comma is accepted as the decimal mark, so "1:30:05,250" parses
        // like "1:30:05.250".
        text = text
                .replace(" ", "")
                .replace(",", ".");

        String[] parts = text.split(":");
        // split drops trailing empty strings, so only input made entirely of colons reaches this
        // branch.
        if (parts.length == 0) {
            return 0L;
        }

        int index = parts.length - 1;

        String secString = parts[index--];
        String[] secondParts = secString.split("\\.");

        // The digits after the dot are read as a whole number of milliseconds: "1:30:05.250" gives
        // 3600000 + 1800000 + 5000 + 250 = 5405250.
        long milliSec = partOrZero(secondParts, 1);
        long sec = partOrZero(secondParts, 0);

        long min = partOrZero(parts, index--);
        long hour = partOrZero(parts, index--);
        long day = partOrZero(parts, index);

        return (day * 24 * 60 * 60 * 1000) +
                (hour * 60 * 60 * 1000) +
                (min * 60 * 1000) +
                (sec * 1000) +
                milliSec;
    }

    @Override
    public final String toString(Long value) {
        return formatDuration(value);
    }

    @Override
    public final Long fromString(String string) {
        return parseDuration(string);
    }
}

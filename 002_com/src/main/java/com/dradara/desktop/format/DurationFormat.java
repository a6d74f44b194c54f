/*
 * Converts a millisecond count into an hours:minutes:seconds string with each field padded to two
 * digits, and gives an empty string for null.
 */
package com.dradara.desktop.format;

// Форматирование длительности в виде чч:мм:сс

public final class DurationFormat {

    private static String padTwoDigits(final long value) {
        // Only values below 10 get a leading zero, so 7 becomes "07" and 42 stays "42".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    private static String formatDuration(final Long milliseconds) {
        if (milliseconds == null) {
            return "";
        }

        final long seconds = (milliseconds / 1000) % 60;
        final long minutes = (milliseconds / (1000 * 60)) % 60;
        // Hours wrap at 24 and whole days are dropped: 90061000 ms is 25 h 1 min 1 s and yields
        // "01:01:01".
        final long hours = (milliseconds / (1000 * 60 * 60)) % 24;

        StringBuilder builder = new StringBuilder();

        builder.append(padTwoDigits(hours))
                .append(':')
                .append(padTwoDigits(minutes))
                .append(':')
                .append(padTwoDigits(seconds));

        return builder.toString();
    }
}

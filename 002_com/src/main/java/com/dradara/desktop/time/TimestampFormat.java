/*
 * Converts epoch-millisecond timestamps to and from text in one of the three TimestampMode forms:
 * local time with offset, UTC with milliseconds and a literal Z, or the plain number. parse
 * accepts the text that format produces for the same mode and turns any failure into
 * java.text.ParseException with offset 0. USER_LOCAL text carries no milliseconds, so a round trip
 * through it drops them.
 */
package com.dradara.desktop.time;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Форматирование/парсинг таймстемпов (миллисекунды эпохи).
 * Три режима показа: сырое значение, в локальной таймзоне, в UTC.
 */
public final class TimestampFormat {

    private TimestampFormat() {}

    /**
     * The xxx field prints the offset as +HH:MM, so the text carries its own offset; with no
     * fraction of a second, 1500 ms formats as second 1 and parses back as 1000.
     */
    private static final DateTimeFormatter LOCAL_FORMAT =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss xxx");

    // Шаблон без зоны ('Z' — литерал), поэтому зона UTC задаётся явно, иначе парсинг невозможен.
    private static final DateTimeFormatter UTC_FORMAT =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.of("UTC"));

    public static String format(long ms, TimestampMode mode) {
        return switch (mode) {
            case USER_LOCAL -> {
                // The default zone is read on each call, so changing it affects later results; a
                // null mode throws NullPointerException from the switch.
                ZonedDateTime z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
                yield LOCAL_FORMAT.format(z);
            }
            case UTC -> {
                ZonedDateTime z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.of("UTC"));
                yield UTC_FORMAT.format(z);
            }
            case RAW -> String.valueOf(ms);
        };
    }

    public static long parse(String text, TimestampMode mode) throws java.text.ParseException {
        // Blank or null input fails here with offset 0, before any mode is tried.
        if (text == null || text.isBlank()) {
            throw new java.text.ParseException("empty", 0);
        }
        try {
            return switch (mode) {
                case USER_LOCAL -> ZonedDateTime.parse(text, LOCAL_FORMAT).toInstant().toEpochMilli();
                case UTC -> ZonedDateTime.parse(text, UTC_FORMAT).toInstant().toEpochMilli();
                // Only RAW trims; the two date modes parse the text as given, so surrounding
                // spaces make them fail.
                case RAW -> Long.parseLong(text.trim());
            };
        } catch (DateTimeParseException e) {
            throw new java.text.ParseException(e.getMessage(), 0);
        } catch (NumberFormatException e) {
            throw new java.text.ParseException(e.getMessage(), 0);
        }
    }
}

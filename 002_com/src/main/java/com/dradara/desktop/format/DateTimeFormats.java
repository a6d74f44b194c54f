package com.dradara.desktop.format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.cydebex.core.model.attrs.CalendarAttr;

// Форматирование дат/времени

public final class DateTimeFormats {

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final Locale locale;
    private final boolean use24Hour;
    private final TimeZone timeZone;
    private final DateFormat timeFormat;
    private final DateFormat timeWithSecFormat;


    private DateTimeFormats(final Locale loc, final boolean use24Hour, final TimeZone tz) {
        this.locale = loc;
        this.use24Hour = use24Hour;
        this.timeZone = tz;

        /* 24/12-hour формат времени */
        final String timePattern = use24Hour ? "HH:mm" : "hh:mm a";
        timeFormat = new SimpleDateFormat(timePattern);
        // Both formats share the instance time zone, so time strings match dates produced by
        // formatDate.
        timeFormat.setTimeZone(tz);

        /* 24/12-hour формат времени с секундами */
        final String timeWithSecPattern = use24Hour ? "HH:mm:ss" : "hh:mm:ss a";
        timeWithSecFormat = new SimpleDateFormat(timeWithSecPattern);
        timeWithSecFormat.setTimeZone(tz);
    }

    public final Locale getLocale() {
        return locale;
    }

    private boolean is24Hour() {
        return use24Hour;
    }

    public final TimeZone getTimeZone() {
        return timeZone;
    }

    public final DateFormat getTimeFormat() {
        return timeFormat;
    }

    public final DateFormat getTimeWithSecFormat() {
        return timeWithSecFormat;
    }

    private Date toDate(final Long seconds) {
        // Null and zero are both treated as "no value", so the epoch instant itself can never be
        // formatted and yields "".
        if (seconds == null || seconds == 0L) {
            return null;
        }
        final Calendar resultCalendar = Calendar.getInstance(getTimeZone());
        // Input is in seconds; for example 1,700,000,000 becomes 1,700,000,000,000 ms.
        resultCalendar.setTimeInMillis(seconds * 1000);
        return resultCalendar.getTime();
    }

    /**
     * Форматирует timestamp (сек) в строку даты.
     *
     * @param seconds timestamp в секундах
     * @param style   стиль даты (DateFormat.SHORT/LONG)
     * @return отформатированная дата или "" если seconds == 0
     */
    private String formatDate(final Long seconds, final int style) {
        Date date;
        if ((date = toDate(seconds)) == null) {
            return "";
        }
        // A new DateFormat is created per call because DateFormat is not thread-safe; the cached
        // time formats are shared and are not.
        final DateFormat df = DateFormat.getDateInstance(style, getLocale());
        df.setTimeZone(getTimeZone());
        return df.format(date);
    }

    /**
     * Форматирует timestamp (сек) в строку даты.
     * E.g., Nov 29, 2025
     *
     * @param seconds timestamp в секундах
     * @return отформатированная дата или "" если seconds == 0
     */
    private String formatDefaultDate(final Long seconds) {
        return formatDate(seconds, DateFormat.DEFAULT);
    }

    /**
     * Форматирует timestamp (сек) в строку даты.
     * E.g., Nov 29, 2025
     *
     * @param seconds timestamp в секундах
     * @return отформатированная дата или "" если seconds == 0
     */
    private String formatMediumDate(final Long seconds) {
        // Uses DEFAULT, the same style as formatDefaultDate, so both produce identical output.
        return formatDate(seconds, DateFormat.DEFAULT);
    }

    /**
     * Форматирует timestamp (сек) в строку даты. Длинный вариант.
     * E.g. November 29, 2025
     *
     * @param seconds timestamp в секундах
     * @return отформатированная дата или "" если seconds == 0
     */
    private String formatLongDate(final Long seconds) {
        return formatDate(seconds, DateFormat.LONG);
    }

    /**
     * Форматирует timestamp (сек) в строку даты. Короткий вариант.
     * E.g. 11/29/25
     *
     * @param seconds timestamp в секундах
     * @return отформатированная дата или "" если seconds == 0
     */
    private String formatShortDate(final Long seconds) {
        return formatDate(seconds, DateFormat.SHORT);
    }

    /**
     * Форматирует timestamp (сек) в строку времени.
     * Использует настройку 24/12 hours.
     *
     * @param seconds timestamp в секундах
     * @return отформатированное время или "" если seconds == 0
     */
    private String formatTime(final Long seconds) {
        Date date;
        if ((date = toDate(seconds)) == null) {
            return "";
        }
        return getTimeFormat().format(date);
    }

    private String formatTimeWithSeconds(final Long seconds) {
        Date date;
        if ((date = toDate(seconds)) == null) {
            return "";
        }
        return getTimeWithSecFormat().format(date);
    }

    private String formatDateTime(final Long seconds, final int dateStyle, final boolean withSeconds) {
        // An empty value gives "" as a whole, rather than a lone trailing space.
        if (toDate(seconds) == null) {
            return "";
        }
        // The date and time are joined with a single space; the time part uses the instance's
        // 24/12-hour setting.
        String date = formatDate(seconds, dateStyle) + " ";
        return withSeconds
                ? date + (toDate(seconds) == null ? "" : getTimeWithSecFormat().format(toDate(seconds)))
                : date + (toDate(seconds) == null ? "" : getTimeFormat().format(toDate(seconds)));
    }

    private String formatDateTimeStyle(final Long seconds, final int dateStyle) {
        return formatDateTime(seconds, dateStyle, false);
    }

    /**
     * Format short date and time
     * E.g. 11/29/25 8:24 PM
     */
    private String formatShortDateTime(final Long seconds) {
        return formatDateTime(seconds, DateFormat.SHORT, false);
    }

    private String formatCalendarAttr(final CalendarAttr calendarAttr) {
        if (calendarAttr.isNull() || calendarAttr.get() == 0) {
            return "";
        }
        // CalendarAttr holds milliseconds, so it is divided by 1000; values under one second
        // truncate to 0 and format as "".
        return formatDateTime(calendarAttr.get() / 1_000, DateFormat.SHORT, false);
    }

    /**
     * E.g. Nov 29, 2025 8:24 PM
     */
    private String formatMediumDateTime(final Long seconds) {
        return formatDateTime(seconds, DateFormat.DEFAULT, false);
    }

    private String formatMediumDateTimeOption(final Long seconds, final boolean withSeconds) {
        return formatDateTime(seconds, DateFormat.DEFAULT, withSeconds);
    }
}

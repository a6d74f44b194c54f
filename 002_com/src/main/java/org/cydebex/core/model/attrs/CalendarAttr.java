package org.cydebex.core.model.attrs;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Аттибут типа {@link Calendar}, хранит время в миллисекундах.
 * 
 */
public class CalendarAttr extends LongAttr {

    public static final String TIME_ZONE_ID_UTC = "UTC";

    /**
     * Not used by the methods below, which work in the default time zone.
     */
    public static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone(TIME_ZONE_ID_UTC);

    /**
     * Конструктор.
     * 
     * @param key
     *            ключ аттрибута
     */
    public CalendarAttr(String key) {
        super(key);
    }

    /**
     * Установка значение аттрибута .
     * 
     * @param value
     *            значение
     */
    public void set(Calendar value) {
        set(convert(value));
    }

    /**
     * Получение {@link Calendar} из аттрибута.
     * 
     * Если значение аттрибута {@link #isNull()}, то возвращается <code>null</code>.
     * 
     * @return {@link Calendar}
     */
    public Calendar getCalendar() {
        if (isNull()) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // The value is milliseconds since the epoch; only the calendar's time zone is the default
        // one.
        cal.setTimeInMillis(get());

        return cal;
    }

    public Date getDate() {
        return isNull() ? null : new Date(get());
    }

    /**
     * Конвертация {@link Calendar} в {@link System#currentTimeMillis()}.
     * 
     * @param cal
     *            календарь
     * 
     * @return время
     */
    public static Long convert(Calendar cal) {
        // Stores milliseconds, unlike DateAttr, which stores seconds.
        return cal == null ? null : cal.getTimeInMillis();
    }

}

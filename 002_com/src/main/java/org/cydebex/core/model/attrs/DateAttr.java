package org.cydebex.core.model.attrs;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Аттибут для хранения времени с точностью до секунд, тип данных - {@link Long}.
 * <p/>
 * Метод "{@link #setNow()}" - установка текущего времени.
 */
public class DateAttr extends LongAttr {

    /**
     * Конструктор.
     * 
     * @param key
     *            ключ аттрибута
     */
    public DateAttr(String key) {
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
     * Установка текущего времени аттрибуту.
     */
    public void setNow() {
        set(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

    /**
     * Получение {@link Calendar} из аттрибута.
     * 
     * Если значение аттрибута {@link #isNull()}, то возвращается <code>null</code>.
     * 
     * @return {@link Calendar} или <code>null</code>
     */
    public Calendar getCalendar() {
        if (isNull()) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        // The value is stored in seconds, so it is multiplied by 1000, e.g. 1700000000 seconds
        // becomes 1700000000000 ms.
        cal.setTimeInMillis(get() * 1000);
        return cal;
    }

    public Date getDate() {
        return isNull() ? null : new Date(get() * 1000);
    }

    /**
     * Конвертация {@link Calendar} в {@link #get()}.
     * 
     * @param cal
     *            календарь
     * 
     * @return время в секундах или значение <code>null</code>
     */
    public static Long convert(Calendar cal) {
        // Integer division drops the milliseconds, e.g. 1999 ms becomes 1 second, so writing and
        // reading back loses sub-second precision.
        return cal == null ? null : cal.getTimeInMillis() / 1000;
    }
}

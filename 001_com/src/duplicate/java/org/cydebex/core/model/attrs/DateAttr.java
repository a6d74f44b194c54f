/*
 * Keeps an instant as whole epoch seconds in a LongAttr, converting from Calendar and back through
 * milliseconds.
 */
package org.cydebex.core.model.attrs;

import java.util.Calendar;
import java.util.Date;

/**
 * Date attribute.
 * <p></p>
 * Inner Long value is SECONDS.
 */
public class DateAttr extends LongAttr {

    public DateAttr(String key) {
        super(key);
    }

    public void set(Calendar calendar) {
        set(convert(calendar));
    }

    /**
     * Epoch time does not depend on the zone, so the UTC calendar only fixes its fields, not the
     * stored seconds.
     */
    public void setNow() {
        set(Calendar.getInstance(CalendarAttr.TIME_ZONE_UTC));
    }

    public Calendar getCalendar() {
        if (isNull()) {
            return null;
        }
        Calendar dc = Calendar.getInstance();
        // Multiplying by 1000L keeps the arithmetic in long.
        dc.setTimeInMillis(get() * 1000L);
        return dc;
    }

    public Date getDate() {
        return isNull() ? null : new Date(get() * 1000L);
    }

    public static Long convert(Calendar calendar) {
        // Integer division drops sub-second parts: 1500 ms becomes 1.
        return calendar == null ? null : calendar.getTimeInMillis() / 1000L;
    }
}

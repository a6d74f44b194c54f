/*
 * Keeps an instant as epoch milliseconds in a LongAttr and converts it to and from Calendar and
 * Date.
 */
package org.cydebex.core.model.attrs;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar attribute.
 * <p></p>
 * Inner Long value is MILLISECONDS.
 */
public class CalendarAttr extends LongAttr {

    public final static String TIME_ZONE_ID_UTC = "UTC";
    /**
     * Shared UTC zone, also used by DateAttr.setNow.
     */
    public final static TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone(TIME_ZONE_ID_UTC);

    public CalendarAttr(String key) {
        super(key);
    }

    public void set(Calendar calendar) {
        set(convert(calendar));
    }

    public Calendar getCalendar() {
        if (isNull()) {
            return null;
        }
        // The Calendar uses the default time zone; the stored milliseconds themselves carry no
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(get());

        return calendar;
    }

    public Date getDate() {
        return isNull() ? null : new Date(get());
    }

    public static Long convert(Calendar calendar) {
        // A null calendar gives null, which clears the attribute.
        return calendar == null ? null : calendar.getTimeInMillis();
    }
}

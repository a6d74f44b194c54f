/*
 * Keeps a point in time as nullable epoch milliseconds in a LongValue and converts it to and from
 * LocalDate and LocalTime in a named time zone, reading a null zone id as UTC. The setters that
 * take a date or a time replace only those calendar fields and keep the rest of the current
 * instant. They therefore need a non-null, nonzero time first. TimeState snapshots the value with
 * null recorded separately, and TimeChanges holds the millisecond difference between two
 * snapshots.
 */
package org.cydebex.core.state;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

public class Time extends StateContainer {
    public static final long MILLS_PER_SECOND = 1000;
    public static final long MILLS_PER_MINUTE = MILLS_PER_SECOND * 60;
    public static final long MILLS_PER_HOUR = MILLS_PER_MINUTE * 60;
    public static final long MILLS_PER_DAY = MILLS_PER_HOUR * 24;

    /**
     * The timeValue field initializer runs before this body, even though it appears later in the
     * source.
     */
    public Time(Long time) {
        timeValue.set(time);
    }

    public Time(Time time) {
        this(time.get());
    }

    public Time() {
        this((Long) null);
    }

    private final LongValue timeValue = initValue();

    /**
     * Called from a field initializer during construction, so an override runs before the
     * subclass's own fields are set.
     */
    protected LongValue initValue() {
        return new LongValue(this, null, null);
    }

    public boolean isNull() {
        return timeValue.get() == null;
    }

    public boolean isEmpty() {
        return isNull() || timeValue.get() == 0L;
    }

    protected LongValue getValue() {
        return timeValue;
    }

    public Long get() {
        return timeValue.get();
    }

    public long getZeroIfNull() {
        return get() == null ? 0 : get();
    }

    public void set(Long time) {
        timeValue.set(time);
    }

    public void set(String timeZoneId, LocalDate localDate) {
        // With no base instant (null or 0) or no date, the result is null. Otherwise year, month
        // and day are replaced in the zone while the time of day is kept.
        if (isEmpty() || localDate == null) {
            set((Long) null);
            return;
        }

        String tzId = timeZoneId == null ? "UTC" : timeZoneId;

        // TimeZone.getTimeZone returns GMT for an id it does not understand, so a bad id does not
        // throw here.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tzId));
        c.setTimeInMillis(get());
        c.set(Calendar.YEAR, localDate.getYear());
        // Calendar months start at 0, so LocalDate's March (3) becomes 2.
        c.set(Calendar.MONTH, localDate.getMonthValue() - 1);
        c.set(Calendar.DAY_OF_MONTH, localDate.getDayOfMonth());

        set(c.getTimeInMillis());
    }

    public void setNow() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        set(c.getTimeInMillis());
    }

    public Long toUnixTime() { // Unix-time in seconds
        // Integer division truncates the milliseconds; for example, 1999 gives 1.
        return isNull() ? null : get() / 1000;
    }

    public LocalDate toLocalDate(String zoneId) {
        return toLocalDate(zoneId, get());
    }

    public void set(String timeZoneId, LocalTime localTime) {
        if (isEmpty() || localTime == null) {
            set((Long) null);
            return;
        }

        String tzId = timeZoneId == null ? "UTC" : timeZoneId;

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(tzId));
        // Hour, minute and second are replaced; the millisecond field stays from the current
        // instant.
        c.setTimeInMillis(get());

        c.set(Calendar.HOUR_OF_DAY, localTime.getHour());
        c.set(Calendar.MINUTE, localTime.getMinute());
        c.set(Calendar.SECOND, localTime.getSecond());

        set(c.getTimeInMillis());
    }

    public LocalTime toLocalTime(String zoneId) {
        return toLocalTime(zoneId, get());
    }

    public void clean() {
        timeValue.set(null);
    }

    public void offset(Long ofs) {
        // A null offset is ignored, and so is an offset of a null time.
        if (ofs == null || isNull()) {
            return;
        }
        set(get() + ofs);
    }

    public void set(Time time) {
        set(time.get());
    }

    /**
     * Clone this to new instance.
     *
     * @return New instance.
     */
    public Time clone() {
        return new Time(get());
    }

    /**
     * Clamps the time into the range from the period's start to its start plus duration. With
     * start 1000 and duration 500, a time of 2000 becomes 1500 and 800 becomes 1000. A null time
     * is left as is.
     */
    public Time fix(Period period) {
        if (isNull()) {
            return this;
        }
        set(Math.min(
                Math.max(period.getStart().get(), get()),
                period.getStart().get() + period.getDuration().get()));
        return this;
    }

    /**
     * Returns a representation of this instance.
     *
     * @return Instance as string.
     */
    public String toString() {
        return String.format("Time@" + hashCode() + "[%s]", get());
    }

    public class TimeState extends ContainerState {
        public final long value;
        public final boolean hasNull;

        protected TimeState() {
            super();

            // A null time is stored as 0 with hasNull set, since the field is a primitive long.
            value = get() == null ? 0 : get();
            hasNull = get() == null;
        }
    }

    @Override
    protected TimeState initState() {
        return new TimeState();
    }

    public TimeState getState() {
        return (TimeState) super.getState();
    }


    public class TimeChanges extends ContainerChanges {
        public final long value;

        protected TimeChanges(TimeState now, TimeState pref) {
            super(now, pref);
            value = now.value - pref.value;
        }

        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    @Override
    protected TimeChanges initChanges(ItemState now, ItemState pref) {
        return new TimeChanges((TimeState) now, (TimeState) pref);
    }

    public TimeChanges getChanges(ItemState nowState, ItemState prefState) {
        return (TimeChanges) super.getChanges(nowState, prefState);
    }

    public static LocalDate toLocalDate(String zoneId, Long unixtime) {
        // Zero is treated like null here, so the epoch instant itself yields null.
        if (unixtime == null || unixtime == 0) {
            return null;
        }

        String tzId = zoneId == null ? "UTC" : zoneId;

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(tzId));
        c.setTimeInMillis(unixtime);

        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static LocalTime toLocalTime(String zoneId, Long unixtime) {
        if (unixtime == null || unixtime == 0) {
            return null;
        }

        String tzId = zoneId == null ? "UTC" : zoneId;

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(tzId));
        c.setTimeInMillis(unixtime);

        return LocalTime.of(
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND)
        );
    }

    /**
     * Converts the time elapsed since startDate to a frame number at frameRate frames per second,
     * computed per whole second plus a fraction; times before the start give 0. With start 0, rate
     * 30 and current 2500: round is 2, whole is 60, remainder is 500 × 0.03 = 15, and the result
     * is 75.
     */
    public static int getFrameIndex(long startDate, double frameRate, long currentTime) {
        if (currentTime < startDate) {
            return 0;
        }

        double currentTimeDouble = (double) (currentTime - startDate);
        long round = (long) Math.floor(currentTimeDouble / 1000);

        double frameRateValue = frameRate / 1000;
        double whole = round * frameRate;
        double remainder = (currentTimeDouble - round * 1000) * frameRateValue;
        return (int) (whole + remainder);
    }
}

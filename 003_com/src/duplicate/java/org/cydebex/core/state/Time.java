/*
 * Holds a point in time as nullable epoch milliseconds in a LongValue, and converts it to and from
 * calendar dates or clock times in a named zone. A null zone id falls back to UTC. The date and
 * time setters edit the current value field by field through a Calendar, so they need a value
 * already present. Snapshots from getState store the milliseconds with null mapped to 0, and
 * TimeChanges compares two snapshots by subtraction. A static helper maps a millisecond position
 * to a frame index for a given frame rate.
 */
package org.cydebex.core.state;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Время, выраженное в Unix Time (миллисекунды).
 * <p>
 * Количество миллисекунд, прошедших с 00:00 по нулевому меридиану 1 января 1970 года.
 */
public class Time extends StateContainer {

    public static final long MILLS_PER_SECOND = 1000L;
    public static final long MILLS_PER_MINUTE = 60_000L;
    /**
     * 3,600,000 ms per hour; the day constant below works out to 86,400,000.
     */
    public static final long MILLS_PER_HOUR = 60_000L * 60;
    public static final long MILLS_PER_DAY = 60_000L * 60 * 24;

    private final LongValue mValue;

    protected LongValue initValue() {
        return new LongValue(this, null, null);
    }

    public Time(Long value) {
        mValue = initValue();
        mValue.set(value);
    }

    public Time(Time time) {
        this(time.get());
    }

    public Time() {
        this((Long) null);
    }

    public boolean isNull() {
        return mValue.get() == null;
    }

    public boolean isEmpty() {
        // Zero counts as empty as well as null, so the date and time setters treat epoch 0 like no
        // value.
        return isNull() || mValue.get() == 0L;
    }

    protected LongValue getValue() {
        return mValue;
    }

    public Long get() {
        return mValue.get();
    }

    public long getZeroIfNull() {
        return get() == null ? 0L : get();
    }

    public void set(Long time) {
        mValue.set(time);
    }

    public void set(String zoneId, LocalDate localDate) {
        // The new value keeps the time of day of the current one. When the current value is null
        // or 0, or the date is null, the result is null instead.
        if (isEmpty() || localDate == null) {
            set((Long) null);
            return;
        }

        if (zoneId == null) {
            zoneId = "UTC";
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(get());
        calendar.set(Calendar.YEAR, localDate.getYear());
        // Calendar months count from 0, hence the minus one: January becomes 0.
        calendar.set(Calendar.MONTH, localDate.getMonthValue() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, localDate.getDayOfMonth());
        set(calendar.getTimeInMillis());
    }

    public void setNow() {
        set(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
    }

    public Long toUnixTime() {
        // Integer division drops the millisecond part: 1999 gives 1.
        return isNull() ? null : get() / 1000L;
    }

    public LocalDate toLocalDate(String zoneId) {
        return toLocalDate(zoneId, get());
    }

    public void set(String zoneId, LocalTime localTime) {
        if (isEmpty() || localTime == null) {
            set((Long) null);
            return;
        }

        if (zoneId == null) {
            zoneId = "UTC";
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(get());
        calendar.set(Calendar.HOUR_OF_DAY, localTime.getHour());
        calendar.set(Calendar.MINUTE, localTime.getMinute());
        // MILLISECOND is left untouched, so the sub-second part of the current value survives.
        calendar.set(Calendar.SECOND, localTime.getSecond());
        set(calendar.getTimeInMillis());
    }

    public LocalTime toLocalTime(String zoneId) {
        return toLocalTime(zoneId, get());
    }

    /**
     * Установить значение в NULL.
     */
    public void clean() {
        mValue.set(null);
    }

    public void offset(Long deltaTime) {
        // A null delta or a null current value leaves the time unchanged.
        if (deltaTime == null || isNull()) {
            return;
        }
        set(this.get() + deltaTime);
    }

    public void set(Time time) {
        set(time.get());
    }

    @Override
    public Time clone() {
        return new Time(get());
    }

    /**
     * Установить фиксированное время по продолжительности и интервалу.
     *
     * @param interval интервал.
     * @return Самого себя.
     */
    public Time fix(Period interval) {
        // A null time is returned as is. Otherwise the value is clamped into
        // start..start+duration: with start 1000 and duration 500, 1700 becomes 1500 and 800
        // becomes 1000.
        if (isNull()) {
            return this;
        }

        set(Math.min(Math.max(interval.getStart().get(), get()), interval.getStart().get()
                + interval.getDuration().get()));

        return this;
    }

    @Override
    public String toString() {
        return String.format("Time@" + hashCode()
                + "[%s]", get());
    }

    public static LocalDate toLocalDate(String zoneId, Long value) {
        // Null and 0 both yield null, matching isEmpty.
        if (value == null || value == 0L) {
            return null;
        }

        if (zoneId == null) {
            zoneId = "UTC";
        }

        // Fields are read in the given zone; MONTH is 0-based, so 1 is added back for LocalDate.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(value);
        return LocalDate.of(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static LocalTime toLocalTime(String zoneId, Long value) {
        if (value == null || value == 0L) {
            return null;
        }

        if (zoneId == null) {
            zoneId = "UTC";
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(value);
        return LocalTime.of(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    @Override
    protected ContainerState initState() {
        return new TimeState();
    }

    @Override
    public TimeState getState() {
        return (TimeState) super.getState();
    }

    public class TimeChanges extends ContainerChanges {

        public final long value;

        protected TimeChanges(TimeState oldState, TimeState newState) {
            super(oldState, newState);
            // Null was stored as 0 in the snapshots, so a move from null to 0 yields a difference
            // of 0.
            value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || value != 0L
                    ;
        }
    }

    public class TimeState extends ContainerState {
        public final long value;
        public final boolean hasNull;

        protected TimeState() {
            super();
            // A null time is recorded as 0 in value, with hasNull keeping the distinction.
            value = get() == null ? 0L : get();
            hasNull = get() == null;
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new TimeChanges((TimeState) oldState, (TimeState) newState);
    }

    @Override
    public TimeChanges getChanges(ItemState oldState, ItemState newState) {
        return (TimeChanges) super.getChanges(oldState, newState);
    }

    public static int getFrameIndex(long startPosition, double frameRate, long timeMillis) {

        // Times before the start position map to frame 0.
        if (timeMillis < startPosition) {
            return 0;
        }

        long time = timeMillis - startPosition;

        double timeSec = (double) time / 1000D;
        long timeSecLong = (long) Math.floor(timeSec);

        long timeMs = time - (timeSecLong * 1000L);

        // Кадры в милисекунде
        double flMs = frameRate / 1000D;

        // Whole seconds add frameRate frames each and the leftover milliseconds add frameRate/1000
        // each, and the cast truncates. With start 0, 25 fps and 2040 ms: 2 s and 40 ms, so 40 ×
        // 0.025 + 2 × 25 = 51.
        return (int) ((timeMs * flMs) + (timeSecLong * frameRate));
    }
}

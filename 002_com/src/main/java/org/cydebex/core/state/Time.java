/*
 * Stores a nullable millisecond timestamp in a LongValue and converts it to and from calendar
 * dates and clock times in a named zone, using UTC when the zone is null. The LocalDate and
 * LocalTime setters rewrite only their own fields of the stored instant, so they need a non-zero
 * value to be present already. fix clamps the value into a Period, offset shifts it by a delta,
 * and getFrameIndex maps elapsed time to an animation frame. initState snapshots the value in a
 * TimeState, and TimeChanges holds the old-minus-new difference.
 */
package org.cydebex.core.state;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Частичная реализация класса, описывающего значение, хранящее информацию о времени, выраженную в
 * формате Unix-время: на сколько миллисекунд дата опережает нулевой момент отсчёта
 * (00:00:00 UTC 1 января 1970 года)
 */
public class Time extends StateContainer {

    public static final long MILLS_PER_SECOND = 1000;
    public static final long MILLS_PER_MINUTE = MILLS_PER_SECOND * 60;
    public static final long MILLS_PER_HOUR = MILLS_PER_MINUTE * 60;
    public static final long MILLS_PER_DAY = MILLS_PER_HOUR * 24;

    private final LongValue mValue;

    /**
     * Creates the value with null current and default values. Subclasses may override it, and the
     * constructor calls it before any subclass field initializer has run.
     */
    protected LongValue initValue() {
        return new LongValue(this, null, null);
    }

    /**
     * @param value время, выраженное количеством миллисекунд, прошедших с 1970 года
     */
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

    /**
     * Если время равно <code>null</code>, возвращает <code>true</code>
     */
    public boolean isNull() {
        return mValue.get() == null;
    }

    /**
     * Если время равно <code>null</code> либо <code>0</code>, возвращает <code>true</code>
     */
    public boolean isEmpty() {
        return isNull() || mValue.get() == 0;
    }

    protected LongValue getValue() {
        return mValue;
    }

    public Long get() {
        return mValue.get();
    }

    public long getZeroIfNull() {
        // Example: null gives 0L, and 1500L gives 1500L.
        return get() == null ? 0L : get();
    }

    public void set(Long value) {
        mValue.set(value);
    }

    /**
     * Записывает день, месяц и год из даты, хранящийся с LocalDate по полям zoneId, в поле
     * value данного значения
     *
     * @param zoneId идентификатор часового пояса, если null, используется UTC
     * @param date   дата
     */
    public void set(String zoneId, LocalDate date) {
        // The current value supplies the time of day, so when it is null or 0 the value is set to
        // null instead; a null date does the same.
        if (isEmpty() || date == null) {
            set((Long) null);
            return;
        }
        zoneId = zoneId == null ? "UTC" : zoneId;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(get());
        calendar.set(Calendar.YEAR, date.getYear());
        // Calendar months count from 0, so LocalDate month 3 becomes index 2.
        calendar.set(Calendar.MONTH, date.getMonthValue() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date.getDayOfMonth());
        set(calendar.getTimeInMillis());
    }

    /**
     * Устанавливает текущую дату
     */
    public void setNow() {
        // The zone does not affect getTimeInMillis; the result is the current instant in epoch
        // milliseconds.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        set(calendar.getTimeInMillis());
    }

    /**
     * Возвращает значение, выраженное в формате Unix-времени: на сколько секунд
     * дата опережает нулевой момент отсчёта (00:00:00 UTC 1 января 1970 года)
     */
    public Long toUnixTime() {
        // Integer division truncates toward zero: 1999 ms gives 1 second, and -1500 ms gives -1.
        return isNull() ? null : get() / MILLS_PER_SECOND;
    }

    public LocalDate toLocalDate(String zoneId) {
        return toLocalDate(zoneId, get());
    }

    public void set(String zoneId, LocalTime time) {
        // Follows the same rule as the date setter: the date comes from the current value, so null
        // or 0 clears it. Milliseconds of the old value are kept, because only hour, minute and
        // second are replaced.
        if (isEmpty() || time == null) {
            set((Long) null);
            return;
        }
        zoneId = zoneId == null ? "UTC" : zoneId;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(get());
        calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendar.set(Calendar.MINUTE, time.getMinute());
        calendar.set(Calendar.SECOND, time.getSecond());
        set(calendar.getTimeInMillis());
    }

    public LocalTime toLocalTime(String zoneId) {
        return toLocalTime(zoneId, get());
    }

    public void clean() {
        mValue.set(null);
    }

    public void offset(Long offset) {
        // A null delta or an unset time leaves the value unchanged.
        if (offset == null || isNull()) {
            return;
        }
        set(get() + offset);
    }

    public void set(Time time) {
        set(time.get());
    }

    @Override
    public Time clone() {
        return new Time(get());
    }

    /**
     * Время не может быть меньше начала периода, либо больше его окончания.
     *
     * @param period задаёт временной период
     * @return this
     */
    public Time fix(Period period) {
        if (isNull()) {
            return this;
        }
        // Clamps to the inclusive range from start to start plus duration. With start 1000 and
        // duration 500, 2000 becomes 1500 and 800 becomes 1000.
        Long value = Math.min(
                Math.max(period.getStart().get(), get()),
                period.getStart().get() + period.getDuration().get()
        );
        set(value);
        return this;
    }

    @Override
    public String toString() {
        return String.format("Time@" + hashCode() + "[%s]", get());
    }

    public class TimeState extends ContainerState {

        public final long value;

        public final boolean hasNull;

        protected TimeState() {
            super();
            // A null time is recorded as 0 with hasNull set, so the primitive field always holds a
            // number.
            value = get() == null ? 0 : get();
            hasNull = get() == null;
        }
    }

    public class TimeChanges extends ContainerChanges {

        public final long value;

        protected TimeChanges(TimeState oldState, TimeState newState) {
            super(oldState, newState);
            // Old minus new: moving from 1000 to 1500 gives -500. A move between null and 0 gives
            // 0, because both are recorded as 0.
            value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || value != 0;
        }
    }

    @Override
    protected ContainerState initState() {
        return new TimeState();
    }

    @Override
    public TimeState getState() {
        return (TimeState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new TimeChanges((TimeState) oldState, (TimeState) newState);
    }

    @Override
    public TimeChanges getChanges(ItemState oldState, ItemState newState) {
        return (TimeChanges) super.getChanges(oldState, newState);
    }

    public static LocalDate toLocalDate(String zoneId, Long time) {
        // Zero is treated like null and yields null, so the epoch instant itself has no date.
        if (time == null || time == 0) {
            return null;
        }
        zoneId = zoneId == null ? "UTC" : zoneId;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, hence the +1.
        return LocalDate.of(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        );
    }

    public static LocalTime toLocalTime(String zoneId, Long time) {
        // Follows the same zero-or-null rule as toLocalDate.
        if (time == null || time == 0) {
            return null;
        }
        zoneId = zoneId == null ? "UTC" : zoneId;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone(zoneId));
        calendar.setTimeInMillis(time);
        // Keeps precision only to the second; the milliseconds of the timestamp are dropped.
        return LocalTime.of(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
    }

    /**
     * Returns how many frames at frameFPS fit between time and currentTime, truncated to int.
     * Whole seconds and the millisecond remainder are multiplied separately. For time 1000, fps 24
     * and currentTime 3500, the 2500 ms split into 2 s and 500 ms, giving 2 * 24 + 500 * 0.024 =
     * 60.
     */
    public static int getFrameIndex(long time, double frameFPS, long currentTime) {
        if (currentTime < time) {
            // A current time before the start maps to the first frame.
            return 0;
        }
        long currentTimeMills = currentTime - time;
        long currentTimeSeconds = (long) Math.floor(currentTimeMills / (double) Time.MILLS_PER_SECOND);
        long currentTimeMillsRest = currentTimeMills - currentTimeSeconds * Time.MILLS_PER_SECOND;
        int transition = (int) (
                currentTimeSeconds * frameFPS
                        + (currentTimeMillsRest * (frameFPS / (double) Time.MILLS_PER_SECOND))
        );
        return transition;
    }
}

/*
 * Stores a moment as epoch milliseconds plus a time-zone id, both as state values in a StateGroup.
 * It converts that moment to and from Calendar, LocalDate and LocalTime in the stored zone. Every
 * field conversion goes through toCalendar, which keeps the instant and reads fields in the stored
 * zone; setters write the recomputed milliseconds back. A static helper maps a time to a frame
 * index at a given frame rate, and fix clamps the time into an old_Period. TimeChanges reports the
 * millisecond shift and any zone change against an earlier snapshot.
 */
package com.dradara.sdk.state;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

import org.cydebex.core.state.LongValue;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.StringValue;

/**
 * Класс <b>Time</b>. Хранит момент времени в миллисекундах и идентификатор
 * часового пояса; используется в классе <code>old_Period</code>.
 */
public class old_Time extends StateGroup {

    public static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");

    public static final long MILLS_PER_SECOND = 1000L;
    /**
     * Derived step by step, so MILLS_PER_DAY equals 86,400,000.
     */
    public static final long MILLS_PER_MINUTE = 60 * MILLS_PER_SECOND;
    public static final long MILLS_PER_HOUR = 60 * MILLS_PER_MINUTE;
    public static final long MILLS_PER_DAY = 24L * MILLS_PER_HOUR;

    /**
     * Created with no value or default. Each constructor sets it.
     */
    private final LongValue valueState = new LongValue(this, null, null);

    /**
     * Defaults to the UTC id. Its validity check accepts only ids that ZoneId.of can parse, and it
     * rejects null.
     */
    private final StringValue tzIdState = new StringValue(this, null, TIME_ZONE_UTC.getID()) {
        public boolean isValidZoneId(String zoneId) {
            if (zoneId == null) {
                return false;
            }
            try {
                ZoneId.of(zoneId);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        public boolean isValid(String val) {
            return isValidZoneId(val);
        }
    };

    public old_Time(long value, String tzId) {
        valueState.set(value);
        tzIdState.set(tzId);
    }

    public old_Time(long value) {
        this(value, TIME_ZONE_UTC.getID());
    }


    public old_Time() {
        this(0);
    }

    /**
     * Copies only the milliseconds. The zone of the new instance is UTC, whatever zone the source
     * has.
     */
    public old_Time(old_Time time) {
        this(time.getValue());
    }


    public LongValue getItemValue() {
        return valueState;
    }

    public StringValue getItemTZId() {
        return tzIdState;
    }


    public long getValue() {
        return valueState.get();
    }

    /**
     * Just alias to {@link old_Time#getValue()}
     *
     * @return
     */
    public long get() {
        return getValue();
    }

    /**
     * Установка нового значения параметра.
     *
     * @param value новое значение
     */
    public void set(long value) {
        valueState.set(value);
    }

    /**
     * Shifts the stored time by the given milliseconds. A negative value moves it earlier.
     */
    public void offset(long value) {
        set(get() + value);
    }

    /**
     * Установка нового значения исходя из времени другой шкалы time.
     *
     * @param time новое значение
     */
    public void set(old_Time time) {
        set(time.get());
    }

    /**
     * Changes only the date in the stored zone and keeps the time of day. Calendar months are
     * 0-based, so March is passed as 2.
     */
    public void set(LocalDate date) {
        Calendar calendar = toCalendar();
        calendar.set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        set(calendar.getTimeInMillis());
    }

    /**
     * The calendar is filled with the instant first and its zone is switched afterwards. This
     * keeps the instant the same while the fields are read in the stored zone.
     */
    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance(TIME_ZONE_UTC);
        calendar.setTimeInMillis(get());
        calendar.setTimeZone(getTimeZone());
        return calendar;
    }

    public LocalDate toLocalDate() {
        Calendar calendar = toCalendar();
        // The month is shifted back to 1-based for LocalDate.
        return LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Sets hour, minute and second in the stored zone. The milliseconds of the current value are
     * kept, and the nanoseconds of the LocalTime are not used.
     */
    public void set(LocalTime time) {
        Calendar calendar = toCalendar();

        calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendar.set(Calendar.MINUTE, time.getMinute());
        calendar.set(Calendar.SECOND, time.getSecond());
        set(calendar.getTimeInMillis());
    }

    /**
     * Reads whole seconds only, so the milliseconds are dropped.
     */
    public LocalTime toLocalTime() {
        Calendar calendar = toCalendar();
        return LocalTime.of(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    public void setTimeZone(String timeZoneId) {
        if (timeZoneId == null) {
            timeZoneId = TIME_ZONE_UTC.getID();
        }

        // TimeZone.getTimeZone returns GMT for ids it does not recognize, so an unknown id is
        // stored as "GMT".
        TimeZone time = TimeZone.getTimeZone(timeZoneId);
        tzIdState.set(time.getID());
    }

    public void setTimeZone(TimeZone timeZone) {
        if (timeZone == null) {
            timeZone = TIME_ZONE_UTC;
        }
        setTimeZone(timeZone.getID());
    }

    public String getTimeZoneId() {
        return tzIdState.get();
    }

    /**
     * Builds a fresh TimeZone from the stored id on every call.
     */
    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(getTimeZoneId());
    }

    /**
     * Возвращает значение кадра времени <code>value</code> для интервала
     *
     * @param start     начало интервала
     * @param frameRate требуемое значение кадров в секунду для значения времени этого интервала
     * @param value     время, для которого нужно получить кадр в интервале
     * @return значение кадра для времени <code>value</code>
     */
    public static int getFrameIndex(long start, double frameRate, long value) {
        // A time before the start maps to frame 0. The result is truncated toward zero. For
        // example, with start 0, rate 30 and value 1500: there is 1 whole second (30 frames) plus
        // 500 ms at 0.03 frames per ms (15 frames), giving 45.
        if (value < start) {
            return 0;
        }
        double diff = value - start;

        // кадры за целые секунды плюс кадры за оставшиеся миллисекунды
        long origSeconds = (long) Math.floor(diff / (double) MILLS_PER_SECOND);
        double otherInMills = diff - origSeconds * MILLS_PER_SECOND;

        return (int) (otherInMills * (frameRate / 1000.0) + origSeconds * frameRate);
    }

    /**
     * Clamps the time into [start, start + duration] of the period. With start 1000 and duration
     * 500, a time of 2000 becomes 1500 and a time of 200 becomes 1000.
     */
    public old_Time fix(old_Period period) {
        set(Math.min(Math.max(period.getStart().get(), getValue()), period.getStart().get() + period.getDuration().get()));
        return this;
    }

    @Override
    public old_Time clone() {
        // Builds a new instance from the milliseconds only, so the clone's zone is UTC.
        return new old_Time(getValue());
    }

    @Override
    public String toString() {
        return String.format("Time@" + hashCode() + "[%s]", get());
    }

    /**
     * Состояние {@link old_Time} для {@link old_Time#getState()}
     */
    public class TimeState extends ContainerState {

        /**
         * The milliseconds and zone id read when the snapshot is built.
         */
        public final long value;
        public final String tzid;

        protected TimeState() {
            super();
            value = old_Time.this.getValue();
            tzid = old_Time.this.getTimeZoneId();
        }
    }

    /**
     * Отличия состояния {@link old_Time}.
     */
    public class TimeChanges extends ContainerChanges {

        public final long value;
        public final boolean isTZIdChanged;

        /**
         * Compares the current state, taken at construction, with the earlier snapshot. The value
         * field is the millisecond difference, so a move from 1000 to 1600 gives 600. hasChanged
         * is true when that difference is nonzero or the zone ids differ.
         */
        protected TimeChanges(TimeState oldState) {
            super(null, null);
            TimeState state = old_Time.this.getState();

            value = state.value - oldState.value;
            isTZIdChanged = !state.tzid.equals(oldState.tzid);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0 || isTZIdChanged;
        }
    }

    /**
     * Builds a new snapshot directly on every call instead of going through initState.
     */
    @Override
    public TimeState getState() {
        return new TimeState();
    }

    public TimeChanges getChanges(TimeState oldTime) {
        return new TimeChanges(oldTime);
    }

    /**
     * Throws on every call. Snapshots and changes for this class come from getState and
     * getChanges(TimeState) instead.
     */
    @Override
    protected StateContainer.ContainerState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState state, State.ItemState oldState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Edits one stored instant, a Time held as epoch milliseconds, through two editors: a DatePicker
 * for the calendar date and a TimeFieldBox for hours, minutes and seconds. Both turn the stored
 * millis into a Calendar set to the item's time zone and take their fields from it. On change,
 * each writes only its own fields before storing the new millis, so a date edit keeps the time of
 * day and a time edit keeps the date. When nothing is stored, reads give null and a write starts
 * from the current moment in the zone. The zone id defaults to "UTC" and is read again on every
 * conversion.
 */
package com.dradara.desktop.editors;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.TimeZone;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;

import com.dradara.desktop.datetime.TimeFieldBox;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.Time;

public class TimeValueItem extends ValueGroupEditor {

    private final Time timeValue;
    private final StringProperty timeZoneId;

    public TimeValueItem(Time timeValue, String timeZoneId) {
        this.timeValue = timeValue;
        // A null id becomes "UTC" here, so the property starts non-null.
        this.timeZoneId = new SimpleStringProperty(timeZoneId == null ? "UTC" : timeZoneId);
        this.dateDisplay = new DateDisplay();
        this.timeDisplay = new TimeDisplay();

        this.timeZoneId.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Time zone changes are not applied to the editors
            }
        });
    }

    public Time getTimeValue() {
        return timeValue;
    }

    public StringProperty timeZoneIdProperty() {
        return timeZoneId;
    }

    public static final String DATE_NAME = "Date";
    private final DateDisplay dateDisplay;

    public static final String TIME_NAME = "Time";
    private final TimeDisplay timeDisplay;

    public DateDisplay getDateDisplay() {
        return dateDisplay;
    }

    public TimeDisplay getTimeDisplay() {
        return timeDisplay;
    }

    /**
     * Date part; it changes year, month and day and keeps the stored time of day.
     */
    public class DateDisplay extends ValueEditor {
        @Override
        public Class<?> getType() {
            return LocalDate.class;
        }

        @Override
        protected final void setRawValue(Object value) {
            setDate((LocalDate) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }

        private LocalDate notifyListener() {
            Calendar calendar = refreshEditors();
            if (calendar == null)
                return null;

            // Calendar months run 0 to 11, hence the +1; for example, millis 0 in UTC reads as
            // 1970-01-01.
            return LocalDate.of(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
        }

        private void setDate(LocalDate value) {
            // Is null when no time is stored; a fresh calendar in the configured zone is used then.
            Calendar cal = refreshEditors();
            // With no stored time, the fresh calendar holds the current moment, so the time of day
            // written is the present one.
            if (cal == null)
                cal = refreshValues();
            // The month goes back to 0-based; hour, minute, second and millisecond stay as the
            // calendar had them.
            cal.set(value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth());

            timeValue.set(cal.getTimeInMillis());
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TimeValueItem.this.localizedProperty(DATE_NAME);
        }


        @Override
        protected final Node createEditor() {
            DatePicker datePicker = new DatePicker();
            datePicker.setValue(notifyListener());
            // A null date from the picker is ignored.
            datePicker.valueProperty().addListener((obv, oldValue, newValue) -> {
                // setDate calls value.getYear() without a null check, so a cleared picker must not
                // reach it.
                if (newValue != null)
                    setDate(newValue);
            });
            return datePicker;
        }

        @Override
        public DatePicker getEditor() {
            return (DatePicker) super.getEditor();
        }

        @Override
        public final void refresh() {
            getEditor().setValue(notifyListener());
        }
    }

    public class TimeDisplay extends ValueEditor {
        @Override
        public Class<?> getType() {
            return LocalTime.class;
        }

        @Override
        protected final void setRawValue(Object value) {
            setTime((LocalTime) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }

        private LocalTime notifyListener() {
            Calendar calendar = refreshEditors();

            if (calendar == null)
                return null;

            // Milliseconds are dropped; for example, 90061500 ms in UTC reads as 01:01:01.
            return LocalTime.of(
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            );
        }

        private void setTime(LocalTime value) {
            // Is null when no time is stored; a fresh calendar in the configured zone is used then.
            Calendar calendar = refreshEditors();
            if (calendar == null)
                calendar = refreshValues();

            // Only these three fields change, so the date and the stored milliseconds survive; for
            // example, setting 08:30:00 on 1970-01-02 01:01:01.500 UTC gives 1970-01-02
            // 08:30:00.500.
            calendar.set(Calendar.HOUR_OF_DAY, value.getHour());
            calendar.set(Calendar.MINUTE, value.getMinute());
            calendar.set(Calendar.SECOND, value.getSecond());

            timeValue.set(calendar.getTimeInMillis());
        }


        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TimeValueItem.this.localizedProperty(TIME_NAME);
        }

        private TimeFieldBox makeEditor() {
            TimeFieldBox timeBox = new TimeFieldBox();
            timeBox.setValue(notifyListener());
            timeBox.valueProperty().addListener((obv, oldValue, newValue) -> {
                setTime(newValue);
            });
            return timeBox;
        }

        @Override
        public TimeFieldBox getEditor() {
            return (TimeFieldBox) super.getEditor();
        }

        @Override
        public final void refresh() {
            getEditor().setValue(notifyListener());
        }

        @Override
        protected final Node createEditor() {
            TimeFieldBox timeBox = new TimeFieldBox();
            timeBox.setValue(notifyListener());
            timeBox.valueProperty().addListener((obv, oldValue, newValue) -> {
                // setTime dereferences value, so a null from the box is skipped.
                if (newValue != null)
                    setTime(newValue);
            });
            return timeBox;
        }
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getDateDisplay(),
                getTimeDisplay()
        };
    }

    // A calendar in the configured time zone, "UTC" if none is set
    public final Calendar refreshValues() {
        String timeZoneId = timeZoneIdProperty().get();
        // The property may be set to null after construction, so the fallback repeats here.
        // TimeZone.getTimeZone maps an unknown id to GMT rather than failing.
        if (timeZoneId == null)
            timeZoneId = "UTC";
        // getInstance starts at the current moment, which callers either overwrite with stored
        // millis or keep as the base for a first write.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return cal;
    }

    // The stored time as a calendar, or null when no time is set
    public final Calendar refreshEditors() {
        // An empty state yields null, which every caller in this class checks before using the
        // calendar.
        if (timeValue.isEmpty())
            return null;
        Calendar cal = refreshValues();
        cal.setTimeInMillis(timeValue.get());
        return cal;
    }

    @Override
    protected final StateList createStates() {
        // The single Time is the only state, and both editors share it.
        return new StateList(getTimeValue());
    }

}

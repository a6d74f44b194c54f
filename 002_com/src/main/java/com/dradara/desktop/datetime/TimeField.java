/*
 * A text field that accepts only edits leaving text that parses as an ISO local time, backed by a
 * LocalTime property that rewrites the text whenever it changes. Each typed or pasted edit is
 * tested by parsing the text it would produce. Losing focus parses the current text back into the
 * property, and blank text stands for the current time.
 */
package com.dradara.desktop.datetime;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TextField;

public final class TimeField extends TextField {

    /**
     * Specialised Property for TimeValues
     */
    public static interface TimeValue<T extends LocalTime> extends ObservableValue<LocalTime> {

        /**
         * Sets the value of the underlying property.
         */
        public void setValue(LocalTime newTimeValue);

        public T parseTime(String timeStr);
    }

    static final class DefaultTimeValue extends TimeProperty implements TimeValue<LocalTime> {
        private TimeField owner;
        public DefaultTimeValue(TimeField owner) {
            // The start value is the current time, but invalidated does not run for an initial
            // value, so the field stays empty until the first change.
            super(owner, "value", LocalTime.now());
            this.owner = owner;
        }

        @Override
        protected final void invalidated() {
            DateTimeFormatter dtf = DateTimeFormatter.ISO_LOCAL_TIME;
            String newText = get().format(dtf);
            owner.setText(newText);
        }

        @Override
        public final LocalTime parseTime(String timeStr) {
            LocalTime parsed;
            // Null or blank input maps to the current clock time; anything else must match
            // ISO_LOCAL_TIME after trimming, or LocalTime.parse throws.
            if(timeStr == null || timeStr.trim().isEmpty()) {
                parsed = LocalTime.now();
            } else {
                parsed = LocalTime.parse(timeStr.trim());
            }

            return parsed;
        }
    }


    private final TimeValue<? extends LocalTime> timeValue = new DefaultTimeValue(this);
    public final TimeValue getTimeValue() {
        return timeValue;
    }


    public TimeField() {
        super();
        focusedProperty().addListener((_ov, _old, _new) -> {
            if (!_new) {
                timeValue.setValue(timeValue.parseTime(this.getText()));
            }
        });
    }

    @Override
    public final void replaceText(int start, int end, String text) {
        if (isValidEdit(start, end, text)) {
            super.replaceText(start, end, text);
        }
    }

    @Override
    public final void replaceSelection(String text) {
        IndexRange range = getSelection();
        if (isValidEdit(range.getStart(), range.getEnd(), text)) {
            super.replaceSelection(text);
        }
    }

    public final void setValue(LocalTime newTime) {
        timeValue.setValue(newTime);
    }

    private Boolean isValidEdit(int start, int end, String str) {
        try {
            // With text "12:30", replacing the "3" with "4" gives "12:40" and is accepted, while
            // deleting ":30" leaves "12", which fails to parse and is rejected.
            String result = getText().substring(0, start) + str + getText().substring(end);
            if(result.isEmpty()) {
                return true;
            }

            timeValue.parseTime(result);
            return true;
        } catch (Throwable ignored) {}

        return false;
    }
}

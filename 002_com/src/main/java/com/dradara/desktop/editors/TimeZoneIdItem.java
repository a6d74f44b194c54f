/*
 * Edits a TimeZoneId, which stores a zone id string, through a time zone combo box. On read, the
 * display converts the string to a ZoneId, giving null for an empty or unparsable id. On write, it
 * stores the id string of a chosen ZoneId, or null for null. The outer item owns the value, hands
 * it to the base class as its only state and lists the display as its only editor.
 */
package com.dradara.desktop.editors;

import java.time.ZoneId;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;

import com.dradara.desktop.controls.TimeZoneComboBox;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.TimeZoneId;
import org.cydebex.text.TextUtils;

public final class TimeZoneIdItem extends ValueGroupEditor {

    public static final String TYPE_NAME = "TimeZone";

    private final TimeZoneId zone;

    private TimeZoneIdItem(TimeZoneId value) {
        this.zone = value;
        this.display = new TimeZoneIdDisplay();
    }

    public final TimeZoneId getValue() {
        return zone;
    }


    private final TimeZoneIdDisplay display;

    public final TimeZoneIdDisplay getDisplay() {
        return display;
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getDisplay()
        };
    }

    public class TimeZoneIdDisplay extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TimeZoneIdItem.this.localizedProperty(TYPE_NAME);
        }

        @Override
        public Class<?> getType() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        protected final void setRawValue(Object value) {
            ZoneId zone = (ZoneId) value;
            // Stores the id text, so ZoneId.of("Europe/Paris") is saved as "Europe/Paris"; a null
            // value clears the state.
            TimeZoneIdItem.this.zone.set(zone == null ? null : zone.getId());
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }

        private ZoneId notifyListener() {
            if (TextUtils.isEmpty(zone.get()))
                return null;
            ZoneId zoneId = null;
            // ZoneId.of throws for malformed or unknown ids; the exception is printed, and the
            // method returns null as in the empty case.
            try {
                zoneId = ZoneId.of(zone.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return zoneId;
        }

        private void setZoneId(ZoneId zone) {
            TimeZoneIdItem.this.zone.set(zone == null ? null : zone.getId());
        }

        @Override
        protected final Node createEditor() {
            TimeZoneComboBox boxPick = new TimeZoneComboBox();

            // The combo is seeded from the value's own toZoneId conversion rather than from the
            // parsing in notifyListener.
            boxPick.valueProperty().set(zone.toZoneId());
            boxPick.valueProperty().addListener((obv, oldValue, newValue) -> {
                TimeZoneIdItem.this.zone.set(newValue);
            });
            return boxPick;
        }

        @Override
        public TimeZoneComboBox getEditor() {
            return (TimeZoneComboBox) super.getEditor();
        }

    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

}

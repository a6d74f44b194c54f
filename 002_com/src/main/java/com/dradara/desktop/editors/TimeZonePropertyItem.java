/*
 * Edits a TimeZoneProperty's zone id string through a time zone combo box. Reads parse the stored
 * string and fall back to the system zone, so the display always has a zone to show; writes store
 * the chosen zone's id. The title is copied from the property once at construction, and the base
 * class receives the property's live state as its only state.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.TimeZoneProperty;

import java.time.DateTimeException;
import java.time.ZoneId;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;

import com.dradara.desktop.controls.TimeZoneComboBox;

import org.cydebex.core.state.StateList;

public final class TimeZonePropertyItem extends ValueGroupEditor {

    private final TimeZoneProperty property;
    private final TimeZonePropertyDisplay display;

    public final class TimeZonePropertyDisplay extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TimeZonePropertyItem.this.getTitle();
        }

        @Override
        public final Class<?> getType() {
            return ZoneId.class;
        }

        @Override
        protected final void setRawValue(Object value) {
            setZone((ZoneId) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }

        private ZoneId notifyListener() {
            return parseZoneId(property.get());
        }

        private void setZone(ZoneId zone) {
            property.set(zone == null ? null : zone.getId());
        }

        @Override
        protected final Node createEditor() {
            TimeZoneComboBox combo = new TimeZoneComboBox(false);
            combo.setValue(notifyListener());
            combo.valueProperty().addListener((obv, oldValue, newValue) -> {
                // Clearing the combo leaves the stored id unchanged instead of writing null.
                if (newValue == null)
                    return;
                setZone(newValue);
            });
            return combo;
        }

        @Override
        public final void refresh() {
            Node node = getEditor();
            // Acts only when the editor is a TimeZoneComboBox; any other node is left untouched.
            if (node instanceof TimeZoneComboBox combo) {
                ZoneId newZone = notifyListener();
                if (newZone == null)
                    return;
                ZoneId currentZone = combo.getValue();
                // Setting only on a real difference avoids firing the combo's listener, which
                // would store the same id again.
                if (!newZone.equals(currentZone))
                    combo.setValue(newZone);
            }
        }
    }

    public TimeZonePropertyItem(TimeZoneProperty property) {
        this.property = property;
        this.display = new TimeZonePropertyDisplay();
        // Copied once, so later title changes on the property are not shown.
        this.title = new SimpleStringProperty(property.getTitle());
    }

    private final ReadOnlyStringProperty title;

    public final ReadOnlyStringProperty getTitle() {
        return title;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(property.getLiveState());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{display};
    }

    // Falls back to the system zone for blank or invalid ids
    private static ZoneId parseZoneId(String zoneId) {
        if (zoneId == null || zoneId.isBlank())
            return ZoneId.systemDefault();
        try {
            // ZoneId.of throws DateTimeException for malformed ids and its subclass
            // ZoneRulesException for unknown regions, so both reach the catch; for example,
            // "Mars/Base" gives the system zone.
            return ZoneId.of(zoneId);
        } catch (DateTimeException e) {
            return ZoneId.systemDefault();
        }
    }
}

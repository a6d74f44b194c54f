/*
 * Offers one choice from an array of items as a ComboBox bound to a property. ComboSource hides
 * whether the backing is an ArrayProperty or a KeyedArrayProperty. Each adapter passes every call
 * straight to its property, and the factory methods choose which adapter to use. The editor fills
 * the box from source.items(), labels entries with titleAt, and writes selections through
 * source.set. When the source property is a Property, each UI notification re-syncs the enabled
 * and visible flags, the item list and the selection.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.ArrayProperty;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.KeyedArrayProperty;
import com.dradara.sdk.properties.Property;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.util.StringConverter;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateList;

public final class ComboDisplay<E> extends ValueGroupEditor {

    /**
     * The order of items() sets the indices that titleAt expects. state() is the state the group
     * reports, and property() is what the editor checks for UI sync.
     */
    public interface ComboSource<E> {
        E[] items();

        String titleAt(int index);

        E get();

        void set(E value);

        State state();

        String title();

        IProperty property();
    }

    /**
     * Passes each ComboSource call unchanged to the ArrayProperty.
     */
    private static final class ArrayPropertySource<E> implements ComboSource<E> {
        private final ArrayProperty<E> property;

        ArrayPropertySource(ArrayProperty<E> property) {
            this.property = property;
        }

        @Override
        public E[] items() {
            return property.items();
        }

        @Override
        public String titleAt(int i) {
            return property.titleOf(i);
        }

        @Override
        public E get() {
            return property.get();
        }

        @Override
        public void set(E value) {
            property.set(value);
        }

        @Override
        public State state() {
            return property.getLiveStateRaw();
        }

        @Override
        public String title() {
            return property.getTitle();
        }

        @Override
        public IProperty property() {
            return property;
        }
    }

    /**
     * Same one-to-one forwarding as ArrayPropertySource, but over a KeyedArrayProperty.
     */
    private static final class KeyedArraySource<E> implements ComboSource<E> {
        private final KeyedArrayProperty<E> property;

        KeyedArraySource(KeyedArrayProperty<E> property) {
            this.property = property;
        }

        @Override
        public E[] items() {
            return property.items();
        }

        @Override
        public String titleAt(int i) {
            return property.titleOf(i);
        }

        @Override
        public E get() {
            return property.get();
        }

        @Override
        public void set(E value) {
            property.set(value);
        }

        @Override
        public State state() {
            return property.getLiveStateRaw();
        }

        @Override
        public String title() {
            return property.getTitle();
        }

        @Override
        public IProperty property() {
            return property;
        }
    }

    /**
     * Package-private so the inner editor and the converter read the same adapter.
     */
    final ComboSource<E> source;
    private final ComboEditor display;
    private ReadOnlyStringProperty title;

    /**
     * Reachable only through ofArray and ofKeyedArray. The title is a copy of source.title() taken
     * at construction.
     */
    private ComboDisplay(ComboSource<E> source) {
        this.source = source;
        this.title = new SimpleStringProperty(source.title());
        this.display = new ComboEditor();
    }

    public static <E> ComboDisplay<E> ofArray(ArrayProperty<E> property) {
        return new ComboDisplay<>(new ArrayPropertySource<>(property));
    }

    public static <E> ComboDisplay<E> ofKeyedArray(KeyedArrayProperty<E> property) {
        return new ComboDisplay<>(new KeyedArraySource<>(property));
    }

    public final ReadOnlyStringProperty getTitle() {
        return this.title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final ComboEditor getDisplay() {
        return this.display;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(source.state());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{ getDisplay() };
    }

    public class ComboEditor extends ValueEditor<E> {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return ComboDisplay.this.getTitle();
        }

        @Override
        protected final E getRawValue() {
            return ComboDisplay.this.source.get();
        }

        @Override
        protected final void setRawValue(E value) {
            ComboDisplay.this.source.set(value);
        }

        @Override
        public Class<?> getType() {
            // Reports Object.class whatever E is.
            return Object.class;
        }

        @Override
        protected final Node createEditor() {
            ComboBox<E> box;
            // The item list is a copy of source.items() at build time. After that, only the sync
            // runnable below replaces it.
            box = new ComboBox<>(FXCollections.observableArrayList(ComboDisplay.this.source.items()));
            final StringConverter<E> cvt;
            cvt = new StringConverter<E>() {
                @Override
                public final String toString(E v) {
                    // Label rule: null gives an empty string. An item found in the current items
                    // gets titleAt of its index, and anything else gets String.valueOf. For
                    // example, with items {A, B} and titleAt(1) = "Beta", toString(B) finds index
                    // 1 and returns "Beta".
                    if (v == null)
                        return "";
                    int i = indexOf(ComboDisplay.this.source.items(), v);
                    return i < 0 ? String.valueOf(v) : ComboDisplay.this.source.titleAt(i);
                }

                // Returns null for any text. Values reach the source only through the selection
                // listener below.
                @Override
                public final E fromString(String string) {
                    return null;
                }
            };
            box.setConverter(cvt);
            // The popup cells and the button cell share one converter, so a list entry and the
            // shown selection get the same label. Empty cells are set to "" so reused cells drop
            // old text.
            box.setCellFactory(view -> new ListCell<>() {
                @Override
                protected final void updateItem(E item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty || item == null ? "" : cvt.toString(item));
                }
            });
            box.setButtonCell(new ListCell<>() {
                @Override
                protected final void updateItem(E item, boolean empty) {
                    super.updateItem(item, empty);
                    setText(empty || item == null ? "" : cvt.toString(item));
                }
            });
            // The current value is selected before the listener is attached, so this first
            // selection is not written back to the source.
            box.getSelectionModel().select(getRawValue());
            box.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, val) -> {
                    // Null selections are skipped, so a cleared selection never writes null into
                    // the source.
                    if (val != null) setRawValue(val);
                });
            IProperty property;
            // Only Property instances get live syncing. Any other IProperty keeps the items and
            // state from build time.
            if ((property = ComboDisplay.this.source.property()) instanceof Property) {
                Property<?> prop = (Property<?>) property;
                // Disabled mirrors !isEnabled(). Visibility drives both visible and managed, so a
                // hidden box also gives up its layout space. The items are rebuilt from
                // source.items(), then the current value is selected again against the new list.
                Runnable sync = () -> {
                    box.setDisable(!prop.isEnabled());
                    box.setVisible(prop.isVisible());
                    box.setManaged(prop.isVisible());
                    box.setItems(FXCollections.observableArrayList(ComboDisplay.this.source.items()));
                    box.getSelectionModel().select(getRawValue());
                };
                prop.addUiListener(sync);
                // Runs once right away, so the box matches the property before the first
                // notification arrives.
                sync.run();
            }
            return box;
        }

        @Override
        public ComboBox<E> getEditor() {
            return (ComboBox<E>) super.getEditor();
        }

        /**
         * Only re-selects the current value. The item list is rebuilt only by the sync runnable.
         */
        @Override
        public final void refresh() {
            getEditor().getSelectionModel().select(getRawValue());
        }
    }

    /**
     * Linear search with Objects.equals, so null entries are handled. Returns the first match if
     * an item is duplicated, or -1 when the value is absent.
     */
    private static <E> int indexOf(E[] items, E value) {
        for (int i = 0; i < items.length; i++)
            if (Objects.equals(items[i], value)) return i;
        return -1;
    }
}

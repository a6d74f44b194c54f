/*
 * Edits a FontState through three rows: a combo of installed font families for the name, a
 * FontStyleSelector for the style, and a bounded Spinner for the size. Each row is an inner class
 * that reads and writes the enclosing item's single FontState, which is also the only entry in the
 * group's state list. The group title comes from a FontProperty's title or is null. The three row
 * titles are built lazily from FONT_NAME_KEY, FONT_STYLE_KEY and FONT_SIZE_KEY unless set first.
 * Style labels come from FONT_STYLE_TYPE_KEY plus each style's key, through FontStyleListCell and
 * FontStyleButtonCell.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.LocalizedComboBox;
import com.dradara.sdk.properties.FontProperty;
import com.dradara.sdk.state.FontState;

import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.text.Font;

import org.cydebex.core.state.StateList;

public final class FontPropertyItem
        extends ValueGroupEditor
        implements Titled {


    /**
     * Ключ для группы свойств шрифта<br/>
     */
    public static final String FONT_KEY = "Font";

    /**
     * Ключ для свойства имени шрифта<br/>
     */
    public static final String FONT_NAME_KEY = FONT_KEY + ".name";

    /**
     * Cached title for the name row; null until getNameTitle or setNameTitle fills it.
     */
    private ReadOnlyStringProperty nameTitle;

    /**
     * Ключ для свойства стиля шрифта<br/>
     */
    public static final String FONT_STYLE_KEY = FONT_KEY + ".style";

    /**
     * Cached title for the style row, filled lazily by getStyleTitle.
     */
    private ReadOnlyStringProperty styleTitle;

    /**
     * Ключ для свойства размера шрифта<br/>
     */
    public static final String FONT_SIZE_KEY = FONT_KEY + ".size";

    /**
     * Cached title for the size row, filled lazily by getSizeTitle.
     */
    private ReadOnlyStringProperty sizeTitle;


    private final FontState state;
    private final FontNameDisplay nameDisplay;
    private final FontStyleDisplay styleDisplay;
    private final FontSizeDisplay sizeDisplay;
    private final ReadOnlyStringProperty title;

    private FontPropertyItem(FontState state) {
        this(state, null);
    }

    private FontPropertyItem(FontState state, String title) {
        super();
        this.state = state;
        // A null title leaves the group title null, rather than wrapping it in a property.
        this.title = title == null ? null : new SimpleStringProperty(title);
        this.nameDisplay = new FontNameDisplay();
        this.styleDisplay = new FontStyleDisplay();
        this.sizeDisplay = new FontSizeDisplay();
    }

    private FontPropertyItem(FontProperty property) {
        // Uses the property's live state, so edits made here change that property's state
        // directly.
        this(property.getLiveState(), property.getTitle());
    }

    @Override
    public final ReadOnlyStringProperty getTitle() {
        return this.title;
    }

    public final FontState getValue() {
        return this.state;
    }

    public final void setNameTitle(ReadOnlyStringProperty title) {
        this.nameTitle = title;
    }

    public final ReadOnlyStringProperty getNameTitle() {
        // On the first call this builds the title from FONT_NAME_KEY and caches it. A title set
        // earlier through setNameTitle is kept.
        if (nameTitle == null) {
            nameTitle = localizedProperty(FONT_NAME_KEY);
        }
        return nameTitle;
    }

    public final void setStyleTitle(ReadOnlyStringProperty title) {
        this.styleTitle = title;
    }

    public final ReadOnlyStringProperty getStyleTitle() {
        // Same lazy pattern as getNameTitle, keyed by FONT_STYLE_KEY.
        if (styleTitle == null) {
            styleTitle = localizedProperty(FONT_STYLE_KEY);
        }
        return styleTitle;
    }

    public final void setSizeTitle(ReadOnlyStringProperty title) {
        this.sizeTitle = title;
    }

    public final ReadOnlyStringProperty getSizeTitle() {
        // Same lazy pattern as getNameTitle, keyed by FONT_SIZE_KEY.
        if (sizeTitle == null) {
            sizeTitle = localizedProperty(FONT_SIZE_KEY);
        }
        return sizeTitle;
    }

    public final FontNameDisplay getNameDisplay() {
        return this.nameDisplay;
    }

    public final FontStyleDisplay getStyleDisplay() {
        return this.styleDisplay;
    }

    public final FontSizeDisplay getSizeDisplay() {
        return this.sizeDisplay;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        // The array order (name, style, size) is the order in which the rows are handed to the
        // base class.
        return new ValueEditor[]{
                getNameDisplay(),
                getStyleDisplay(),
                getSizeDisplay()
        };
    }

    public class FontNameDisplay
            extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return FontPropertyItem.this.getNameTitle();
        }

        private String notifyListener() {
            // Returns the current family name from the shared FontState.
            return FontPropertyItem.this.getValue().getName();
        }

        protected final void setName(String name) {
            FontPropertyItem.this.getValue().setName(name);
        }

        @Override
        public Class<?> getType() {
            return String.class;
        }

        @Override
        protected final Node createEditor() {
            List comboList = Font.getFamilies();
            ComboBox editor;
            editor = new ComboBox();
            editor.getItems().addAll(comboList);
            // The name is set before the listener is added, so this initial value is not written
            // back.
            editor.setValue(notifyListener());
            // Each selection change goes to setName with no null test, so a cleared selection
            // passes null on to the FontState.
            editor.getSelectionModel().selectedItemProperty().addListener(
                    new ChangeListener<String>() {
                        private void updateName(String newName) {
                            setName(newName);
                        }

                        @Override
                        public final void changed(ObservableValue<? extends String> o, String oldName, String newName) {
                            setName(newName);
                        }
                    });
            return editor;
        }

        @Override
        protected final void setRawValue(Object value) {
            setName((String) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }

    /**
     * Combo box over FontState.Style._LIST in list order, starting on the first entry. Its cells
     * label each style with FONT_STYLE_TYPE_KEY, a dot and the style's key.
     */
    public static final class FontStyleSelector
            extends LocalizedComboBox<FontState.Style> {
        public FontStyleSelector() {
            super();
            setItems(FXCollections.observableArrayList(FontState.Style._LIST));
            setCellFactory(listView -> new FontStyleListCell(this));
            setButtonCell(new FontStyleButtonCell(this));
            // Starts on index 0 so the box is never blank; createEditor then selects the state's
            // actual style.
            getSelectionModel().select(0);
        }
    }

    /**
     * Ключ для типа стиля шрифта<br/>
     */
    protected static final String FONT_STYLE_TYPE_KEY = "Font.Style";

    /**
     * Ключ для простого стиля<br/>
     */
    public static final String PLAIN_STYLE_KEY = FONT_STYLE_TYPE_KEY + ".plain";

    private ReadOnlyStringProperty plainStyleTitle;

    /**
     * Ключ для жирного стиля<br/>
     */
    public static final String BOLD_STYLE_KEY = FONT_STYLE_TYPE_KEY + ".bold";

    private ReadOnlyStringProperty boldStyleTitle;

    /**
     * Ключ для курсива стиля<br/>
     */
    public static final String ITALIC_STYLE_KEY = FONT_STYLE_TYPE_KEY + ".italic";

    private ReadOnlyStringProperty italicStyleTitle;

    public class FontStyleDisplay
            extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return FontPropertyItem.this.getStyleTitle();
        }

        /**
         * Returns the current style from the shared FontState.
         */
        private FontState.Style notifyListener() {
            return FontPropertyItem.this.getValue().getStyle();
        }

        protected final void setStyle(FontState.Style style) {
            FontPropertyItem.this.getValue().setStyle(style);
        }

        @Override
        protected final Node createEditor() {
            FontStyleSelector editor;
            editor = new FontStyleSelector();
            // The state's style is selected before the listener is added, so this selection is not
            // written back.
            editor.getSelectionModel().select(FontPropertyItem.this.getValue().getStyle());
            // Each later selection, null included, is passed to setStyle.
            editor.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FontState.Style>() {
                private void updateStyle(FontState.Style value) {
                    setStyle(value);
                }

                @Override
                public final void changed(ObservableValue<? extends FontState.Style> o, FontState.Style oldStyle,
                        FontState.Style newStyle) {
                    setStyle(newStyle);
                }
            });
            return editor;
        }

        @Override
        protected final void setRawValue(Object value) {
            setStyle((FontState.Style) value);
        }

        @Override
        protected final Object getRawValue() {
            return FontPropertyItem.this.getValue().getStyle();
        }
    }

    /**
     * Шрифт, редактор размера
     */
    public class FontSizeDisplay
            extends ValueEditor {

        /**
         * Lower spinner bound; also the value shown when the state has no size.
         */
        private static final int MIN_SIZE = 1;

        /**
         * Upper spinner bound, so the spinner offers sizes 1 through 999.
         */
        private static final int MAX_SIZE = 999;

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return FontPropertyItem.this.getSizeTitle();
        }

        /**
         * Returns the current size, which may be null, from the shared FontState.
         */
        private Integer notifyListener() {
            return FontPropertyItem.this.getValue().getSize();
        }

        private void setSize(Integer size) {
            FontPropertyItem.this.getValue().setSize(size);
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected final Node createEditor() {
            // A null size falls back to MIN_SIZE, so a state without a size shows 1.
            int value = notifyListener() != null ? notifyListener() : MIN_SIZE;
            // The IntegerSpinnerValueFactory holds the 1..999 range and the starting value.
            Spinner spinner = new Spinner(new SpinnerValueFactory.IntegerSpinnerValueFactory(MIN_SIZE, MAX_SIZE, value));
            // Editable, so the user can type a size as well as step it.
            spinner.setEditable(true);
            spinner.setPrefWidth(80);

            spinner.valueProperty().addListener(
                    (o, oldValue, newValue) -> {
                        // Null values are skipped, so the state keeps its last size.
                        if (newValue != null) {
                            setSize((Integer) newValue);
                        }
                    });
            return spinner;
        }


        @Override
        public final void refresh() {
            Node editor = getEditor();
            // The instanceof test is false for a null or non-Spinner editor, and refresh then does
            // nothing.
            if (editor instanceof Spinner) {
                Spinner spinner = (Spinner) editor;
                Integer value = notifyListener();
                // Only updates when the values differ. For example, state 12 with the spinner at
                // 12 changes nothing, while state 14 is set through the value factory, and the
                // listener then writes 14 back to the state.
                if (value != null && !value.equals(spinner.getValue())) {
                    // Spinner exposes its value read-only, so the change has to go through the
                    // value factory.
                    spinner.getValueFactory().setValue(value);
                }
            }
        }

        @Override
        protected final void setRawValue(Object value) {
            // The cast is unchecked, so a non-Integer value throws ClassCastException.
            setSize((Integer) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }
}

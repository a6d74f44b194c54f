package com.dradara.desktop.e.l.editors;

import com.dradara.desktop.ui.i18n.MessageSource;
import com.dradara.desktop.ui.propertysheet.editors.items.BindableItem;
import com.dradara.desktop.ui.propertysheet.editors.items.ChoiceItem;
import com.dradara.desktop.ui.propertysheet.editors.items.FileItem;
import com.dradara.desktop.ui.propertysheet.editors.items.GenericItem;
import com.dradara.desktop.ui.propertysheet.editors.items.IntegerItem;
import com.dradara.desktop.ui.propertysheet.editors.items.TextItem;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.stage.FileChooser;

/**
 * This builder helps to create the common {@link BindableItem}s, such as text, file, integer and
 * choice items.
 */
public final class PropertyEditorBuilder<T> {
    private MessageSource source;
    private Property<T> property;
    private Class<? extends T> type;
    /**
     * OTHER by default, which makes build create a GenericItem.
     */
    private int kind = EditorKind.OTHER;
    private ObservableList<T> items;
    /**
     * firstKey is shared by both resources, so setting a second key without a first key still uses
     * a null first key.
     */
    private String firstKey, firstValue, secondKey;
    private String description, title, prompt;
    private ObservableList<? extends FileChooser.ExtensionFilter> extensionFilters;

    /**
     * Construct a new PropertyEditorBuilder
     *
     * @param property valueProperty
     * @param type     class for this property value type
     */
    public PropertyEditorBuilder(Property<T> property, Class<? extends T> type) {
        this.property = property;
        this.type = type;
    }

    /**
     * Source item
     *
     * @param source source item
     * @return this
     */
    public PropertyEditorBuilder<T> withSource(MessageSource source) {
        this.source = source;
        return this;
    }

    /**
     * First resource value
     *
     * @param value resource value used with the first key
     * @return this
     */
    public PropertyEditorBuilder<T> withFirstValue(String value) {
        this.firstValue = value;
        return this;
    }

    /**
     * Second resource value
     *
     * @param key resource value used with the first key
     * @return this
     */
    private PropertyEditorBuilder<T> withSecondKey(String key) {
        this.secondKey = key;
        return this;
    }

    /**
     * First resource key
     *
     * @param key resource key
     * @return this
     */
    public PropertyEditorBuilder<T> withFirstKey(String key) {
        this.firstKey = key;
        return this;
    }

    /**
     * Editor kind defaults to {@link EditorKind#OTHER}
     *
     * @param kind editor kind
     * @return this
     */
    public PropertyEditorBuilder<T> withKind(int kind) {
        this.kind = kind;
        return this;
    }

    /**
     * Tool-tip description
     *
     * @param description tool tip description
     * @return this
     */
    private PropertyEditorBuilder<T> withDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Title
     *
     * @param title title of this editor
     * @return this
     */
    private PropertyEditorBuilder<T> withTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Prompt text
     *
     * @param prompt prompt of this editor
     * @return this
     */
    private PropertyEditorBuilder<T> withPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    /**
     * Choices
     *
     * @param items choices
     * @return this
     */
    public PropertyEditorBuilder<T> withItems(java.util.Collection<T> items) {
        // The collection is copied into a new observable list, and the kind becomes SINGLE_CHOICE.
        this.withItemList(FXCollections.observableArrayList(items));
        return this;
    }

    /**
     * Choices; also switches the kind to {@link EditorKind#SINGLE_CHOICE}
     *
     * @param items choices
     * @return this
     */
    public PropertyEditorBuilder<T> withItemList(ObservableList<T> items) {
        this.items = items;
        // Overrides any earlier kind, so withKind(MULTI_CHOICE) must be called after this to get
        // multiple choice.
        this.kind = EditorKind.SINGLE_CHOICE;
        return this;
    }

    /**
     * Extension filters
     *
     * @param extensionFilters extension filters
     * @return this
     */
    public PropertyEditorBuilder<T> withExtensionFilters(java.util.Collection<? extends
            FileChooser.ExtensionFilter> extensionFilters) {
        // The filters are copied, so later changes to the passed collection are not seen.
        this.extensionFilters = FXCollections.observableArrayList(extensionFilters);
        return this;
    }

    /**
     * Builds the item for the configured kind.
     *
     * @return an instance returned as interface
     */
    public BindableItem build() {
        BindableItem base;
        // The casts below are unchecked: FILE and TEXT need a Property of String, and INTEGER
        // needs an IntegerProperty, or a ClassCastException is thrown.
        switch (kind) {
            case EditorKind.FILE:
                base = new FileItem(source, (Property<String>) property, extensionFilters);
                break;
            case EditorKind.TEXT:
                base = new TextItem(source, (Property<String>) property);
                break;
            case EditorKind.INTEGER:
                base = new IntegerItem(source, (IntegerProperty) property);
                break;
            case EditorKind.SINGLE_CHOICE:
                base = new ChoiceItem<T>(source, property, items, type, false);
                break;
            case EditorKind.MULTI_CHOICE:
                base = new ChoiceItem<T>(source, property, items, type, true);
                break;
            default:
                base = new GenericItem(source, property, type);
                break;
        }
        base.setDescription(description);
        base.setPrompt(prompt);
        base.setTitle(title);
        // A resource is set only when its value is present; the first key may still be null.
        if (firstValue != null) base.setFirstResource(firstKey, firstValue);
        if (secondKey != null) base.setSecondResource(firstKey, secondKey);
        return base;
    }

    /**
     * Editor kinds.
     */
    public static final class EditorKind {
        public static final int OTHER = 1;
        public static final int FILE = 2;
        public static final int TEXT = 3;
        public static final int INTEGER = 4;
        public static final int SINGLE_CHOICE = 5;
        public static final int MULTI_CHOICE = 6;
        /**
         * Holds the same kinds in the same order as allKinds; values() returns a clone so callers
         * cannot change this array.
         */
        private static final int[] kinds;

        static {
            kinds = new int[]{
                    OTHER, FILE, TEXT, INTEGER, SINGLE_CHOICE, MULTI_CHOICE};
        }

        private EditorKind() {
        }

        public static int[] values() {
            return kinds.clone();
        }

        private static int[] allKinds() {
            return new int[]{
                    OTHER, FILE, TEXT, INTEGER, SINGLE_CHOICE, MULTI_CHOICE};
        }
    }
}

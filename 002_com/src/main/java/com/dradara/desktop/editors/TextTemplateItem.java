/*
 * Edits a TextTemplate value, with one single-line editor for the template string and one per
 * variable, each looked up by name on every read and write. The constructor captures the variable
 * names from getVars once, so variables added to the template later get no editor. The outer item
 * owns the template and gives it to the base class as the only state. The title and tooltip are
 * localized properties built on first request unless set first, and the template editor borrows
 * both.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.state.TextTemplate;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.cydebex.core.state.StateList;

public final class TextTemplateItem extends ValueGroupEditor {

    public static final String TYPE_NAME = "TextTemplate";

    public static final String TITLE_KEY = "TextTemplate.title";
    private ReadOnlyStringProperty titleProperty;

    public static final String TOOLTIP_KEY = "TextTemplate.tooltip";
    private ReadOnlyStringProperty tooltipProperty;

    private final TextTemplate template;

    private TextTemplateItem(TextTemplate value) {
        this.template = value;
        this.display = new TextTemplateValueItem();

        TextTemplate.Var[] texValues = this.template.getVars();
        this.varItems = new TextTemplateVarItem[texValues.length];

        for (int i = 0;i < texValues.length;i++) {
            TextTemplate.Var varState = texValues[i];
            // Only the name is kept; the Var object itself is not stored.
            varItems[i] = new TextTemplateVarItem(varState.name);
        }
    }

    public final TextTemplate getValue() {
        return template;
    }

    private final TextTemplateValueItem display;
    private final TextTemplateVarItem[] varItems;

    public final TextTemplateValueItem getDisplay() {
        return display;
    }

    public final ReadOnlyStringProperty getTitle() {
        // Built once on the first call; a property given to setTitle beforehand prevents the
        // localized lookup.
        if (titleProperty == null) {
            titleProperty = localizedProperty(TITLE_KEY);
        }
        return titleProperty;
    }

    public final void setTitle(ReadOnlyStringProperty titleProperty) {
        this.titleProperty = titleProperty;
    }

    public final ReadOnlyStringProperty getTooltip() {
        if (tooltipProperty == null) {
            tooltipProperty = localizedProperty(TITLE_KEY);
        }

        return tooltipProperty;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltipProperty) {
        this.tooltipProperty = tooltipProperty;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        // The template editor comes first, followed by the var editors in the order getVars gave
        // them at construction.
        return concat(new ValueEditor[]{getDisplay()}, varItems);
    }

    /**
     * Reads and writes the whole template string of the outer item's value.
     */
    public class TextTemplateValueItem extends TextValueEditor {

        private String readValue() {
            return TextTemplateItem.this.getValue().get();
        }

        private void writeValue(String value) {
            TextTemplateItem.this.getValue().set(value);
        }

        @Override
        protected final void setRawValue(String value) {
            TextTemplateItem.this.getValue().set(value);
        }

        @Override
        protected final String getRawValue() {
            return TextTemplateItem.this.getValue().get();
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TextTemplateItem.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return TextTemplateItem.this.getTooltip();
        }
    }

    /**
     * Edits one variable by name. get(varName) and set(varName, value) resolve the variable on
     * each call, so the editor follows the template's current value for that name.
     */
    public final class TextTemplateVarItem extends TextValueEditor {
        private final String varName;

        public TextTemplateVarItem(String varName) {
            this.varName = varName;
        }

        /**
         * Shared by title and tooltip, so both return the same property object.
         */
        private ReadOnlyStringProperty cachedTitle;

        private ReadOnlyStringProperty createTitleTooltip() {
            // Lazy: the var's title is copied on the first request and never refreshed afterwards.
            if (cachedTitle == null) {
                cachedTitle = new SimpleStringProperty(TextTemplateItem.this.getValue().getVar(varName).title);
            }
            return cachedTitle;
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return createTitleTooltip();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return createTitleTooltip();
        }

        private String readVar() {
            return TextTemplateItem.this.getValue().get(varName);
        }

        private void writeVar(String value) {
            TextTemplateItem.this.getValue().set(varName, value);
        }

        @Override
        protected final void setRawValue(String value) {
            TextTemplateItem.this.getValue().set(varName, value);
        }

        @Override
        protected final String getRawValue() {
            return TextTemplateItem.this.getValue().get(varName);
        }
    }

}

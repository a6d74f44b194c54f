/*
 * Edits a text template and its variable formats, with one multi-line editor for the template text
 * and one single-line editor per variable. The constructor takes the property's raw live state and
 * builds the variable editors once, in the order getVars returns them, so the editor list never
 * grows or shrinks later. Each inner editor reads and writes straight through to the shared state
 * object: the template text for the area, and formatState for each variable.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.TextTemplateProperty;
import com.dradara.sdk.properties.TextTemplateState;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.cydebex.core.state.StateList;

public final class TemplateStateItem extends ValueGroupEditor {

    private final TextTemplateState state;

    private ReadOnlyStringProperty title;
    private final TemplateTextEditor textEditor;
    private final TemplateVarItem[] varItems;

    public TemplateStateItem(TextTemplateProperty property) {
        this.state = property.getLiveStateRaw();
        // The title text is copied once, so later changes to the property's title are not seen by
        // this property.
        this.title = new SimpleStringProperty(property.getTitle());
        this.textEditor = new TemplateTextEditor();

        TextTemplateState.VarState[] varStates = state.getVars();
        this.varItems = new TemplateVarItem[varStates.length];

        for (int i = 0;i < varStates.length;i++) {
            varItems[i] = new TemplateVarItem(varStates[i]);
        }
    }

    public final ReadOnlyStringProperty getTitle() {
        return title;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(state);
    }

    @Override
    protected final ValueEditor[] createEditors() {
        // One slot for the template editor plus one per variable; for example, two vars give an
        // array of 3: [textEditor, var0, var1].
        ValueEditor[] items = new ValueEditor[1 + varItems.length];
        items[0] = textEditor;
        System.arraycopy(varItems, 0, items, 1, varItems.length);
        return items;
    }

    public final class TemplateTextEditor extends TextAreaEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TemplateStateItem.this.getTitle();
        }

        private String readTemplate() {
            return state.getTemplate();
        }

        private void writeTemplate(String newValue) {
            state.setTemplate(newValue);
        }

        @Override
        protected final void setRawValue(String newValue) {
            state.setTemplate(newValue);
        }

        @Override
        protected final String getRawValue() {
            return state.getTemplate();
        }
    }

    public final class TemplateVarItem extends TextValueEditor {

        private final TextTemplateState.VarState varState;

        public TemplateVarItem(TextTemplateState.VarState varState) {
            this.varState = varState;
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            // Builds a new property from the var's title on each call, so the title is fixed at
            // the moment it is created.
            return new SimpleStringProperty(varState.title);
        }

        private String readFormat() {
            return varState.formatState.get();
        }

        private void writeFormat(String value) {
            varState.formatState.set(value);
        }

        @Override
        protected final void setRawValue(String value) {
            varState.formatState.set(value);
        }

        @Override
        protected final String getRawValue() {
            return varState.formatState.get();
        }
    }

}

/*
 * Edits a Size through two integer spinner editors, one for width and one for height. Both inner
 * editors read and write the very Size passed to the constructor. A change in either is therefore
 * visible at once through getSizeValue and in the StateList built from it. The group always hands
 * out the same two editor instances created in the constructor.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.StateList;

public class SizeEditor extends ValueGroupEditor {

    /**
     * Localization key for the width editor's title; HEIGHT_KEY plays the same role for height.
     */
    public static final String WIDTH_KEY = "Width";

    private final WidthEditor widthDisplay;

    public static final String HEIGHT_KEY = "Height";

    private final HeightEditor heightDisplay;

    private final Size size;

    public SizeEditor(Size size) {
        this.size = size;
        widthDisplay = new WidthEditor();
        heightDisplay = new HeightEditor();
    }

    public Size getSizeValue() {
        return size;
    }

    public WidthEditor getWidthValueDisplay() {
        return widthDisplay;
    }

    public HeightEditor getHeightValueDisplay() {
        return heightDisplay;
    }

    @Override
    protected final StateList createStates() {
        // The Size itself is the only state registered with the group.
        return new StateList(getSizeValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getWidthValueDisplay(),
                getHeightValueDisplay()
        };
    }

    public class WidthEditor extends IntegerSpinnerEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            // A fresh localized property is requested on each call rather than cached.
            return SizeEditor.this.localizedProperty(WIDTH_KEY);
        }

        private Integer notifyListener() {
            return getSizeValue().getWidthInt();
        }

        private void setWidth2(Integer width) {
            getSizeValue().setWidth(width);
        }

        @Override
        public Class<?> getType() {
            // Matches the Integer values that setRawValue and getRawValue exchange.
            return Integer.class;
        }

        @Override
        protected final void setRawValue(Integer value) {
            // Writes straight into the shared Size; the editor keeps no copy of the value.
            getSizeValue().setWidth(value);
        }

        @Override
        protected final Integer getRawValue() {
            return getSizeValue().getWidthInt();
        }
    }

    public class HeightEditor extends IntegerSpinnerEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return SizeEditor.this.localizedProperty(HEIGHT_KEY);
        }

        private Integer notifyListener() {
            return getSizeValue().getHeightInt();
        }

        private void setHeight2(Integer height) {
            getSizeValue().setHeight(height);
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected final void setRawValue(Integer value) {
            getSizeValue().setHeight(value);
        }

        @Override
        protected final Integer getRawValue() {
            return getSizeValue().getHeightInt();
        }
    }
}

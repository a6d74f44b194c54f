/*
 * Edits a TextAlignProperty as a three-by-three grid of toggle buttons, one per TextAlign
 * constant, each labelled with an arrow symbol in reading order. The display's raw value is the
 * constant's ordinal as an Integer, which setIndex maps back after dropping out-of-range input.
 * Clicking a button writes its constant straight to the property.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.TextAlignProperty;
import com.dradara.sdk.properties.TextAlignProperty.TextAlign;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.cydebex.core.state.StateList;

public final class TextAlignEditor
        extends ValueGroupEditor {

    private final TextAlignProperty textAlign;

    private final TextAlignDisplay display;


    public TextAlignEditor(TextAlignProperty textAlign) {
        this.textAlign = textAlign;

        display = new TextAlignDisplay();
    }

    public final ReadOnlyStringProperty getTitle() {
        // Each call builds a new property from the current title; the display keeps the first one
        // through titleProperty.
        return new SimpleStringProperty(this.textAlign.getTitle());
    }

    @Override
    protected final StateList createStates() {
        // The state list wraps the property's raw live state.
        return new StateList(this.textAlign.getLiveStateRaw());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{display};
    }

    /**
     * Indexed by TextAlign ordinal; positions 0 to 8 fill the grid row by row, so TextAlign must
     * declare at most nine constants, in the matching order.
     */
    private static final String[] ALIGN_SYMBOLS = new String[]{
            "↖", "↑", "↗",
            "←", "●", "→",
            "↙", "↓", "↘"
    };

    public final class TextAlignDisplay
            extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return getTitle();
        }

        private Integer getIndex() {
            return textAlign.get().ordinal();
        }

        private void setIndex(Integer index) {
            // Null, negative or too-large indices, such as 9 when there are nine constants, are
            // ignored and leave the property unchanged.
            if (index == null || index < 0 || index >= TextAlign.values().length) {
                return;
            }
            textAlign.set(TextAlign.values()[index]);
        }

        @Override
        public final Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected final Node createEditor() {
            GridPane grid = new GridPane();
            grid.setHgap(2);
            grid.setVgap(2);
            grid.setPadding(new Insets(2));

            // The ToggleGroup keeps at most one button selected at a time.
            ToggleGroup tg = new ToggleGroup();
            TextAlign sel = textAlign.get();
            TextAlign[] aligns = TextAlign.values();
            for (int i = 0; i < aligns.length; ++i) {
                final TextAlign align = aligns[i];
                ToggleButton btn = new ToggleButton(ALIGN_SYMBOLS[i]);
                btn.setPrefSize(24, 24);
                btn.setMinSize(24, 24);
                btn.setMaxSize(24, 24);
                btn.setStyle("-fx-font-size: 10; -fx-padding: 0;");
                btn.setToggleGroup(tg);
                // Only the constant that the property currently holds starts out selected.
                if (align == sel) {
                    btn.setSelected(true);
                }
                // align is a per-iteration final copy, so each handler writes its own constant.
                btn.setOnAction(e -> setIndex(align.ordinal()));
                // Buttons go to column i % 3 and row i / 3; for example, i = 5 lands in column 2,
                // row 1.
                grid.add(btn, i % 3, i / 3);
            }

            return grid;
        }

        @Override
        protected final void setRawValue(Object val) {
            setIndex((Integer) val);
        }

        @Override
        protected final Object getRawValue() {
            return getIndex();
        }
    }
}

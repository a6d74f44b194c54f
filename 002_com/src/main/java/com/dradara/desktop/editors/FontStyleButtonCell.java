/*
 * Renders the closed FontStyleSelector's current style. The text is the selector's translation of
 * FONT_STYLE_TYPE_KEY, a dot and the style's key, or empty text when the cell is empty or holds
 * null.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.state.FontState;

import javafx.scene.control.ListCell;

final class FontStyleButtonCell
        extends ListCell<FontState.Style> {
    final FontPropertyItem.FontStyleSelector glueObject;

    FontStyleButtonCell(FontPropertyItem.FontStyleSelector selector) {
        super();
        this.glueObject = selector;
    }

    private void setLabel(FontState.Style style, boolean empty) {
        super.updateItem(style, empty);
        // Reused cells must clear their text when empty or null, or they would keep a stale style
        // label.
        if (empty || style == null) {
            setText("");
        } else {
            setText(glueObject.translate(FontPropertyItem.FONT_STYLE_TYPE_KEY + "." + style.getKey()));
        }
    }

    @Override
    protected final void updateItem(FontState.Style item, boolean empty) {
        setLabel(item, empty);
    }
}

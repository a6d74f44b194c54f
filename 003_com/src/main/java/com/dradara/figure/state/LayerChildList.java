/*
 * Child list of a Layer holding LayerContainerState items. Its constructor is private.
 */
package com.dradara.figure.state;

import com.dradara.layer.Layer;

public final class LayerChildList extends RenderableChildList<LayerContainerState> {
    private LayerChildList(final Layer editor) {
        super(editor);
    }
}

package com.dradara.figure.state;

/**
 * Child list that holds only layer container states.
 */
public final class LayerChildList extends RenderableChildList<LayerContainerState> {
    private LayerChildList(final Editor editor) {
        super(editor);
    }
}

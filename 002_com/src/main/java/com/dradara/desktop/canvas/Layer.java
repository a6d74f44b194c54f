/*
 * Abstract canvas element drawn inside a panel's Figures. Its LayerState holds the mixel it
 * reaches through the parent FiguresState. createChanges(LayerState) checks the laid-out size and,
 * if the size passes, stores an image from the subclass's createImage into that state.
 */
package com.dradara.desktop.canvas;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.Size;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Layer<T extends Panel> extends Element2 {

    protected static final Logger log = LoggerFactory.getLogger(Layer.class);

    private final T panel;

    private Layer(T panel, String guid) {
        super(guid);
        this.panel = panel;
    }

    public final class LayerState extends Element2.ElementState<Figures.FiguresState> {

        /**
         * Read once in the constructor from parent.getMixel(), five parent links up, and never
         * changes afterwards.
         */
        public final Mixel.MixelState mixel;

        protected LayerState(Figures.FiguresState parent) {
            super(parent);

            this.mixel = parent.getMixel();
        }
    }

    public final class LayerChanges extends Element2.ElementChanges {

        protected LayerChanges() {
        }

    }

    public final LayerState createState(Figures.FiguresState parent) {
        return new LayerState(parent);
    }

    private LayerChanges newChanges() {
        return new LayerChanges();
    }

    /**
     * The argument must be a LayerState, otherwise the cast throws ClassCastException. The result
     * is a fresh, empty change object.
     */
    @Override
    public final ElementChanges createChanges(ElementState itemState) {
        LayerState state = (LayerState) itemState;

        LayerChanges changes = newChanges();

        return changes;
    }

    public T getLayer() {
        return panel;
    }

    /**
     * Блок создания изображения
     */

    protected abstract BufferedImage createImage();

    /**
     * Called from Figures.applyChanges and Panel.createChanges. The width and height are truncated
     * to int before the check, so 10.9 becomes 10. When the check fails, the state keeps whatever
     * image it held before.
     */
    public final void createChanges(LayerState state) {
        if (Size.isBad((int) state.layoutState.size.width,
                (int) state.layoutState.size.height)) {
            return;
        }

        state.setImage(createImage());
    }

}

/*
 * Selection handle over an ImageFigure, registered under the fixed id figureSelector. The
 * overrides initState, initChanges and createItem supply this class's own inner state, changes and
 * binding types to the UnitHandle base. Every state getter casts the base state to
 * FigureSelectorItemState, which holds only because initState created one. renderImage takes a
 * binding, sizes an image from its state's size and scale, and returns it without drawing anything
 * on it.
 */
package com.dradara.figure.state;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.dradara.layer.ImageFigure;
import com.dradara.layer.Layer;
import com.dradara.layer.Unit;
import com.dradara.layer.UnitHandle;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateGroup;

public final class FigureSelector extends UnitHandle<ImageFigure>
{

    /**
     * Identifier handed to the UnitHandle constructor for every instance.
     */
    public static final String FIGURE_SELECTOR_ID = "figureSelector";

    private FigureSelector(final ImageFigure figure) {
        super(figure, FIGURE_SELECTOR_ID);
    }

    /**
     * Each owner accessor in this inner state returns the enclosing selector, typed as one of the
     * supertypes it fulfils: Layer, UnitHandle, Unit, StateGroup or State.
     */
    public final class FigureSelectorItemState extends UnitHandleState
    {
        protected FigureSelectorItemState() {
            super();
        }

        private FigureSelector getSelector() {
            return FigureSelector.this;
        }

        public final Layer getOwnerEditor() {
            return FigureSelector.this;
        }

        public final UnitHandle getOwnerClip() {
            return FigureSelector.this;
        }

        public final Unit getOwnerContext() {
            return FigureSelector.this;
        }

        public final StateGroup getOwnerGroup() {
            return FigureSelector.this;
        }

        public final State getOwnerState() {
            return FigureSelector.this;
        }

        @Override
        public final FigureSelector getOwner() {
            return FigureSelector.this;
        }
    }

    public final class FigureSelectorChanges extends UnitHandleChanges
    {
        /**
         * Both states must be LayerState instances, as initChanges casts them before calling this
         * constructor.
         */
        protected FigureSelectorChanges(final LayerState editorItemChanges, final LayerState editorItemChanges2) {
            super(editorItemChanges, editorItemChanges2);
        }
    }

    public final class FigureSelectorBinding extends UnitHandleItem
    {
        public FigureSelectorBinding(final UnitChanges nodeChanges, final UnitItem nodeBinding) {
            super(nodeChanges, nodeBinding);
        }
    }

    /**
     * This is the only place that builds the item state, so the casts in getState and its sibling
     * getters succeed.
     */
    private FigureSelectorItemState createItemState() {
        return new FigureSelectorItemState();
    }

    /**
     * Both arguments must actually be LayerState, or the casts throw ClassCastException.
     */
    @Override
    protected final State.ItemChanges initChanges(final State.ItemState itemState, final State.ItemState itemState2) {
        return new FigureSelectorChanges((LayerState)itemState, (LayerState)itemState2);
    }

    /**
     * renderImage casts its argument back to FigureSelectorBinding, so it expects a binding made
     * here.
     */
    @Override
    protected final UnitItem createItem(final UnitChanges nodeChanges, final UnitItem nodeBinding) {
        return new FigureSelectorBinding(nodeChanges, nodeBinding);
    }

    private FigureSelectorItemState currentItemState() {
        return (FigureSelectorItemState)super.getState();
    }

    /**
     * These getters all return the same cast object and differ only in their declared return type.
     */
    public final LayerState getEditorState() {
        return (FigureSelectorItemState)super.getState();
    }

    public final LayerState getVisualState() {
        return (FigureSelectorItemState)super.getState();
    }

    public final UnitState getNodeState() {
        return (FigureSelectorItemState)super.getState();
    }

    @Override
    public final FigureSelectorItemState getState() {
        return (FigureSelectorItemState)super.getState();
    }

    public final State.ItemState getItemState() {
        return (FigureSelectorItemState)super.getState();
    }
    
    @Override
    protected final BufferedImage renderImage(final LayerItem editorItemState) {
        final FigureSelectorBinding figureSelectorBinding = (FigureSelectorBinding)editorItemState;
        final FigureSelectorItemState itemState = (FigureSelectorItemState)figureSelectorBinding.getState();
        // The pixel size is the item size scaled by the state's current scale, read back through
        // getIntWidth and getIntHeight.
        final Size scale = itemState.sizeState.scale(itemState.scaleState);
        final BufferedImage image = Unit.createImage(scale.getIntWidth(), scale.getIntHeight());
        final Graphics2D graphics = image.createGraphics();
        // The graphics context is disposed at once with no drawing, so the image holds only what
        // Unit.createImage put in it.
        graphics.dispose();
        return image;
    }
    
    @Override
    protected State.ItemState initState() {
        // Called through the base class to create the state that getState later casts.
        return this.createItemState();
    }
}

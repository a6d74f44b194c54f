/*
 * A handle unit attached to an image figure and created under the fixed TYPE_NAME. Its state,
 * changes and item classes are thin subclasses of the handle base types. The base class calls
 * initState to build a FigureSelectorState, initChanges to wrap an old and new state pair, and
 * createItem to turn changes into a FigureSelectorItem. renderImage then casts that item and its
 * state back to read the size and scale.
 */
package com.dradara.layer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

public class FigureSelector extends UnitHandle<ImageFigure> {

    public static final String TYPE_NAME = "figureSelector";

    @Override
    protected final BufferedImage renderImage(LayerItem layerItem) {
        FigureSelectorItem fsi = (FigureSelectorItem) layerItem;
        FigureSelectorState fss = (FigureSelectorState) fsi.getState();
        // The image size is the stored size state scaled by the stored scale state, then taken as
        // whole pixels for the new image.
        Size size = fss.sizeState.scale(fss.scaleState);

        BufferedImage image = createImage(size.getIntWidth(), size.getIntHeight());
        Graphics2D gr = image.createGraphics();

        gr.dispose();

        return image;
    }

    public FigureSelector(ImageFigure owner) {
        super(owner, TYPE_NAME);
    }

    public class FigureSelectorState extends UnitHandleState {
        protected FigureSelectorState() {
        }

        @Override
        public FigureSelector getOwner() {
            return FigureSelector.this;
        }
    }

    public final class FigureSelectorChanges extends UnitHandleChanges {
        protected FigureSelectorChanges(LayerState oldState, LayerState newState) {
            super(oldState, newState);
        }
    }

    public final class FigureSelectorItem extends UnitHandleItem {
        public FigureSelectorItem(UnitChanges changes, UnitItem prevItem) {
            super(changes, prevItem);
        }
    }

    private FigureSelectorState makeDefaultName() {
        return new FigureSelectorState();
    }

    @Override
    protected State.ItemState initState() {
        return new FigureSelectorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState oldState, State.ItemState newState) {
        // Both states are cast to LayerState, so a state of any other type passed in here fails
        // with ClassCastException.
        return new FigureSelectorChanges((LayerState) oldState, (LayerState) newState);
    }

    @Override
    protected final VisibleUnitItem createItem(UnitChanges proxyChanges, UnitItem prevItem) {
        return new FigureSelectorItem(proxyChanges, prevItem);
    }

    @Override
    public FigureSelectorState getState() {
        return (FigureSelectorState) super.getState();
    }

}

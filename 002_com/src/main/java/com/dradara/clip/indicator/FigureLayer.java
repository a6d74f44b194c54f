package com.dradara.clip.indicator;

import com.dradara.clip.ClipState;
import com.dradara.layer.ImageFigure;
import com.dradara.layer.Unit;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.State;

/**
 * Layer that exposes a plugin-authored {@link Figure} as a workspace layer.
 *
 * <p>Figures are owned by their {@link com.dradara.sdk.Indicator}, not by their host layer.
 */
public final class FigureLayer extends ImageFigure {

    private final IndicatorNode ownerLayer;
    private final Figure<?> figure;

    /**
     * Creates a layer for {@code figure}, hosted by {@code ownerLayer}; the layer
     * name is the figure name plus its identity hash.
     */
    public FigureLayer(ClipState state, IndicatorNode ownerLayer, Figure figure) {
        // The identity hash keeps names apart for figures that share a name, but it is not
        // guaranteed unique.
        super(state, figure.getName() + "#" + System.identityHashCode(figure));
        this.ownerLayer = ownerLayer;
        this.figure = figure;
    }

    /** The plugin-owned {@link Figure}. */
    public final Figure<?> getPluginFigure() {
        return figure;
    }

    /** The layer instance that hosts this figure. */
    public final IndicatorNode getOwnerLayer() {
        return ownerLayer;
    }

    /** Plugin-assigned title from {@link Figure#getTitle()}. */
    public final String getTitle() {
        return figure.getTitle();
    }

    // ---- Lifecycle cleanup -------------------------------------------------

    /**
     * Also removes the corresponding {@link Figure} from its owning
     * {@link com.dradara.sdk.Indicator}.
     */
    @Override
    public final void onChildRemoved(Unit child) {
        // The figure is removed from its indicator whenever any child unit is removed, whichever
        // child it is.
        super.onChildRemoved(child);
        IIndicator indicatorNode = ownerLayer.getIndicator();
        // Only concrete Indicator instances support removeFigure; other IIndicator implementations
        // keep the figure.
        if (indicatorNode instanceof Indicator indicator) {
            indicator.removeFigure(figure);
        }
    }


    // ---- Render item  & changes --------------------------------------------

    @Override
    protected final BufferedImage renderImage(Unit.UnitItem item) {
        // No bitmap is produced here; the figure is rendered elsewhere.
        return null;
    }

    @Override
    protected final ImageState isAutoSized() {
        // Despite the name, this returns the state object that initState() uses.
        return new FigureLayerState();
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState currState, State.ItemState lastState) {
        return new FigureLayerChanges((FigureLayerState) currState, (FigureLayerState) lastState);
    }

    @Override
    protected final FigureLayer.FigureLayerRender createItem(Unit.UnitChanges changes, Unit.UnitItem last) {
        return new FigureLayerRender(changes, last);
    }

    // ---- State -------------------------------------------------------------

    public final class FigureLayerState extends ImageState {
        protected FigureLayerState() {
            super();
        }
    }

    // ---- Changes -----------------------------------------------------------

    public final class FigureLayerChanges extends ImageChanges {
        protected FigureLayerChanges(FigureLayerState currState, FigureLayerState lastState) {
            super(FigureLayer.this, currState, lastState);
        }
    }

    // ---- Render item -------------------------------------------------------

    public final class FigureLayerRender extends ImageItem {
        protected FigureLayerRender(Unit.UnitChanges changes, Unit.UnitItem last) {
            super(FigureLayer.this, changes, last);
        }
    }

    @Override
    protected final State.ItemState initState() {
        return isAutoSized();
    }

}

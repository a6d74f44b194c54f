/*
 * An abstract figure unit whose size follows its parent: getSize returns the parent's size while
 * one is set and the unit's own size otherwise. When child units are added or removed, their size
 * is registered or unregistered here. initState builds the state through the overridable
 * isAutoSized, so subclasses can return a subclass of ImageState. Items and changes are created as
 * inner objects of a FigureLayer instance.
 */
package com.dradara.layer;

import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.FigureLayer;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

public abstract class ImageFigure extends VisibleUnit {
    protected ImageFigure(ClipState clipContainer, String t) {
        super(clipContainer, t);
    }

    @Override
    public Size getSize() {
        if (getParent() != null) {
            return getParent().getSize();
        }
        return super.getSize();
    }

    @Override
    public final void onChildAdded(Unit child) {
        super.onChildAdded(child);
        addChildState(child.getSize());
    }

    @Override
    public void onChildRemoved(Unit child) {
        super.onChildRemoved(child);
        removeChildState(child.getSize());
    }

    @Override
    protected State.ItemState initState() {
        return isAutoSized();
    }

    protected ImageState isAutoSized() {
        return new ImageState();
    }

    @Override
    public ImageState getState() {
        return (ImageState) super.getState();
    }

    public class ImageState extends VisibleUnit.VisibleUnitState {
        protected ImageState() {
            super();
        }
    }

    public class ImageItem extends VisibleUnit.VisibleUnitItem {
        protected ImageItem(FigureLayer clipItem, UnitChanges layerSizeChanges, UnitItem lastItem) {
            // The qualified clipItem.super call makes clipItem the enclosing instance of the inner
            // superclass, tying this item to that FigureLayer.
            clipItem.super(layerSizeChanges, lastItem);
        }

        @Override
        public Layer.LayerItem getParent() {
            return (Layer.LayerItem) super.getParent();
        }
    }

    public class ImageChanges extends VisibleUnitChanges {
        protected ImageChanges(FigureLayer owner, FigureLayer.FigureLayerState oldState, FigureLayer.FigureLayerState newState) {
            owner.super(oldState, newState);
        }
    }
}

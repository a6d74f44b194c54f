package com.dradara.figure.state;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateGroup;

/**
 * Clip for a selected figure; every owner accessor of its item state resolves to this selector.
 */
public final class FigureSelector extends Clip<SelectorState>
{

    public static final String FIGURE_SELECTOR_ID = "figureSelector";

    private FigureSelector(final SelectorState figure) {
        super(figure, FIGURE_SELECTOR_ID);
    }

    public final class FigureSelectorItemState extends ClipItemState
    {
        protected FigureSelectorItemState() {
            super();
        }

        private FigureSelector getSelector() {
            return FigureSelector.this;
        }

        @Override
        public final Editor getOwnerEditor() {
            return FigureSelector.this;
        }

        @Override
        public final Clip getOwnerClip() {
            return FigureSelector.this;
        }

        @Override
        public final StateContext getOwnerContext() {
            return FigureSelector.this;
        }

        @Override
        public final StateGroup getOwnerGroup() {
            return FigureSelector.this;
        }

        @Override
        public final State getOwnerState() {
            return FigureSelector.this;
        }

        @Override
        public final IState getOwner() {
            return FigureSelector.this;
        }
    }

    public final class FigureSelectorChanges extends ClipChanges
    {
        protected FigureSelectorChanges(final EditorItemChanges editorItemChanges, final EditorItemChanges editorItemChanges2) {
            super(editorItemChanges, editorItemChanges2);
        }
    }

    public final class FigureSelectorBinding extends ClipBinding
    {
        public FigureSelectorBinding(final NodeChanges nodeChanges, final NodeBinding nodeBinding) {
            super(nodeChanges, nodeBinding);
        }
    }

    private FigureSelectorItemState createItemState() {
        return new FigureSelectorItemState();
    }

    /**
     * Both arguments must actually be EditorItemChanges, or the casts throw ClassCastException.
     */
    @Override
    protected final State.ItemChanges initChanges(final State.ItemState itemState, final State.ItemState itemState2) {
        return new FigureSelectorChanges((EditorItemChanges)itemState, (EditorItemChanges)itemState2);
    }

    @Override
    protected final VisualRender createRender(final NodeChanges nodeChanges, final NodeBinding nodeBinding) {
        return new FigureSelectorBinding(nodeChanges, nodeBinding);
    }

    private FigureSelectorItemState currentItemState() {
        return (FigureSelectorItemState)super.getState();
    }

    /**
     * The state accessors all return the one clip state cast to FigureSelectorItemState; a state
     * of another type makes them throw.
     */
    @Override
    public final EditorItemChanges getEditorState() {
        return (FigureSelectorItemState)super.getState();
    }

    @Override
    public final VisualItemState getVisualState() {
        return (FigureSelectorItemState)super.getState();
    }

    @Override
    public final NodeItemState getNodeState() {
        return (FigureSelectorItemState)super.getState();
    }

    @Override
    public final IState.IItemState getState() {
        return (FigureSelectorItemState)super.getState();
    }

    @Override
    public final State.ItemState getItemState() {
        return (FigureSelectorItemState)super.getState();
    }
    
    /**
     * The argument must be a FigureSelectorBinding. The image is sized by the state's size times
     * its scale and is returned blank, since nothing is drawn before the graphics are disposed.
     */
    @Override
    protected final BufferedImage renderImage(final EditorItemState editorItemState) {
        final FigureSelectorBinding figureSelectorBinding = (FigureSelectorBinding)editorItemState;
        final FigureSelectorItemState itemState = (FigureSelectorItemState)figureSelectorBinding.getClipState();
        final Size scale = itemState.size.scale(itemState.scale);
        final BufferedImage image = StateContext.createImage(scale.getIntWidth(), scale.getIntHeight());
        final Graphics2D graphics = image.createGraphics();
        graphics.dispose();
        return image;
    }
    
    @Override
    protected State.ItemState initState() {
        return this.createItemState();
    }
}

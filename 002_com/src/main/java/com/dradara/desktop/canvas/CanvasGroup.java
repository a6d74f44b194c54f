/*
 * Holds a canvas area size and an aspect ratio and derives from them a layout rectangle centred
 * inside the area. getLayout recomputes one shared Layout object on each call from the current
 * size and ratio. CanvasState snapshots the size, the ratio and a freshly computed layout.
 * CanvasChanges compares the group's current values with such a snapshot, part by part, and
 * reports a change when the base container or any part reports one.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.AspectRatio;
import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

/**
 Группа размера, соотношения сторон и положения холста.
 */
public final class CanvasGroup extends StateGroup {
    /**
     * Kept as one instance for the group's life: setCanvasSize writes into it rather than
     * replacing it, so a reference obtained from getCanvasSize sees later updates.
     */
    private Size canvasSize;
    private AspectRatio aspectRatio;
    private Layout layout;

    public CanvasGroup() {
        this.canvasSize = new Size();
        this.aspectRatio = new AspectRatio(0.0, 0.0, false);
        // Output object reused by getLayout, which overwrites it on every call.
        this.layout = new Layout();
    }

    /**
     Размер свободный/рабочей области канвы.
     */
    public final Size getCanvasSize() {
        return canvasSize;
    }

    /**
     * A null argument is replaced by a default Size. Only its width and height are copied in; the
     * passed object itself is not kept.
     */
    public final void setCanvasSize(Size size) {
        if (size == null) {
            size = new Size();
        }
        double width = size.getWidth();
        double height = size.getHeight();
        this.canvasSize.set(width, height);
    }

    private void setSize(double width, double height) {
        this.canvasSize.set(width, height);
    }

    /**
     Обеспечивает настройку соотношения сторон холста.
     */
    public final AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Unlike the size, the passed ratio object itself is stored, so later edits to that instance
     * affect getLayout.
     */
    public final void setAspectRatio(AspectRatio ratio) {
        if (ratio == null) {
            ratio = new AspectRatio();
        }
        this.aspectRatio = ratio;
    }

    /**
     Позиция и размер холста. Сохраняя соотношение сторон, отображаемое по центру в указанном размере области канваса.
     */
    public final Layout getLayout() {
        // Centres the size returned by aspectRatio.in for the area. Example: an 800x600 area and a
        // returned size of 600x600 give x = 400 - 300 = 100 and y = 300 - 300 = 0.
        Size ratio = aspectRatio.in(canvasSize);
        double x = canvasSize.getWidth() / 2 - ratio.getWidth() / 2;
        double y = canvasSize.getHeight() / 2 - ratio.getHeight() / 2;
        // Writes into the shared layout field and returns it, so every caller holds the same
        // object and a later call changes what earlier callers see.
        layout.set(x, y, ratio.getWidth(), ratio.getHeight());
        return layout;
    }

    private static StateContainer.ContainerState newContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState state, State.ItemState state1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final class CanvasChanges extends StateContainer.ContainerChanges {
        /**
         Изменения размера канвы.
         */
        public final Size.SizeChanges sizeChanges;
        /**
         Изменения соотношения сторон.
         */
        public final AspectRatio.AspectRatioChanges aspectRatioChanges;
        /**
         Изменения положения холста.
         */
        public final Layout.LayoutChanges layoutChanges;

        /**
         * Each part compares the group's current value with the matching part of the snapshot.
         * getLayout recomputes first, so the layout comparison uses the position derived from the
         * current size and ratio.
         */
        public CanvasChanges(CanvasState state) {
            super(null, null);
            this.sizeChanges = getCanvasSize().getChanges(state.sizeState);
            this.aspectRatioChanges = getAspectRatio().getChanges(state.aspectRatioState);
            this.layoutChanges = getLayout().getChanges(state.layoutState);
        }

        @Override
        public final boolean hasChanged() {
            // Short-circuits: later parts are not queried once an earlier one reports a change.
            return super.hasChanged()
                    || sizeChanges.hasChanged()
                    || aspectRatioChanges.hasChanged()
                    || layoutChanges.hasChanged();
        }
    }

    public class CanvasState extends StateContainer.ContainerState {
        /**
         Состояние размера холста.
         */
        public final Size.SizeState sizeState;
        /**
         Состояние соотношения сторон холста.
         */
        public final AspectRatio.AspectRatioState aspectRatioState;
        public final Layout.LayoutState layoutState;

        /**
         * The layout state comes from a fresh getLayout call, so it matches the size and ratio
         * captured just before it.
         */
        protected CanvasState() {
            super();
            this.sizeState = getCanvasSize().getState();
            this.aspectRatioState = getAspectRatio().getState();
            this.layoutState = getLayout().getState();
        }
    }

    @Override
    public final CanvasState getState() {
        // Builds a new snapshot on every call.
        return new CanvasState();
    }

    /**
     * A null group falls back to this group's own snapshot.
     */
    private CanvasChanges createChanges(CanvasGroup group) {
        var state = group == null ? getState() : group.getState();
        return new CanvasChanges(state);
    }

    private CanvasChanges createChanges(CanvasState state) {
        if (state == null) {
            state = getState();
        }
        return new CanvasChanges(state);
    }

    @Override
    protected final State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

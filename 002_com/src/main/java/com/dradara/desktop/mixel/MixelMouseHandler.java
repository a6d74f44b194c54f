/*
 * Turns mouse and key input on the mixel canvas into selecting layers and moving or resizing the
 * selected unit. The constructor registers this handler for moved, pressed, released and dragged
 * events, makes the canvas take focus on any mouse event, and clears the selection when Escape is
 * released. Each mouse event is handled while holding the Mixel's monitor: the event point is
 * mapped to a layer, a primary press records a drag start when the visible layer selector is
 * active, later drags reshape the unit relative to that start, and the release either ends the
 * drag or selects the clicked layer. After each handled event the current mixel state becomes the
 * baseline for the next change comparison, so a press must come before drags for anything to move.
 */
package com.dradara.desktop.mixel;

import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.renderlog.MixelCanvasView;
import com.dradara.layer.Layer;
import com.dradara.layer.LayerSelector;
import com.dradara.layer.Mixel;
import com.dradara.layer.Unit;
import com.dradara.layer.VisibleUnit;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.cydebex.core.state.Point;
import org.cydebex.core.state.ScalablePoint;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

public final class MixelMouseHandler implements EventHandler<Event> {

    /**
     * Smallest width and height, in the units of the selected unit's size state, that applyDrag
     * will apply.
     */
    private static final double MIN_UNIT_SIZE = 30.0;
    /**
     * Source of the Mixel, the selected item and layer lookups; every mouse and key path goes
     * through it.
     */
    final MixelController mixelManager;
    private final MixelCanvasView canvasView;
    /**
     * Baseline for mixel.getChanges; replaced with the current state at the end of each handled
     * mouse event.
     */
    private Mixel.MixelState lastState;
    /**
     * Mixel state captured at a qualifying press; non-null only until the next primary release,
     * and every drag delta is measured against it.
     */
    private Mixel.MixelState dragStartState;
    /**
     * Item selected at press time, refreshed after each applied drag step.
     */
    private UnitItem selectedItem;
    /**
     * Distinguishes a click from a drag so the release knows whether to change the selection.
     */
    private boolean dragged = false;
    /**
     * Time of the last drag event let through; starting at 0 means the first drag always passes.
     */
    private long lastDragTime = 0;
    private static final long MIN_DRAG_INTERVAL_MS = 16; // ~60fps

    public MixelMouseHandler(MixelController mixelManager,
            MixelCanvasView canvasView) {
        this.mixelManager = mixelManager;
        this.canvasView = canvasView;
        this.lastState = mixelManager.getMixel().getState();
        Canvas canvas = canvasView.getCanvas();
        // The canvas must be focusable and focused for the key-released handler to receive Escape,
        // so any mouse event pulls focus to it.
        canvas.setFocusTraversable(true);
        canvas.addEventFilter(MouseEvent.ANY, event -> canvas.requestFocus());
        canvas.setOnKeyReleased(new EventHandler<KeyEvent>() {
            private void cancelOnEscape(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ESCAPE)
                    mixelManager.setSelected(null);
            }

            @Override
            public void handle(KeyEvent keyEvent) {
                cancelOnEscape(keyEvent);
            }
        });
        // The same instance receives all four mouse event types and tells them apart by event type
        // in handle.
        canvas.setOnMouseMoved(this);
        canvas.setOnMousePressed(this);
        canvas.setOnMouseReleased(this);
        canvas.setOnMouseDragged(this);
    }

    public MixelController getMixelManager() {
        return this.mixelManager;
    }

    public Mixel getMixel() {
        return this.mixelManager.getMixel();
    }

    private VisibleUnit getSelectedLayer() {
        return this.mixelManager.getSelectedLayer();
    }

    private static void onMouseMoved() {
    }

    // Remembers the state at mouse press when the layer selector tool is active
    private void startDrag() {
        Mixel.MixelState state = this.getMixel().getState();
        // Only a LayerSelectorState whose visible flag is true starts a drag; otherwise
        // dragStartState keeps its previous value.
        if (state.toolState != null
            && state.toolState instanceof LayerSelector.LayerSelectorState
            && ((LayerSelector.LayerSelectorState) state.toolState).visible.value) {
            this.selectedItem = this.getMixelManager().getSelected();
            this.dragStartState = state;
            this.dragged = false;
        }
    }

    // Moves or resizes the selected unit according to the grabbed mouse region
    private void applyDrag() {
        // Without a recorded press state there is no start position or size to offset, so the drag
        // is ignored.
        if (this.dragStartState == null) {
            return;
        }
        this.dragged = true;
        Mixel.MixelState now = this.getMixel().getState();

        // Deltas are taken from the press position rather than the previous event, so throttled
        // drags lose no movement; the next processed drag carries the full offset.
        double deltaX = now.mousePositionState.x - this.dragStartState.mousePositionState.x;
        double deltaY = now.mousePositionState.y - this.dragStartState.mousePositionState.y;

        Point.PointState stateStartPosition = this.dragStartState.toolState.selectedUnitState.positionState;
        Size.SizeState stateStartSize = this.dragStartState.toolState.selectedUnitState.sizeState;

        double x = stateStartPosition.x;
        double y = stateStartPosition.y;
        double width = stateStartSize.width;
        double height = stateStartSize.height;

        // The region grabbed at press decides which edges follow the mouse: CENTER moves the whole
        // unit, edges and corners move one side and grow or shrink the size by the opposite
        // amount.
        LayerSelector.MouseRegion region = ((LayerSelector.LayerSelectorState) this.dragStartState.toolState).getMouseRegionManager().getSelected();
        switch (region.getType()) {
            case CENTER -> {
                x += deltaX;
                y += deltaY;
            }
            // Example: start at (100, 50) with size 200x120 and delta (20, -10) gives x=120,
            // width=180, y=40, height=130, so the bottom-right corner stays fixed.
            case TOP_LEFT -> {
                x += deltaX;
                width -= deltaX;
                y += deltaY;
                height -= deltaY;
            }
            case TOP -> {
                y += deltaY;
                height -= deltaY;
            }
            case TOP_RIGHT -> {
                width += deltaX;
                y += deltaY;
                height -= deltaY;
            }
            case RIGHT -> {
                width += deltaX;
            }
            case BOTTOM_RIGTH -> {
                width += deltaX;
                height += deltaY;
            }
            case BOTTOM -> {
                height += deltaY;
            }
            case BOTTOM_LEFT -> {
                x += deltaX;
                width -= deltaX;
                height += deltaY;
            }
            case LEFT -> {
                x += deltaX;
                width -= deltaX;
            }
        }

        Unit selectedUnit = this.dragStartState.toolState.getOwner().getSelectedUnit();
        // Size is applied only when both sides reach MIN_UNIT_SIZE; the position below is set
        // regardless of that check.
        if (width >= MIN_UNIT_SIZE && height >= MIN_UNIT_SIZE) {
            selectedUnit.setSizeClamped(width, height);
        }
        selectedUnit.getPositionInParent().set(x, y);
        this.selectedItem.refreshAll();
    }

    // Selects the clicked layer unless the press ended a drag
    private void selectLayerOnRelease(Layer layer) {
        this.dragStartState = null;
        if (this.dragged) {
            this.dragged = false;
            return;
        }
        // The layer is compared with the selected layer before asking the controller to look up
        // and select its item.
        if (layer != this.mixelManager.getSelectedLayer()) {
            MixelController mixelManager = this.getMixelManager();
            if (mixelManager.getSelectedLayer() != layer) {
                mixelManager.setSelected(mixelManager.findByUnit(layer));
            }
        }
    }

    /**
     * Builds the event point with the player's current scale; callers unscale it by the mixel
     * scale to reach mixel coordinates.
     */
    private ScalablePoint toScalablePoint(MouseEvent event) {
        Unit mixel = this.getMixel();
        return new ScalablePoint(event.getX(), event.getY(), mixel.getPlayer().getScale().get());
    }

    private void processMouseEvent(MouseEvent event) {
        EventType eventType = event.getEventType();
        if (eventType == MouseEvent.MOUSE_DRAGGED) {
            long currentTime = System.currentTimeMillis();
            // Drags less than MIN_DRAG_INTERVAL_MS after the last accepted one return early,
            // before the lastState update at the end.
            if (currentTime - lastDragTime < MIN_DRAG_INTERVAL_MS) {
                return;
            }
            lastDragTime = currentTime;
        }

        Mixel mixel = this.getMixel();
        Layer layer = mixel.findMouseRegion(this.toScalablePoint(event).unscale(mixel.getScale()));

        if (event.getButton() == MouseButton.PRIMARY) {
            if (eventType == MouseEvent.MOUSE_PRESSED) {
                this.startDrag();
            } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
                this.applyDrag();
            } else if (eventType == MouseEvent.MOUSE_RELEASED) {
                this.selectLayerOnRelease(layer);
            }
        } else if (eventType == MouseEvent.MOUSE_MOVED) {
            onMouseMoved();
        }

        // Changes are computed against the previous baseline before the baseline is replaced; the
        // result's hasChanged value is not used here.
        Mixel.MixelState mixelState = mixel.getState();
        State.ItemChanges itemChanges = mixel.getChanges(this.lastState);
        this.lastState = mixelState;
        itemChanges.hasChanged();
    }

    @Override
    public void handle(Event event) {
        if (event instanceof MouseEvent eventMouse) {
            // The whole event runs under the Mixel's monitor, so state reads and unit updates
            // exclude other code that synchronizes on the same Mixel.
            synchronized (this.getMixel()) {

                EventType eventType = eventMouse.getEventType();

                // Throttle drag events
                if (eventType == MouseEvent.MOUSE_DRAGGED) {
                    // Example: accepted drags at 1000 ms; one at 1010 ms is skipped (10 < 16), one
                    // at 1016 ms is processed and becomes the new reference.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastDragTime < MIN_DRAG_INTERVAL_MS) {
                        return; // Skip this event
                    }
                    lastDragTime = currentTime;
                }

                Mixel mixel = this.getMixel();
                // Hit-tests the canvas point against the mixel's mouse regions to find the layer
                // under the pointer, used only on release.
                Layer layer = mixel.findMouseRegion(
                        new ScalablePoint(eventMouse.getX(), eventMouse.getY(), this.getMixel().getPlayer().getScale().get())
                                .unscale(mixel.getScale()));

                if (eventMouse.getButton() == MouseButton.PRIMARY) {
                    if (eventType == MouseEvent.MOUSE_PRESSED) {
                        // Save state on mouse press for drag
                        Mixel.MixelState pressState = mixel.getState();
                        // Same gate as startDrag: a press without a visible layer selector tool
                        // leaves dragStartState untouched.
                        if (pressState.toolState != null
                            && pressState.toolState instanceof LayerSelector.LayerSelectorState
                            && ((LayerSelector.LayerSelectorState)pressState.toolState).visible.value) {
                            this.selectedItem = this.getMixelManager().getSelected();
                            this.dragStartState = pressState;
                            this.dragged = false;
                        }
                    } else if(eventType == MouseEvent.MOUSE_DRAGGED) {
                        if(this.dragStartState != null) {
                            this.dragged = true; // Mark that dragging occurred
                            Mixel.MixelState now = mixel.getState();

                            double deltaX = now.mousePositionState.x - this.dragStartState.mousePositionState.x;
                            double deltaY = now.mousePositionState.y - this.dragStartState.mousePositionState.y;

                            Point.PointState stateStartPosition = dragStartState.toolState.selectedUnitState.positionState;
                            Size.SizeState stateStartSize = dragStartState.toolState.selectedUnitState.sizeState;

                            double x = stateStartPosition.x;
                            double y = stateStartPosition.y;
                            double width = stateStartSize.width;
                            double height = stateStartSize.height;

                            // Region types are read from the press-time tool state, so the handle
                            // grabbed at press stays in effect for the whole drag.
                            LayerSelector.MouseRegion region = ((LayerSelector.LayerSelectorState) this.dragStartState.toolState).getMouseRegionManager().getSelected();
                            switch (region.getType()) {
                                case CENTER -> {
                                    x += deltaX;
                                    y += deltaY;
                                }
                                case TOP_LEFT -> {
                                    x += deltaX;
                                    width -= deltaX;
                                    y += deltaY;
                                    height -= deltaY;
                                }
                                case TOP -> {
                                    y += deltaY;
                                    height -= deltaY;
                                }
                                case TOP_RIGHT -> {
                                    width += deltaX;
                                    y += deltaY;
                                    height -= deltaY;
                                }
                                case RIGHT -> {
                                    width += deltaX;
                                }
                                case BOTTOM_RIGTH -> {
                                    width += deltaX;
                                    height += deltaY;
                                }
                                case BOTTOM -> {
                                    height += deltaY;
                                }
                                case BOTTOM_LEFT -> {
                                    x += deltaX;
                                    width -= deltaX;
                                    height += deltaY;
                                }
                                case LEFT -> {
                                    x += deltaX;
                                    width -= deltaX;
                                }
                            }

                            // The unit comes from the owner of the press-time tool state, and its
                            // start position and size come from that same snapshot.
                            Unit selectedUnit = this.dragStartState.toolState.getOwner().getSelectedUnit();

                            final double minSize = 30;

                            // Example: a LEFT drag of deltaX=180 on width 200 gives width 20,
                            // below 30, so the size is kept.
                            boolean sizeFits = width >= minSize && height >= minSize;
                            if(sizeFits) {
                                selectedUnit.setSizeClamped(width, height);
                            }

                            // Position follows only when the size was accepted or left unchanged,
                            // as in a CENTER move; in the width-20 example x stays put, so the
                            // right edge does not shift.
                            if(sizeFits || (width == stateStartSize.width && height == stateStartSize.height)) {
                                selectedUnit.getPositionInParent().set(x, y);
                            }
                            // Refreshes the item captured at press so its display reflects the new
                            // size and position.
                            this.selectedItem.refreshAll();
                        }

                    } else if (eventType == MouseEvent.MOUSE_RELEASED) {
                        // Clearing the start state first means drags after this release do nothing
                        // until the next qualifying press.
                        this.dragStartState = null; // Reset drag state
                        if (this.dragged){
                            // If dragging occurred, reset the dragged flag and do not select a layer
                            this.dragged = false;
                        } else if (layer != this.mixelManager.getSelectedLayer()) {
                            // A click on the already selected layer leaves the selection as is.
                            MixelController mixelManager = this.getMixelManager();
                            if (mixelManager.getSelectedLayer() != layer) {
                                mixelManager.setSelected(mixelManager.findByUnit(layer));
                            }
                        }
                    }

                } else if (eventType == MouseEvent.MOUSE_MOVED) {

                }

                // Runs for every mouse event that was not throttled, including non-primary buttons
                // and moves.
                Mixel.MixelState mixelState = mixel.getState();
                State.ItemChanges itemChanges = mixel.getChanges(this.lastState);
                this.lastState = mixelState;
                itemChanges.hasChanged();
            }
        }
    }
}

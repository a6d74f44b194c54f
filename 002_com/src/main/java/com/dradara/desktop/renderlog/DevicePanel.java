/*
 * Composes the preview for one group: a canvas view stacked above a player page built from the
 * group's player. An audio previewer is driven by the same timer that the player page exposes.
 * Scrolling over the canvas steps that timer. The player page and canvas view are registered as
 * children so they follow this page's lifecycle.
 */
package com.dradara.desktop.renderlog;

import com.dradara.desktop.PlayingTimerNode;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.audio.AudioPreviewer;
import com.dradara.desktop.app.ProjectBoundPage;
import com.dradara.desktop.devicelist.PlayerPage;
import com.dradara.project.Project;

import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class DevicePanel extends ProjectBoundPage<VBox> {

    private final VBox pane;
    private final PlayerPage playControl;
    private final MixelCanvasView canvasView;
    private final AudioPreviewer audioPlayback;

    /**
     * Both the canvas view and the player read from the same group passed in here.
     */
    public DevicePanel(Project project, SourceNodeGroup mixel) {
        super(project);

        canvasView = new MixelCanvasView(project, mixel);
        Node canvasPane = canvasView.getPane();
        canvasPane.maxWidth(Double.MAX_VALUE);
        canvasPane.maxHeight(Double.MAX_VALUE);
        VBox.setVgrow(canvasPane, Priority.ALWAYS);
        HBox.setHgrow(canvasPane, Priority.ALWAYS);

        playControl = new PlayerPage(mixel.getPlayer());
        Node pColtrolPanel = playControl.getPane();
        pColtrolPanel.maxWidth(Double.MAX_VALUE);
        HBox.setHgrow(pColtrolPanel, Priority.ALWAYS);

        pane = new VBox(canvasPane, pColtrolPanel);

        // This one timer is shared by the audio previewer and the scroll handler, so scrolling
        // moves the audio and the picture together.
        PlayingTimerNode timer = playControl.getController();
        audioPlayback = new AudioPreviewer(mixel, timer);

        // scrolling over the canvas steps the timer; shift steps by 10
        canvasView.getCanvas().setOnScroll(event -> {
            int delta = event.isShiftDown() ? 10 : 1;
            // A positive deltaY (wheel up) steps backward. Example: shift with wheel up steps -10,
            // and a plain wheel down steps +1. Consuming the event keeps outer panes from
            // scrolling.
            timer.step(event.getDeltaY() > 0 ? -delta : delta);
            event.consume();
        });

        addChildren(playControl, canvasView);
    }

    @Override
    public final VBox getPane() {
        return pane;
    }

    public final PlayerPage getPlayControl() {
        return playControl;
    }

    public final MixelCanvasView getMixelCanvasSeed() {
        return canvasView;
    }

    public final AudioPreviewer getAudioPlayback() {
        return audioPlayback;
    }
}

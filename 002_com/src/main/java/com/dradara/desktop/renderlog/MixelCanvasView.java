/*
 * Renders a group onto a Canvas that tracks its pane's size. Every 5 ms onRefresh first drops
 * cached rendering when the OSM tile status changes, then checks whether plugin loading has frozen
 * the view. Under the group's lock it skips bad sizes and unchanged sessions, asks for a render
 * relative to the previous one, and converts a new BufferedImage into a WritableImage. Drawing is
 * posted to the FX thread. While plugins load, the group is saved as JSON and rendering stops;
 * afterwards the group is restored from that JSON, rolling back to its current JSON if the restore
 * fails.
 */
package com.dradara.desktop.renderlog;

import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.app.MixelPage;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.layer.Mixel;
import com.dradara.project.Project;
import com.dradara.osm.OSMTileService;
import com.dradara.sdk.osm.OSMTileSourceStatus;

import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.cydebex.core.state.Point;
import org.cydebex.core.state.ScalableSize;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixelCanvasView extends MixelPage<Pane> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MixelCanvasView.class);

    /**
     * Used only to nudge the player scale away from its value and back.
     */
    private static final double SCALE_EPSILON = 0.00001;

    private final Pane pane;
    private final Canvas canvas;

    /**
     * Group session last rendered. Zero, and the reset to zero after a freeze, make the next poll
     * render again.
     */
    private long lastSession = 0;
    /**
     * Previous render, passed to getRender so it can report changes. Null asks for a fresh render.
     */
    private Mixel.MixelRender lastState;

    /**
     * Last converted frame. It is reused when a render reports no change.
     */
    private WritableImage image;

    private final OSMTileSourceStatus.Changer statusChanger;

    private boolean frozen = false;
    /**
     * Starts at Long.MIN_VALUE, so the first freeze check sees a new plugin session.
     */
    private long pluginSession = Long.MIN_VALUE;
    /**
     * JSON of the group taken when a freeze starts. It is non-null only while frozen.
     */
    private JSONObject frozenSnapshot;

    public MixelCanvasView(Project project, SourceNodeGroup mixel) {
        super(project, mixel);
        double scale = mixel.getPlayer().getScale().get();
        // The scale passes through two changes and ends at its original value.
        mixel.getPlayer().getScale().set(SCALE_EPSILON);
        mixel.getPlayer().getScale().set(scale);
        canvas = new Canvas();
        pane = new Pane(canvas);

        // Each size change resizes the canvas and refits the group to the new bounds.
        pane.widthProperty().addListener((observable, oldValue, newValue) -> {
            canvas.setWidth(newValue.doubleValue());
            resizeMixel();
        });
        pane.heightProperty().addListener((observable, oldValue, newValue) -> {
            canvas.setHeight(newValue.doubleValue());
            resizeMixel();
        });

        Color colorBackground = Color.web("#525252");
        BackgroundFill fillBackground = //
                new BackgroundFill(colorBackground, null, null);
        pane.setBackground(new Background(fillBackground));

        this.statusChanger = OSMTileService.instance().getStatus().createChanger();
    }

    @Override
    protected final long refreshIntervalMillis() {
        return 5L;
    }

    @Override
    public Pane getPane() {
        return pane;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    private void resizeMixel() {
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        getMixel().fitToBounds(width, height);
    }

    /**
     * A null image draws nothing and does not clear the canvas. Otherwise the image is drawn at
     * the position scaled by the render's scale state.
     */
    private void drawState(Mixel.MixelRender state, WritableImage image) {
        if (image == null) {
            return;
        }
        Mixel.MixelState mixelState = state.getState();

        GraphicsContext gc = canvas.getGraphicsContext2D();

        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        Point.PointState coordinate = mixelState.positionState;
        Point translate = coordinate.scale(mixelState.scaleState);
        gc.drawImage(image, translate.getX(), translate.getY());

    }

    /**
     * Runs the same render steps as onRefresh, without taking the group's lock.
     */
    private void renderIfChanged() {
        if (ScalableSize.isBad(canvas.getWidth(), canvas.getHeight(), 5)) {
            return;
        }
        Mixel mixel = getMixel();
        if (mixel.getSize().isBad()) {
            return;
        }
        if (lastSession == mixel.getSession()) {
            return;
        }
        lastSession = mixel.getSession();
        Mixel.MixelRender state = mixel.getRender(lastState);
        if (state.getChanges().hasChanged()) {
            lastState = state;
            mixel.ensureImage(state);

            BufferedImage imageORI = state.getImage();
            if (imageORI != null) {
                int width = imageORI.getWidth();
                int height = imageORI.getHeight();

                // Copies width*height ARGB ints row by row; for example, a 200x100 image gives
                // 20000 ints backing the new WritableImage.
                IntBuffer buf = IntBuffer.wrap(imageORI.getRGB(0, 0, width, height, null, 0, width));
                PixelFormat<IntBuffer> format = PixelFormat.getIntArgbPreInstance();
                PixelBuffer<IntBuffer> pixelBuffer = new PixelBuffer<>(width, height, buf, format);
                image = new WritableImage(pixelBuffer);
            }
            // Captures the current frame, so later changes to the field do not alter the queued
            // draw.
            WritableImage icopy = image;
            Platform.runLater(() -> drawState(state, icopy));
            getDradara();
        } else {
            WritableImage icopy = image;
            Platform.runLater(() -> drawState(state, icopy));
        }
    }

    @Override
    public final void onRefresh() {
        // A tile status change drops the previous render, the frame and the group cache, forcing a
        // full render on this or a later poll.
        if (statusChanger.hasChanged()) {
            lastState = null;
            image = null;
            getMixel().cleanCache();
            statusChanger.save();
        }

        // While frozen, nothing is rendered.
        if (handlePluginFreeze()) {
            return;
        }

        // Locks the same group object that the freeze code locks, so a snapshot or restore never
        // overlaps a render.
        synchronized (getMixel()) {
            if (ScalableSize.isBad(canvas.getWidth(), canvas.getHeight(), 5)) {
                return;
            }
            Mixel mixel = getMixel();
            if (mixel.getSize().isBad()) {
                return;
            }
            if (lastSession == mixel.getSession()) {
                return;
            }
            lastSession = mixel.getSession();
            Mixel.MixelRender state = mixel.getRender(lastState);
            if (state.getChanges().hasChanged()) {
                // lastState moves forward only when the render reports changes.
                lastState = state;
                mixel.ensureImage(state);

                BufferedImage imageORI = state.getImage();
                if (imageORI != null) {
                    int width = imageORI.getWidth();
                    int height = imageORI.getHeight();

                    IntBuffer buf = IntBuffer.wrap(imageORI.getRGB(0, 0, width, height, null, 0, width));
                    PixelFormat<IntBuffer> format = PixelFormat.getIntArgbPreInstance();
                    PixelBuffer<IntBuffer> pixelBuffer = new PixelBuffer<>(width, height, buf, format);
                    image = new WritableImage(pixelBuffer);
                }
                WritableImage icopy = image;
                Platform.runLater(() -> drawState(state, icopy));
                getDradara();
            } else {
                WritableImage icopy = image;
                Platform.runLater(() -> drawState(state, icopy));
            }
        }
    }

    /**
     * Snapshots the mixel while plugins are loading and restores it once loading
     * is over. Returns true while the view is frozen.
     */
    private boolean handlePluginFreeze() {
        // Without a main window the view never freezes.
        MainWindow dradara = getDradara();
        if (dradara == null) {
            return false;
        }
        PluginRegistry plagins = dradara.getPlagins();
        long session = plagins.getSession();
        // Freeze state changes only when the plugin session moves; otherwise the last answer is
        // returned.
        if (session == pluginSession) {
            return frozen;
        }
        pluginSession = session;

        boolean loading = plagins.getLoadingCount() > 0;
        // frozen becomes true only after the snapshot succeeds. A failed snapshot leaves the view
        // live until the plugin session moves again.
        if (loading && !frozen) {
            Mixel mixel = getMixel();
            synchronized (mixel) {
                try {
                    frozenSnapshot = mixel.toJSON();
                    frozen = true;
                    LOGGER.debug("MixelCanvasSeed: enter freeze (plugins reloading)");
                } catch (Throwable e) {
                    LOGGER.error("MixelCanvasSeed: failed to snapshot mixel for freeze: {}", //
                            e.getMessage(), e);
                    frozenSnapshot = null;
                }
            }
        } else if (!loading && frozen) {
            Mixel mixel = getMixel();
            boolean appliedRestore = false;
            synchronized (mixel) {
                if (frozenSnapshot != null) {
                    // A copy of the current group, kept to roll back to if applying the snapshot
                    // fails.
                    JSONObject current = null;
                    try {
                        current = mixel.toJSON();
                    } catch (Throwable e) {
                        LOGGER.debug("MixelCanvasSeed: no rollback copy of mixel: {}", e.getMessage());
                    }
                    try {
                        mixel.clearAll();
                        mixel.fromJSON(frozenSnapshot);
                        appliedRestore = true;
                        LOGGER.debug("MixelCanvasSeed: exit freeze (mixel restored from snapshot)");
                    } catch (Throwable e) {
                        LOGGER.error("MixelCanvasSeed: failed to restore mixel from snapshot: {}", //
                                e.getMessage(), e);
                        if (current != null) {
                            try {
                                mixel.clearAll();
                                mixel.fromJSON(current);
                            } catch (Throwable e2) {
                                LOGGER.error("MixelCanvasSeed: failed to roll back mixel: {}", //
                                        e2.getMessage(), e2);
                            }
                        }
                    }
                }
                // Runs whether or not the restore worked. Resetting lastState and lastSession
                // makes the next poll render from scratch.
                frozenSnapshot = null;
                frozen = false;
                lastState = null;
                lastSession = 0;
            }
            if (appliedRestore) {
                LOGGER.debug("MixelCanvasSeed: mixel.session bumped after fromJSON; " //
                        + "consumers re-sync via state poll");
            }
        }
        return frozen;
    }
}

/*
 * One track of the mixer, holding a list of panel layers and a frame manager. After its own
 * layout, the track passes its layout on to the layers. render draws the panels of a TrackState
 * snapshot into a track-sized image and attaches it to that snapshot. TrackState snapshots the
 * layers with itself as their parent, and TrackChanges builds the layers' change set from such a
 * snapshot.
 */
package com.dradara.desktop.canvas;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Одна дорожка. Содержит слои-панели.
 */
public class Track extends Element2 {

    protected static final Logger log = LoggerFactory.getLogger(Track.class);
    private final Object lock2 = new Object();
    private final Panels layers;
    private final TrackFrameManager frames;
    private TrackFrame frame;

    public Track() {
        super("track");
        layers = new Panels();
        frames = new TrackFrameManager();
    }

    public TrackFrameManager getFrameManager() {
        return frames;
    }

    /**
     * Панели с данными.
     */
    public Panels getLayers() {
        return layers;
    }

    public TrackFrame getFrame() {
        return frame;
    }

    /**
     Возвращает признак успешности добавления.
     */
    private boolean hasLayer(Panel panel) {
        return getLayers().append(panel);
    }

    @Override
    protected final void onAfterLayout() {
        super.onAfterLayout();
        // Runs after the base layout, so the layers receive the track's updated area.
        getLayers().applyLayout(getLayout());
    }

    /**
     * Follows the same steps as the per-track pass in Mixel.renderMixel. A size rejected by
     * Size.isBad ends without an image. Otherwise, panels with images are drawn at their positions
     * in snapshot order.
     */
    private void render(TrackState trackState) {
        var size = trackState.layoutState.size;
        if (Size.isBad(size.width, size.height)) {
            return;
        }
        BufferedImage img = new BufferedImage(
                (int) trackState.layoutState.size.width,
                (int) trackState.layoutState.size.height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        Panels layers = getLayers();
        for (Panel.PanelState stateLayer : (Panel.PanelState[]) trackState.layersState.childStates) {
            for (Panel layer : layers) {
                if (layer.getId().get().longValue() != stateLayer.idState.value) {
                    continue;
                }
                layer.createChanges(stateLayer);
            }
        }

        for (Panel.PanelState stateLayer : (Panel.PanelState[]) trackState.layersState.childStates) {
            if (stateLayer.getImage() == null) {
                continue;
            }
            g2d.drawImage(stateLayer.getImage(), (int) stateLayer.layoutState.position.x, (int) stateLayer.layoutState.position.y, null);
        }
        g2d.dispose();
        trackState.setImage(img);
    }


    public final class TrackChanges extends ElementChanges {
        /**
         Чейнджесы всех детей.
         */
        public final Panels.PanelsChanges layerChanges;

        public TrackChanges(TrackState state) {
            super();
            // Built through the layers' own PanelsChanges with the snapshot's layer state, so the
            // comparison is made against this track's current layers.
            layerChanges = Track.this.getLayers().new PanelsChanges(state.layersState);
        }

        @Override
        public final boolean hasChanged() {
            // The base result is checked first; the layers are consulted only when it reports no
            // change.
            return super.hasChanged() || layerChanges.hasChanged();
        }
    }

    @Override
    public StateContainer.ContainerState getState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private static StateContainer.ContainerState newContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState state, State.ItemState state1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final class TrackState extends ElementState<Document2.DocumentState> {
        /**
         Состояние дочерних элементов.
         */
        public final Panels.PanelsState layersState;
        private Document2.DocumentState tracks;

        /**
         * The layer snapshot takes this track state as its parent. The tracks field is separate
         * from the parent and stays null until setTracks is called.
         */
        protected TrackState(Document2.DocumentState parent) {
            super(parent);
            this.layersState = Track.this.getLayers().createState(this);
        }

        public final Document2.DocumentState getTracks() {
            return tracks;
        }

        public final void setTracks(Document2.DocumentState tracks) {
            this.tracks = tracks;
        }
    }

    public final TrackState createState(Document2.DocumentState parent) {
        return new TrackState(parent);
    }

    private TrackChanges createChanges(TrackState state) {
        var changes = new TrackChanges(state);
        return changes;
    }

    @Override
    public final Element2.ElementChanges createChanges(ElementState state) {
        // Pattern match: only a TrackState yields changes; any other state, or null, yields null.
        if (state instanceof TrackState _state) {
            return new TrackChanges(_state);
        }
        return null;
    }

    @Override
    protected State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

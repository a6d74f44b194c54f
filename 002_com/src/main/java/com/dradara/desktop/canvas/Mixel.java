/*
 * Combines several tracks into one element with a shared period, a playback position, a time zone
 * id and a canvas layout. After each layout pass the element's area is split into equal horizontal
 * bands, one per track, stacked from the top. MixelState snapshots the period, the time zone, the
 * position adjusted through Time.fix against the period, and the track tree. renderMixel uses such
 * a snapshot to draw each track's panels into a track image, then draws the track images into one
 * image for the whole element. onBeforeLayout stores a snapshot in the state field, and
 * onAfterLayout reads it and clears it.
 */
package com.dradara.desktop.canvas;

import com.dradara.project.Project;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.Time;
import org.cydebex.core.state.TimeZoneId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 Совмещает несколько дорожек.
 <p>
 Основной аспект/задача - позиция на общем таймингу.
 */
public class Mixel extends Element2 {

    private static final Logger logger = LoggerFactory.getLogger(Mixel.class);
    private final List<ChangeListener2> listeners = new ArrayList<>();
    private final List<TrackListener> trackListeners = new ArrayList<>();
    /**
     Инстанс проекта.
     */
    private final Project project;
    /**
     Дорожки.
     */
    private final Document2 tracks;
    /**
     * Null when the element is built through the project-only constructor.
     */
    private final Layout canvasLayout;
    private final Period period;
    private final Time position;
    /**
     Идентификатор часового пояса.
     */
    private final TimeZoneId timeZoneId;
    /**
     * Set in onBeforeLayout and cleared at the end of onAfterLayout.
     */
    private MixelState state;

    private Mixel(Project project, Layout canvasLayout) {

        super("mixel");
        this.project = project;
        this.canvasLayout = canvasLayout;
        this.tracks = new Document2();
        this.period = new Period();
        this.timeZoneId = new TimeZoneId();
        this.position = new Time();
        // The position starts at the period's start time.
        position.set(period.getStartTime());

    }

    private Mixel(Project project) {
        this(project, (Layout) null);
    }

    /**
     * Places the canvas at the origin with the given width and height. canvasSize must not be
     * null, because its width is read before the delegated constructor runs.
     */
    private Mixel(Project project, Size canvasSize) {
        this(project, new Layout(0, 0, canvasSize.getWidth(), canvasSize.getHeight()));
    }

    public Project getProject() {
        return project;
    }

    public Layout getCanvasLayout() {
        return canvasLayout;
    }

    /**
     * Size of the element's own layout, not of canvasLayout.
     */
    public Size getSize() {
        return getLayout().getSize();
    }

    public Document2 getTracks() {
        return tracks;
    }

    public Period getPeriod() {
        return period;
    }

    public TimeZoneId getTimeZoneId() {
        return timeZoneId;
    }

    public Time getPosition() {
        return position;
    }

    /**
     Добавить слушатель изменений для объекта.
     */
    private void addChangeListener(ChangeListener2 listener) {
        listeners.add(listener);
    }

    /**
     * List.remove drops only the first equal entry.
     */
    private void removeChangeListener(ChangeListener2 listener) {
        listeners.remove(listener);
    }

    private void notifyChangeListeners() {
        for (ChangeListener2 listener : listeners) {
        }
    }

    /**
     Добавить слушатель изменений для треков.
     */
    private void createChanges(TrackListener trackListener) {
        // The list accepts duplicates, so adding the same listener twice registers it twice.
        trackListeners.add(trackListener);
    }

    private void removeTrackListener(TrackListener trackListener) {
        trackListeners.remove(trackListener);
    }


    private void notifyTrackListeners() {
        for (TrackListener trackListener : trackListeners) {
        }
    }

    @Override
    protected final void onBeforeLayout() {
        // Takes the snapshot before layout runs, so onAfterLayout has the values from before this
        // pass.
        state = getState();
    }

    @Override
    protected final void onAfterLayout() {
        // Base layout runs first, so getLayout returns this pass's area before it is divided.
        super.onAfterLayout();

        int trackCount = getTracks().size();
        // With no tracks, returns before the height is divided by the track count.
        if (trackCount == 0) {
            return;
        }

        double width = getLayout().getWidth();
        // Each track gets an equal share of the height. Example: height 300 with 3 tracks gives
        // bands of 100 with tops at 0, 100 and 200, each at full width.
        double height = getLayout().getHeight() / trackCount;
        int index = 0;

        for (Track track : getTracks()) {
            double top = height * index;
            // The track's canvas position and its applied layout share the same top, with x fixed
            // at 0.
            track.getPositionInCanvas().set(0, top);
            track.applyLayout(0, top, width, height);
            index++;
        }

        if (this.state != null) {
            Mixel.MixelState oldstate = this.state;
            Mixel.MixelChanges changes = new MixelChanges();
            if (changes.hasChanged()) {
                for (TrackListener listener : trackListeners) {
                }
            }
        }
        // Cleared so the next pass does not see this pass's snapshot.
        state = null;
    }


    /**
     * Runs two passes. For each track snapshot, it finds the live track with the same id, skips
     * sizes rejected by Size.isBad, and draws each panel snapshot that has an image into a
     * track-sized ARGB image. It then draws every track image into an image the size of the
     * element, at the track's offset in its parent plus its own layout position. A null snapshot
     * does nothing.
     */
    private void renderMixel(MixelState mixelState) {
        if (mixelState == null) {
            return;
        }
        var document = getTracks();
        for (Track.TrackState trackState : (Track.TrackState[]) mixelState.tracksState.childStates) {
            for (Track track : document) {
                // Matching is by id value, so a snapshot whose id matches no live track produces
                // no image.
                if (track.getId().get().longValue() != trackState.idState.value) {
                    continue;
                }
                var size = trackState.layoutState.size;
                if (Size.isBad(size.width, size.height)) {
                    continue;
                }
                // Sizes are truncated to int; for example, 120.9 becomes 120.
                BufferedImage img = new BufferedImage(
                        (int) trackState.layoutState.size.width,
                        (int) trackState.layoutState.size.height,
                        BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = img.createGraphics();
                Panels layers = track.getLayers();
                for (Panel.PanelState stateLayer : (Panel.PanelState[]) trackState.layersState.childStates) {
                    for (Panel layer : layers) {
                        if (layer.getId().get().longValue() != stateLayer.idState.value) {
                            continue;
                        }
                        // Each live panel whose id matches a panel snapshot builds changes against
                        // it before drawing starts.
                        layer.createChanges(stateLayer);
                    }
                }

                // Panels are drawn in snapshot order, so later panels paint over earlier ones
                // where they overlap.
                for (Panel.PanelState stateLayer : (Panel.PanelState[]) trackState.layersState.childStates) {
                    if (stateLayer.getImage() == null) {
                        continue;
                    }
                    g2d.drawImage(stateLayer.getImage(), (int) stateLayer.layoutState.position.x, (int) stateLayer.layoutState.position.y, null);
                }
                g2d.dispose();
                trackState.setImage(img);
            }
        }

        BufferedImage img = new BufferedImage(
                (int) mixelState.layoutState.size.width,
                (int) mixelState.layoutState.size.height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        for (Track.TrackState trackState : (Track.TrackState[]) mixelState.tracksState.childStates) {
            if (trackState.getImage() == null) {
                continue;
            }
            // Example: a parent offset of (0, 100) and a layout position of (0, 0) draw the track
            // at (0, 100).
            double x = trackState.layoutInParentState.position.x + trackState.layoutState.position.x;
            double y = trackState.layoutInParentState.position.y + trackState.layoutState.position.y;
            g2d.drawImage(trackState.getImage(), (int)x, (int)y, null);
        }
        g2d.dispose();
        mixelState.setImage(img);
    }


    /**
     * Compares panels by identity, not equals. Returns the first track holding the panel, or null.
     */
    private Track findTrackOf(Panel panel) {
        for (Track track : getTracks()) {
            for (Panel layer : track.getLayers()) {
                if (layer == panel) {
                    return track;
                }
            }
        }
        return null;
    }

    /**
     Возвращает признак успешности добавления.
     */
    private boolean containsLayer(Panel panel) {
        Track target = null;
        for (Track track : getTracks()) {
            for (Panel layer : track.getLayers()) {
                if (layer == panel) {
                    target = track;
                    break;
                }
            }
            if (target != null) {
                break;
            }
        }
        if (target == null) {
            return false;
        }
        return target.getLayers().append(panel);
    }

    public interface ChangeListener2 {
        void onChange();
    }

    public interface TrackListener {
        void onTrackChange();
    }

    public class MixelState extends Element2.ElementState {
        public final Period.PeriodState periodState;
        /**
         Дерево дорожек.
         */
        public final Document2.DocumentState tracksState;
        public final TimeZoneId.TimeZoneIdState timeZoneState;
        public final Period period;
        public final Time.TimeState positionState2;
        private MixelChanges changes;

        /**
         * Snapshot order: the period state, a Period rebuilt from it, the time zone, the position,
         * and last the track tree, which receives this state as its parent.
         */
        protected MixelState() {
            super(null);
            this.periodState = getPeriod().getState();
            this.period = new Period(periodState);
            this.timeZoneState = getTimeZoneId().getState();
            // Time.fix is applied to the value returned by clone, and the state is taken from that
            // result.
            this.positionState2 = getPosition().clone().fix(getPeriod()).getState();
            this.tracksState = getTracks().newState(this);
        }

        public MixelChanges getChanges() {
            return changes;
        }

        public void setChanges(MixelChanges changes) {
            this.changes = changes;
        }

    }

    public class MixelChanges extends Element2.ElementChanges {
        public Period.PeriodChanges periodChanges;
        public TimeZoneId.TimeZoneIdChanges timeZoneChanges;
        public Time.TimeChanges positionChanges2;
        public Document2.DocumentChanges tracksChanges;

        public MixelChanges() {

        }

        @Override
        public boolean hasChanged() {
            // Short-circuits: later parts are not queried once an earlier one reports a change.
            return super.hasChanged()
                    || periodChanges.hasChanged()
                    || timeZoneChanges.hasChanged()
                    || positionChanges2.hasChanged()
                    || tracksChanges.hasChanged();
        }
    }

    @Override
    public MixelState getState() {
        // Each call builds a new snapshot, including a new snapshot of the whole track tree.
        return new MixelState();
    }

    private MixelChanges changesFor(Mixel mixel) {
        var state = mixel == null ? getState() : mixel.getState();
        return newChanges();
    }

    private MixelChanges newChanges() {
        return new MixelChanges();
    }

    @Override
    public final Element2.ElementChanges createChanges(ElementState state) {
        if (state instanceof MixelState) {
            var _state = (MixelState) state;
            return new MixelChanges();
        }
        return null;
    }

    private static StateContainer.ContainerState newContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState state, State.ItemState state1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

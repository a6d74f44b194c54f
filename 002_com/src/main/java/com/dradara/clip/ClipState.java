/*
 * Wraps a source node as a player. Its size comes from the source image or the project canvas, and
 * its time range comes from the node's date-time, with an optional manual override. The manual
 * period is seeded from the source period at construction, and getPeriod picks between the two by
 * the override flag. The title, flag, manual period and speed form the saveable group. duplicate
 * copies this extra state and toJSON/fromJSON persist it, while the inner snapshot and changes
 * classes add the title and override flag to the base player's change tracking.
 */
package com.dradara.clip;

import com.dradara.layer.Player;
import com.dradara.project.Project;
import com.dradara.sensor.ImageSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.context.ContextLocator;
import com.dradara.sdk.i18n.Localization;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.PeriodPosition;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StringState;
import org.json.JSONObject;

public class ClipState extends Player {

    /**
     * Fallback canvas size, used by sizeOf when the node is not an image and has no project.
     */
    public static final int DEFAULT_WIDTH = 1920;
    public static final int DEFAULT_HEIGHT = 1080;

    private final SourceNode source;
    private final StringState sourceTitle;

    /**
     * When true, getPeriod returns manualPeriod instead of the period derived from the source.
     */
    private final BooleanState overridePeriod;
    private final PeriodPosition manualPeriod = new PeriodPosition();

    /**
     * sizeOf and periodOf are static because they run inside the super call, before any field is
     * set. The time zone is set from the application localization, not from the source.
     */
    public ClipState(SourceNode node, boolean shared) {
        super(sizeOf(node),
                periodOf(node),
                ContextLocator.getCurrent().getContext(),
                shared);
        this.source = node;
        sourceTitle = new StringState(node.getTitle());
        overridePeriod = new BooleanState(false);
        getTimeZoneId().set(Localization.instance().getTimeZone());

        addChildState(sourceTitle, overridePeriod, manualPeriod);
        defineChildStateGroup("saveable", sourceTitle, overridePeriod, manualPeriod, getSpeedState());

        // This runs while the override is still false, so super.getPeriod() is the source period
        // and the manual period starts equal to it. For example, a source starting at 10:00 and
        // lasting 5 minutes gives a manual start of 10:00 and a duration of 5 minutes, so turning
        // the override on changes nothing until the manual period is edited.
        syncManualPeriod(super.getPeriod());
    }

    public BooleanState getOverrideEnabled() {
        return overridePeriod;
    }

    public PeriodPosition getManualPeriod() {
        return manualPeriod;
    }

    /**
     * The returned object depends on the flag, so a reference kept across a toggle of the override
     * still points at the period it was taken from.
     */
    @Override
    public PeriodPosition getPeriod() {
        if (overridePeriod.get()) {
            return manualPeriod;
        }
        return super.getPeriod();
    }

    /**
     * Copies the start and duration values rather than the object, so later edits to manualPeriod
     * leave the source's period untouched.
     */
    private void syncManualPeriod(Period source) {
        manualPeriod.getStart().set(source.getStartTime());
        manualPeriod.getDuration().set(source.getDuration().get());
    }

    /**
     * Adds the source device's session to the player's own session.
     */
    @Override
    public long getSession() {
        return super.getSession() + source.getDevice().getSession();
    }

    /**
     * Assumes the source is a ProjectItem; any other SourceNode makes the cast throw
     * ClassCastException.
     */
    public Project getProject() {
        return ((ProjectItem) source).getProject();
    }

    public SourceNode getSource() {
        return source;
    }

    public StringState getSourceTitle() {
        return sourceTitle;
    }

    /**
     * Builds a fresh clip on the same source, which re-seeds its manual period from the source. It
     * then overwrites the viewport, speed, override flag and manual start and duration from this
     * clip. The title is the one the constructor takes from the node, not this clip's current
     * title.
     */
    public final ClipState duplicate(boolean shared) {
        ClipState cloned = new ClipState(this.source, shared);
        cloned.getViewPort().set(getViewPort());
        cloned.setSpeed(getSpeed());
        cloned.getOverrideEnabled().set(overridePeriod.get());
        cloned.manualPeriod.getStart().set(manualPeriod.getStartTime());
        cloned.manualPeriod.getDuration().set(manualPeriod.getDuration().get());
        return cloned;
    }

    /**
     * Writes the effective period. With the override off, startTime and duration are the source's
     * period, so a later fromJSON loads those values into manualPeriod.
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        jsonObject.put("overridePeriod", overridePeriod.get());
        Period resultPeriod = getPeriod();
        jsonObject.put("startTime", resultPeriod.getStartTime());
        jsonObject.put("duration", resultPeriod.getDuration().get());
        return jsonObject;
    }

    /**
     * Each key is optional. A missing key leaves the current value, which for the period fields is
     * the source period seeded by the constructor.
     */
    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        if (json.has("overridePeriod")) {
            overridePeriod.set(json.getBoolean("overridePeriod"));
        }
        if (json.has("startTime")) {
            manualPeriod.getStart().set(json.getLong("startTime"));
        }
        if (json.has("duration")) {
            manualPeriod.getDuration().set(json.getLong("duration"));
        }
    }

    /**
     * Snapshots are inner instances, so each one reads this clip's title and override states when
     * it is created.
     */
    @Override
    protected final PlayerState createState() {
        return new StateSnapshot();
    }

    @Override
    public StateSnapshot getState() {
        return (StateSnapshot) super.getState();
    }

    /**
     * Picks a size in this order: the image size for an ImageSource, then the project's canvas,
     * then 1920 by 1080 when the node or its project is null. A non-image node that is not a
     * ProjectItem makes the cast throw.
     */
    private static Size sizeOf(SourceNode node){
        if(node instanceof ImageSource){
            return new Size(((ImageSource) node).getImageSize());
        }

        Project project = node == null ? null : ((ProjectItem) node).getProject();
        int width = project == null ? DEFAULT_WIDTH : project.getSettings().getCanvasWidth();
        int height = project == null ? DEFAULT_HEIGHT : project.getSettings().getCanvasHeight();

        return new Size(width, height);
    }

    /**
     * Uses the node's date-time converted to a UTC position.
     */
    private static PeriodPosition periodOf(SourceNode node){
        return node.getDateTime().utcPosition();
    }

    /**
     * Captures the title and override states at construction, on top of the base player state.
     */
    public class StateSnapshot extends PlayerState {

        public final StringState.StringStateState titleState;
        public final BooleanState.BooleanStateState overrideEnabledState;

        protected StateSnapshot(){
            titleState = getSourceTitle().getState();
            overrideEnabledState = getOverrideEnabled().getState();
        }
    }

    /**
     * Pairs two snapshots into a ChangesSnapshot; both must be StateSnapshot instances or the
     * casts throw.
     */
    @Override
    protected State.ItemChanges initChanges(State.ItemState beforeState, State.ItemState afterState) {
        return new ChangesSnapshot((StateSnapshot) beforeState, (StateSnapshot) afterState);
    }

    public final class ChangesSnapshot extends PlayerChanges {

        public final StringState.StringStateChanges titleChanges;
        public final BooleanState.BooleanStateChanges overrideChanges;

        protected ChangesSnapshot(StateSnapshot before, StateSnapshot after){
            super(before, after);
            titleChanges = getSourceTitle().getChanges(before.titleState, after.titleState);
            overrideChanges = getOverrideEnabled().getChanges(before.overrideEnabledState, after.overrideEnabledState);
        }

        /**
         * Reports a change when the base player state, the title or the override flag changed.
         */
        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || titleChanges.hasChanged() || overrideChanges.hasChanged();
        }
    }

    @Override
    public final PlayerChanges diffStates(State.ItemState attribute1, State.ItemState attribute2) {
        return super.diffStates(attribute1, attribute2);
    }

    /**
     * Returns a full copy instead of altering this instance, so the receiver keeps its own shared
     * setting.
     */
    @Override
    public final Player withShared(boolean shared){
        return duplicate(shared);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState attribute1, State.ItemState attribute2) {
        return super.diffStates(attribute1, attribute2);
    }

    /**
     * Routes state creation through createState, so both entry points yield a StateSnapshot.
     */
    @Override
    protected State.ItemState initState(){
        return createState();
    }

}

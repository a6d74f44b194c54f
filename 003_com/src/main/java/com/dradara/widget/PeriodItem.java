/*
 * Timeline player item built from a source node. Its size comes from an image source's image size
 * or the project canvas, with 1920x1080 as the default, and its base period is the source
 * date-time in UTC. Title, override flag and its own period position are child states in the
 * "saveable" group, together with the speed state. getPeriod returns the item's own position when
 * the override flag is on and the base period otherwise, and toJSON saves that effective period.
 * getSession adds the source device's session to the item's own.
 */
package com.dradara.widget;

import com.dradara.context.ContextLocator;
import com.dradara.project.Project;
import com.dradara.layer.Player;
import com.dradara.sensor.ImageSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.i18n.Localization;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.State;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.PeriodPosition;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.StringState;
import org.json.JSONObject;

/**
 * Элемент таймлайна.
 *
 * <p>Строится по источнику {@link SourceNode}; может хранить собственную позицию,
 * заменяющую позицию таймлайна.</p>
 */
public final class PeriodItem extends Player {

    /**
     * Used when the source has no project.
     */
    public static final int DEFAULT_WIDTH = 1920;
    public static final int DEFAULT_HEIGHT = 1080;

    private final SourceNode source;

    private final StringState title;

    /**
     * Starts as false, so the base period from the source is in effect until the flag is set.
     */
    private final BooleanState overridePeriod = new BooleanState(false);
    private final PeriodPosition periodPosition = new PeriodPosition();

    private PeriodItem(SourceNode source, boolean copyEmbeddings) {
        super(resolveSize(source), resolvePeriod(source),
                ContextLocator.getCurrent().getContext(), copyEmbeddings);
        this.source = source;

        title = new StringState(source.getTitle());
        // The player's time zone is set from the localization settings, not from the source.
        getTimeZoneId().set(Localization.instance().getTimeZone());

        State[] publicStates = {
                title,
                overridePeriod,
                periodPosition
        };

        addChildState(publicStates);
        defineChildStateGroup("saveable",
                title,
                overridePeriod,
                periodPosition,
                getSpeedState()
        );

        // super.getPeriod is named explicitly so the item's own position is filled from the base
        // period. Switching the override on therefore starts from the same start and duration.
        periodPosition(super.getPeriod());
    }

    private static Size resolveSize(SourceNode source) {
        // An image source sets the size from its image, and the project canvas is not read.
        if (source instanceof ImageSource img) {
            return new Size(img.getImageSize());
        }
        // A source that is not an image must be a ProjectItem for this cast; a null source falls
        // back to the default size.
        Project project = source == null ? null : ((ProjectItem) source).getProject();
        int w = project == null ? DEFAULT_WIDTH : project.getSettings().getCanvasWidth();
        int h = project == null ? DEFAULT_HEIGHT : project.getSettings().getCanvasHeight();
        return new Size(w, h);
    }

    private static PeriodPosition resolvePeriod(SourceNode source) {
        return source.getDateTime().utcPosition();
    }

    /**
     * Переключатель пользовательской позиции ({@link PeriodPosition})
     * вместо значений источника и таймлайна.
     */
    public BooleanState getProvider() {
        return overridePeriod;
    }

    private PeriodPosition newChanger() {
        return periodPosition;
    }

    @Override
    public PeriodPosition getPeriod() {
        // For example, with the flag false this returns the base period from the source; with it
        // true it returns periodPosition.
        return getProvider().get()
                ? newChanger()
                : super.getPeriod();
    }

    private void periodPosition(Period source) {
        // Start and duration are copied as values into periodPosition; the Period passed in is not
        // kept.
        newChanger().getStart().set(source.getStartTime());
        newChanger().getDuration().set(source.getDuration().get());
    }

    /**
     * Поколение: элемент таймлайна + состояние его источника.
     */
    @Override
    public long getSession() {
        // The session combines the item's own session with the source's device, so a change of
        // the device also counts as a change here.
        return super.getSession()
                + source.getDevice().getSession();
    }

    public Project getProject() {
        // The source must be a ProjectItem, or this cast throws ClassCastException.
        return ((ProjectItem) source).getProject();
    }

    public SourceNode getSource() {
        return source;
    }

    public StringState isOutOfRange() {
        // Returns the title state.
        return title;
    }

    @Override
    public Player withShared(boolean copyEmbeddings) {
        // The copy shares the source and takes the viewport, speed, override flag and own period
        // values. Its title is read again from the source in the constructor, not copied.
        PeriodItem copy = new PeriodItem(source, copyEmbeddings);
        copy.getViewPort().set(getViewPort());
        copy.setSpeed(getSpeed());
        copy.getProvider().set(getProvider().get());
        copy.periodPosition(periodPosition);
        return copy;
    }

    private PeriodItem copy(boolean copyEmbeddings) {
        PeriodItem copy = new PeriodItem(source, copyEmbeddings);
        copy.getViewPort().set(getViewPort());
        copy.setSpeed(getSpeed());
        copy.getProvider().set(getProvider().get());
        copy.periodPosition(periodPosition);
        return copy;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        json.put("overridePeriod", getProvider().get());

        // The saved start and duration come from getPeriod, so they are the effective values,
        // whether overridden or not.
        Period period = getPeriod();
        json.put("startTime", period.getStartTime());
        json.put("duration", period.getDuration().get());

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // Keys that are absent leave the current values as they are.
        if (json.has("overridePeriod")) {
            getProvider().set(json.getBoolean("overridePeriod"));
        }

        if (json.has("startTime")) {
            // Loaded start and duration always go into the item's own position. While the override
            // flag is false, getPeriod keeps returning the base period, so these values have no
            // effect.
            newChanger().getStart().set(json.getLong("startTime"));
        }
        if (json.has("duration")) {
            newChanger().getDuration().set(json.getLong("duration"));
        }
    }

    @Override
    protected PlayerState createState() {
        return new PeriodItemState();
    }

    private PeriodItemState getItemState() {
        return (PeriodItemState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState before, ItemState after) {
        return new PeriodItemChanges((PeriodItemState) before, (PeriodItemState) after);
    }

    @Override
    public PlayerChanges diffStates(ItemState before, ItemState after) {
        return super.diffStates(before, after);
    }

    public final class PeriodItemChanges extends PlayerChanges {

        public final StringState.StringStateChanges titleChanges;
        public final BooleanState.BooleanStateChanges overrideChanges;

        protected PeriodItemChanges(PeriodItemState before, PeriodItemState after) {
            super(before, after);

            // Title and override changes are computed alongside the base player changes;
            // hasChanged is true if any of them changed.
            titleChanges = isOutOfRange().getChanges(before.titleState, after.titleState);
            overrideChanges = getProvider().getChanges(before.overrideState, after.overrideState);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || titleChanges.hasChanged()
                    || overrideChanges.hasChanged();
        }
    }

    public final class PeriodItemState extends PlayerState {

        public final StringState.StringStateState titleState;
        public final BooleanState.BooleanStateState overrideState;

        protected PeriodItemState() {
            super();

            // Records the current title and override-flag states together with the base player
            // state.
            titleState = isOutOfRange().getState();
            overrideState = getProvider().getState();
        }
    }
}

/*
 * Holds the playback settings that units read through their player: time zone, output size, period
 * position, scale, ppi, viewport and speed, all registered as child states. A PlayerState captures
 * those children at one moment, and PlayerChanges compares two captures field by field; Unit
 * embeds both in its own state and changes. Only the speed is saved to and loaded from JSON.
 * Layers are created through the registry given to the constructor.
 */
package com.dradara.layer;

import org.cydebex.core.state.DoubleState;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.PeriodPosition;
import org.cydebex.core.state.Ppi;
import org.cydebex.core.state.Scale;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.Time;
import org.cydebex.core.state.TimeZoneId;
import org.cydebex.core.state.ViewPort;
import org.json.JSONObject;

public class Player extends StateGroup {
    private final TimeZoneId timeZoneId;
    private final PeriodPosition periodPosition;
    /**
     * Fixed at construction. withShared returns a new player rather than changing this flag.
     */
    private final boolean shared;
    private final Size outputSize;
    private final DoubleState speedState;
    private final Scale scale;
    private final Ppi ppi;
    private final ViewPort viewPort;


    private final LayerRegistry layerFactory;

    /**
     * outputSize and periodPosition come from the caller. After withShared, the same objects may
     * belong to two players.
     */
    protected Player(Size outputSize, PeriodPosition periodPosition, LayerRegistry layerFactory, boolean shared) {
        this.timeZoneId = new TimeZoneId();
        this.speedState = new DoubleState(1D, 1D);
        this.scale = new Scale();
        this.ppi = new Ppi();
        this.viewPort = new ViewPort();

        this.outputSize = outputSize;
        this.layerFactory = layerFactory;
        this.shared = shared;
        this.periodPosition = periodPosition;

        // shared and the registry are plain fields, not child states, so they are not part of this
        // group's registered children.
        addChildState(
                timeZoneId,
                this.outputSize,
                this.periodPosition,
                scale,
                ppi,
                viewPort,
                speedState
        );
    }

    public final boolean isShared() {
        return shared;
    }

    public Player withShared(boolean newShared) {
        // The copy reuses the same outputSize, periodPosition and registry objects, while its time
        // zone, scale and ppi are new with their initial values. Only the viewport and speed
        // values are copied over.
        Player player = new Player(outputSize, periodPosition, layerFactory, newShared);
        player.getViewPort().set(this.getViewPort());
        player.setSpeed(this.getSpeed());
        return player;
    }

    public LayerRegistry getLayerFactory() {
        return layerFactory;
    }

    public PeriodPosition getPeriod() {
        return periodPosition;
    }

    public DoubleState getSpeedState() {
        return speedState;
    }

    /**
     * @return the speed, or 1 if the stored value is not positive.
     */
    public double getSpeed() {
        // getZeroIfNull turns an unset value into 0, which then also maps to 1. For example, a
        // stored 0.5 gives 0.5 and a stored -2 gives 1.
        double speed = speedState.getZeroIfNull();
        return speed <= 0 ? 1 : speed;
    }

    public void setSpeed(double speed) {
        // Stores the value as given. A non-positive value is kept but reads back as 1 through
        // getSpeed.
        speedState.set(speed);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Writes the effective speed, so an unset or non-positive value is saved as 1.
        json.put("speed", getSpeed());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // A missing key leaves the current speed unchanged. A non-numeric value makes getDouble
        // throw a JSONException.
        if (json.has("speed")) {
            setSpeed(json.getDouble("speed"));
        }
    }

    public TimeZoneId getTimeZoneId() {
        return timeZoneId;
    }

    public Time getTime() {
        // The time is the period position's own time, not a separate child state of this group.
        return getPeriod().getTime();
    }

    public Size getOutputSize() {
        return outputSize;
    }

    public Scale getScale() {
        return scale;
    }

    public Ppi getPpi() {
        return ppi;
    }

    public ViewPort getViewPort() {
        return viewPort;
    }

    private boolean isInvalid() {
        return getPeriod().getStartTime() == 0
                || getPeriod().getDuration().get() == 0
                || !getPeriod().isRange(getTime())
                || getOutputSize().isBad();
    }

    /**
     * Subclasses override this to return a PlayerState subclass with extra fields. initState only
     * delegates here.
     */
    protected PlayerState createState() {
        return new PlayerState();
    }

    @Override
    protected State.ItemState initState() {
        return createState();
    }

    /**
     * Snapshot built by reading each child's current state in the constructor. shared is copied as
     * a plain flag, and PlayerChanges does not compare it.
     */
    public class PlayerState extends StateGroupState {
        public final Period.PeriodState period;
        public final TimeZoneId.TimeZoneIdState timeZoneId;
        public final Time.TimeState time;
        public final Size.SizeState outputSize;
        public final Scale.ScaleState scale;
        public final ViewPort.ViewPortState viewPort;
        public final DoubleState.DoubleItemState speed;
        public final boolean shared;

        protected PlayerState() {
            super();
            this.period = getPeriod().getState();
            this.timeZoneId = getTimeZoneId().getState();
            this.time = getTime().getState();
            this.outputSize = getOutputSize().getState();
            this.scale = getScale().getState();
            this.viewPort = getViewPort().getState();
            this.speed = getSpeedState().getState();
            this.shared = isShared();
        }
    }

    @Override
    public PlayerState getState() {
        return (PlayerState) super.getState();
    }

    /**
     * Per-field diffs of two PlayerStates. The constructor reads their fields directly, so both
     * states must be PlayerState instances.
     */
    public class PlayerChanges extends StateGroupChanges {
        public final Period.PeriodChanges period;
        public final TimeZoneId.TimeZoneIdChanges timeZoneId;
        public final Time.TimeChanges time;
        public final Size.SizeChanges outputSize;
        public final Scale.ScaleChanges scale;
        public final ViewPort.ViewPortChanges viewPort;
        public final DoubleState.DoubleItemChanges speed;

        protected PlayerChanges(PlayerState prevState, PlayerState currState) {
            super(prevState, currState);
            this.period = getPeriod().getChanges(prevState.period, currState.period);
            this.timeZoneId = getTimeZoneId().getChanges(prevState.timeZoneId, currState.timeZoneId);
            this.time = getTime().getChanges(prevState.time, currState.time);
            this.outputSize = getOutputSize().getChanges(prevState.outputSize, currState.outputSize);
            this.scale = getScale().getChanges(prevState.scale, currState.scale);
            this.viewPort = getViewPort().getChanges(prevState.viewPort, currState.viewPort);
            this.speed = getSpeedState().getChanges(prevState.speed, currState.speed);
        }

        @Override
        public boolean hasChanged() {
            // Any single child diff counts. For example, a viewport move alone marks the whole
            // player as changed.
            return super.hasChanged()
                    || period.hasChanged()
                    || timeZoneId.hasChanged()
                    || time.hasChanged()
                    || outputSize.hasChanged()
                    || scale.hasChanged()
                    || viewPort.hasChanged()
                    || speed.hasChanged();
        }
    }

    @Override
    public State.ItemChanges getChanges(ItemState prevState, ItemState currState) {
        // Routed through diffStates, so callers that hold a Player can get PlayerChanges without
        // casting.
        return diffStates(prevState, currState);
    }

    public PlayerChanges diffStates(ItemState prevState, ItemState currState) {
        return (PlayerChanges) super.getChanges(prevState, currState);
    }

    @Override
    protected ItemChanges initChanges(ItemState prevState, ItemState currState) {
        // Both states are cast to PlayerState, so any other state type throws a ClassCastException
        // here.
        return new PlayerChanges((PlayerState) prevState, (PlayerState) currState);
    }

    public final Layer createLayer(String layerName) {
        LayerRegistry factory = getLayerFactory();
        // Without a registry no layer can be built, and the caller gets null instead of an
        // exception.
        if (factory == null) {
            return null;
        }
        return factory.createLayer(this, layerName);
    }

    public static final class PlayerChanger extends StateChanger<Player> {
        public PlayerChanger(Player owner) {
            super(owner);
        }
    }

    private PlayerChanger createChanger() {
        return new PlayerChanger(this);
    }
}

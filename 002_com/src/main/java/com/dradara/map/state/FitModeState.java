/*
 * Stores a fit mode as a string id in one StringValue whose default is FIT_ALL_DATA, and converts
 * between the FitMode enum and that id on every get and set. Unknown ids fall back to
 * FIT_ALL_DATA. FitItemState takes a snapshot of the mode when it is built. FitChanges compares
 * two such snapshots. toJSON writes the id under "value", and fromJSON sends it back through
 * set(String), so the same fallback applies.
 */
package com.dradara.map.state;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringValue;
import org.json.JSONObject;

public class FitModeState extends State {

    public enum FitMode {
        FIT_ALL_DATA(FIT_ALL_DATA_ID),
        FIT_PERIOD(FIT_PERIOD_ID),
        CUSTOM(CUSTOM_ID);
        public final static FitMode[] VALUES = {
                FIT_ALL_DATA, FIT_PERIOD, CUSTOM
        };
        private final String id;

        FitMode(String id) {
            this.id = id;
        }

        public final String getId() {
            return this.id;
        }

        /**
         * Checks CUSTOM first, then FIT_PERIOD, and returns FIT_ALL_DATA for anything else. For
         * example, "fit_period" gives FIT_PERIOD, while "xyz" and "fit_all_data" both give
         * FIT_ALL_DATA. A null id throws NullPointerException, because equals is called on it.
         */
        public static FitMode fromId(String id) {
            if (id.equals(CUSTOM.getId())) {
                return CUSTOM;
            }
            if (id.equals(FIT_PERIOD.getId())) {
                return FIT_PERIOD;
            }
            return FIT_ALL_DATA;
        }
    }

    /**
     * Both string arguments are the FIT_ALL_DATA id, so a fresh state reads back as FIT_ALL_DATA.
     */
    private final StringValue mode = new StringValue(this, FitMode.FIT_ALL_DATA.getId(), FitMode.FIT_ALL_DATA.getId());

    public FitMode get() {
        return FitMode.fromId(mode.get());
    }

    public void set(FitMode item) {
        // A null mode is stored as FIT_ALL_DATA, so this setter never writes a null id.
        if (item == null) {
            item = FitMode.FIT_ALL_DATA;
        }
        mode.set(item.getId());
    }

    /**
     * An id that matches no mode is stored as FIT_ALL_DATA. A null id throws inside fromId.
     */
    public void set(String itemId) {
        set(FitMode.fromId(itemId));
    }

    private void setFitAllData() {
        set(FitMode.FIT_ALL_DATA);
    }

    private void setFitPeriod() {
        set(FitMode.FIT_PERIOD);
    }

    private void setCustom() { set(FitMode.CUSTOM); }

    @Override
    public FitItemState getState() {
        return (FitItemState) super.getState();
    }

    private FitChanges computeChanges(ItemState prevState, ItemState targetState) {
        return (FitChanges) super.getChanges(prevState, targetState);
    }

    /**
     * The mode is read once, in the constructor, so later set calls on the outer state do not
     * change an existing snapshot.
     */
    public class FitItemState extends State.ItemState {
        public final FitMode mode;

        public FitItemState() {
            mode = FitModeState.this.get();
        }

        private boolean isFitAllData() {
            return mode == FitMode.FIT_ALL_DATA;
        }

        private boolean isFitPeriod() {
            return mode == FitMode.FIT_PERIOD;
        }

        private boolean isCustom() {
            return mode == FitMode.CUSTOM;
        }
    }

    public final class FitChanges extends State.ItemChanges {
        private final boolean modeChanged;

        protected FitChanges(FitItemState prevState, FitItemState targetState) {
            super(prevState, targetState);
            // Reference comparison is enough, because each enum constant is a single instance.
            modeChanged = prevState.mode != targetState.mode;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || modeChanged;
        }

    }

    public static final String KEY_VALUE = "value";

    /**
     * These ids are the strings that fromId matches and that toJSON writes.
     */
    public static final String FIT_ALL_DATA_ID = "fit_all_data";
    public static final String FIT_PERIOD_ID = "fit_period";
    public static final String CUSTOM_ID = "custom";


    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Writes the id of the mode returned by get() rather than the raw stored string.
        json.put(KEY_VALUE, get().getId());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // When the key is missing, the current mode is left unchanged.
        if (json.has(KEY_VALUE)) {
            set(json.getString(KEY_VALUE));
        }
    }

    @Override
    protected State.ItemState initState() {
        return new FitItemState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState targetState) {
        // The casts expect both snapshots to be FitItemState objects built by initState. Any other
        // ItemState type throws ClassCastException.
        return new FitChanges((FitItemState) prevState, (FitItemState) targetState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState prevState, State.ItemState targetState) {
        return (FitChanges) super.getChanges(prevState, targetState);
    }

}

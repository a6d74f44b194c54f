/*
 * Keeps one of three fit modes (all data, period, custom) as a string key in a StringValue and
 * turns it back into a FitType on every read. A FitModeItemState snapshot fixes the mode at the
 * moment it is built. FitModeChanges compares two snapshots by enum identity and adds that result
 * to the base class's change test. JSON carries the mode as its key under "value", after the base
 * class has written or read its own fields.
 */
package com.dradara.geo.state;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StringValue;
import org.json.JSONObject;

public final class FitModeState extends State {
    /**
     * The stored form is the key string, not the enum, so a key the enum does not know reads back
     * as FIT_ALL_DATA through fromKey.
     */
    private final StringValue fitValue = new StringValue(this, FitType.FIT_ALL_DATA.getKey(), FitType.FIT_ALL_DATA.getKey());

    public final FitType getFit() {
        return FitType.fromKey(fitValue.get());
    }

    private void setFit(FitType fit) {
        // A null mode is stored as FIT_ALL_DATA, so the value always holds a key that fromKey
        // recognises.
        if (fit == null) fit = FitType.FIT_ALL_DATA;
        fitValue.set(fit.getKey());
    }

    private void setFitByKey(String key) {
        setFit(FitType.fromKey(key));
    }

    private void setFitAllData() {
        setFit(FitType.FIT_ALL_DATA);
    }

    private void setFitPeriod() {
        setFit(FitType.FIT_PERIOD);
    }

    private void setFitCustom() {
        setFit(FitType.CUSTOM);
    }

    public final class FitModeItemState extends ItemState {
        public final FitType fit;

        public FitModeItemState() {
            super();
            // Reads the outer state's current mode when built, so the snapshot stays fixed while
            // later sets change the StringValue.
            fit = getFit();
        }

        private boolean isFitAllData() {
            return fit == FitType.FIT_ALL_DATA;
        }

        private boolean isFitPeriod() {
            return fit == FitType.FIT_PERIOD;
        }

        private boolean isCustom() {
            return fit == FitType.CUSTOM;
        }
    }

    public final class FitModeChanges extends ItemChanges {
        private final boolean fitChanged;

        protected FitModeChanges(FitModeItemState oldState, FitModeItemState newState) {
            super(oldState, newState);
            // Enum constants are singletons, so identity comparison is exact; a move from
            // FIT_PERIOD to CUSTOM sets this true.
            fitChanged = oldState.fit != newState.fit;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || fitChanged;
        }
    }

    public enum FitType {
        FIT_ALL_DATA(FIT_ALL_DATA_VALUE),
        FIT_PERIOD(FIT_PERIOD_VALUE),
        CUSTOM(CUSTOM_VALUE);

        public static final FitType[] VALUES = new FitType[] { FIT_ALL_DATA, FIT_PERIOD, CUSTOM };

        private final String key;

        FitType(String key) {
            this.key = key;
        }

        public final String getKey() {
            return key;
        }

        /**
         * Keys other than the custom and period keys fall through to FIT_ALL_DATA. A null key
         * throws NullPointerException at key.equals.
         */
        public static FitType fromKey(String key) {
            if (key.equals(CUSTOM.key)) {
                return CUSTOM;
            } else if (key.equals(FIT_PERIOD.key)) {
                return FIT_PERIOD;
            } else {
                return FIT_ALL_DATA;
            }
        }
    }

    @Override
    protected final ItemState initState() {
        return new FitModeItemState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new FitModeChanges((FitModeItemState) oldState, (FitModeItemState) newState);
    }

    private FitModeItemState getItemState() {
        return (FitModeItemState) super.getState();
    }

    private FitModeChanges getItemChanges(ItemState oldState, ItemState newState) {
        return (FitModeChanges) super.getChanges(oldState, newState);
    }

    public static final String VALUE_KEY = "value";

    public static final String FIT_ALL_DATA_VALUE = "fit_all_data";

    public static final String FIT_PERIOD_VALUE = "fit_period";

    public static final String CUSTOM_VALUE = "custom";

    @Override
    public final JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        obj.put(VALUE_KEY, getFit().getKey());
        return obj;
    }

    @Override
    public final void fromJSON(JSONObject obj) {
        super.fromJSON(obj);

        // A missing "value" leaves the current mode as it is rather than resetting it to the
        // default.
        if (obj.has(VALUE_KEY)) {
            setFit(FitType.fromKey(obj.getString(VALUE_KEY)));
        }
    }

    @Override
    public final ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return (FitModeChanges) super.getChanges(oldState, newState);
    }

    @Override
    public final State.ItemState getState() {
        return (FitModeItemState) super.getState();
    }

}

/*
 * Holds a map scale as one of four fixed denominators (40, 80, 160, 320). The scale is stored as
 * its string key in a StringValue and turned back into a ScaleType on each read. SCALE_160 is the
 * fallback for null, unknown or zero input. A ScaleItemState snapshot fixes the scale, and
 * ScaleChanges marks a change when two snapshots hold different types. toJSON and fromJSON carry
 * the key under "value" on top of the base class fields.
 */
package com.dradara.geo.state;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StringValue;
import org.json.JSONObject;

public final class ScaleState extends State {
    /**
     * Starts from DEFAULT_SCALE's key, "160". The static default is set before any instance
     * exists, so this reads a non-null value.
     */
    private final StringValue scaleValue = new StringValue(this, DEFAULT_SCALE.getKey(), DEFAULT_SCALE.getKey());

    public final ScaleType getScale() {
        return ScaleType.fromKey(scaleValue.get());
    }

    private void setScale(ScaleType scale) {
        // Null maps to SCALE_160, so the stored key is always one that fromKey recognises.
        if (scale == null) scale = DEFAULT_SCALE;
        scaleValue.set(scale.getKey());
    }

    private void setScaleByKey(String key) {
        setScale(ScaleType.fromKey(key));
    }

    private void setScale40() {
        setScale(ScaleType.SCALE_40);
    }

    private void setScale80() {
        setScale(ScaleType.SCALE_80);
    }

    private void setScale160() {
        setScale(ScaleType.SCALE_160);
    }

    private void setScale320() {
        setScale(ScaleType.SCALE_320);
    }

    private void setDefaultScale() {
        setScale(DEFAULT_SCALE);
    }

    private void setScaleByValue(Double scaleDenominator) {
        setScale(ScaleType.fromScale(scaleDenominator));
    }

    public final class ScaleItemState extends ItemState {
        public final ScaleType scale;

        public ScaleItemState() {
            super();
            scale = getScale();
        }
    }

    public final class ScaleChanges extends ItemChanges {
        private final boolean scaleChanged;

        protected ScaleChanges(ScaleItemState oldState, ScaleItemState newState) {
            super(oldState, newState);
            // Compares enum identity; a move from SCALE_80 to SCALE_160 makes this true.
            scaleChanged = oldState.scale != newState.scale;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || scaleChanged;
        }
    }

    public enum ScaleType {
        SCALE_40(SCALE_40_KEY, 40, 0),
        SCALE_80(SCALE_80_KEY, 80, 1),
        SCALE_160(SCALE_160_KEY, 160, 2),
        SCALE_320(SCALE_320_KEY, 320, 3);

        public static final ScaleType[] VALUES = new ScaleType[] { SCALE_40, SCALE_80, SCALE_160, SCALE_320 };

        private final String key;
        private final int scaleDenominator;
        private final int index;

        ScaleType(String key, int scaleDenominator, int index) {
            this.key = key;
            this.scaleDenominator = scaleDenominator;
            this.index = index;
        }

        public final String getKey() {
            return key;
        }

        private int getScaleDenominator() {
            return scaleDenominator;
        }

        private int getIndex() {
            return index;
        }

        public static ScaleType fromKey(String key) {
            for (ScaleType scale : VALUES) {
                // Linear search over VALUES by key: "40" gives SCALE_40, while "100" matches
                // nothing and gives SCALE_160. A null key throws at key.equals.
                if (key.equals(scale.key)) return scale;
            }
            return DEFAULT_SCALE;
        }

        public static ScaleType fromScale(Double scale) {
            // Null is treated as zero, and zero picks the default rather than the smallest bucket.
            if (scale == null) scale = 0d;
            if (scale == 0) return DEFAULT_SCALE;
            // Picks the first, smallest denominator at or above the value, which rounds up. For
            // example, 30 or any negative value gives SCALE_40, 100 gives SCALE_160 and 320 gives
            // SCALE_320.
            for (ScaleType scaleType : VALUES) {
                if (scale <= scaleType.scaleDenominator) return scaleType;
            }
            // Values above 320, such as 500, exceed every denominator and are capped at the
            // largest scale.
            return SCALE_320;
        }
    }

    @Override
    protected final ItemState initState() {
        return new ScaleItemState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new ScaleChanges((ScaleItemState) oldState, (ScaleItemState) newState);
    }

    private ScaleItemState getItemState() {
        return (ScaleItemState) super.getState();
    }

    private ScaleChanges getItemChanges(ItemState oldState, ItemState newState) {
        return (ScaleChanges) super.getChanges(oldState, newState);
    }

    public static final String VALUE_KEY = "value";

    public static final String SCALE_40_KEY = "40";

    public static final String SCALE_80_KEY = "80";

    public static final String SCALE_160_KEY = "160";

    public static final String SCALE_320_KEY = "320";

    private static final ScaleType DEFAULT_SCALE = ScaleType.SCALE_160;

    @Override
    public final JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        obj.put(VALUE_KEY, getScale().getKey());
        return obj;
    }

    @Override
    public final void fromJSON(JSONObject obj) {
        super.fromJSON(obj);

        if (obj.has(VALUE_KEY)) {
            // A missing "value" keeps the current scale.
            setScale(ScaleType.fromKey(obj.getString(VALUE_KEY)));
        }
    }

    @Override
    public final ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return (ScaleChanges) super.getChanges(oldState, newState);
    }

    @Override
    public final State.ItemState getState() {
        return (ScaleItemState) super.getState();
    }

}

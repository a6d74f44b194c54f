/*
 * Stores a map scale as a string id in one StringValue whose default is SCALE_160. Scales can be
 * set directly, by id, or from a maximum speed. get() and set() convert between the Scale2 enum
 * and the id, and unknown ids fall back to the default. ScaleItemState takes a snapshot of the
 * scale when it is built, and ScaleChanges compares two such snapshots. JSON keeps the id under
 * "value", and fromJSON applies it through set(String).
 */
package com.dradara.map.state;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringValue;
import org.json.JSONObject;

public class ScaleState extends State {

    public enum Scale2 {
        /**
         * Each constant holds an id, a numeric value that fromSpeed treats as an inclusive upper
         * speed bound, and an index equal to its position in VALUES.
         */
        SCALE_40(SCALE_40_ID, 40, 0),
        SCALE_80(SCALE_80_ID, 80, 1),
        SCALE_160(SCALE_160_ID, 160, 2),
        SCALE_320(SCALE_320_ID, 320, 3);

        /**
         * fromSpeed returns the first entry whose value is at least the speed, so this array must
         * stay sorted by ascending value.
         */
        public final static Scale2[] VALUES = {
                SCALE_40, SCALE_80, SCALE_160, SCALE_320
        };
        private final String id;
        private final int value;
        private final int index;

        Scale2(String id, int value, int index) {
            this.id = id;
            this.value = value;
            this.index = index;
        }

        public final String getId() {
            return id;
        }

        public final int getValue() {
            return value;
        }

        public final int getIndex() {
            return index;
        }

        /**
         * Linear search over VALUES. An unmatched id returns DEFAULT_SCALE (SCALE_160), and a null
         * id throws NullPointerException.
         */
        public static Scale2 fromId(String id) {
            for (Scale2 s2 : VALUES) {
                if (id.equals(s2.getId())) {
                    return s2;
                }
            }
            return DEFAULT_SCALE;
        }

        /**
         * A null speed becomes 0.0, and zero returns the default SCALE_160 rather than the
         * smallest scale. Any other speed returns the first scale whose value is at least the
         * speed: 40 gives SCALE_40, 50 gives SCALE_80, and a negative speed gives SCALE_40. Speeds
         * above 320 fall through to SCALE_320, and so does NaN, because every comparison with NaN
         * is false.
         */
        public static Scale2 fromSpeed(Double speed) {
            if (speed == null) {
                speed = 0.0;
            }
            if (speed == 0.0) {
                return DEFAULT_SCALE;
            }
            for (Scale2 s2 : VALUES) {
                if (speed <= s2.getValue()) {
                    return s2;
                }
            }
            return SCALE_320;
        }
    }

    /**
     * Used as the initial value, for null sets, for unknown ids, and for a null or zero speed.
     */
    private static final Scale2 DEFAULT_SCALE = Scale2.SCALE_160;

    private final StringValue scale = new StringValue(this, DEFAULT_SCALE.getId(), DEFAULT_SCALE.getId());

    public Scale2 get() {
        return Scale2.fromId(scale.get());
    }

    public void set(Scale2 item) {
        // A null scale is stored as the default, so this setter never writes a null id.
        if (item == null) {
            item = DEFAULT_SCALE;
        }
        scale.set(item.getId());
    }

    public void set(String itemId) {
        set(Scale2.fromId(itemId));
    }

    private void setScale40() {
        set(Scale2.SCALE_40);
    }

    private void setScale80() {
        set(Scale2.SCALE_80);
    }

    private void setScale160() {
        set(Scale2.SCALE_160);
    }

    private void setScale320() {
        set(Scale2.SCALE_320);
    }

    private void setDefaultScale() {
        set(DEFAULT_SCALE);
    }

    /**
     * For example, a maximum speed of 100 stores SCALE_160, and a null speed stores the default.
     */
    public void setByMaxSpeed(Double speed) {
        set(Scale2.fromSpeed(speed));
    }

    @Override
    public ScaleItemState getState() {
        return (ScaleItemState) super.getState();
    }

    private ScaleChanges computeChanges(ItemState prevState, ItemState targetState) {
        return (ScaleChanges) super.getChanges(prevState, targetState);
    }

    public class ScaleItemState extends State.ItemState {
        public final Scale2 scale;

        public ScaleItemState() {
            // The scale is read once, in the constructor, so later changes to the outer state do
            // not affect this snapshot.
            scale = ScaleState.this.get();
        }
    }

    public final class ScaleChanges extends State.ItemChanges {
        private final boolean scaleChanged;

        protected ScaleChanges(ScaleItemState prevState, ScaleItemState targetState) {
            super(prevState, targetState);
            // Reference comparison works because each enum constant is a single instance.
            scaleChanged = prevState.scale != targetState.scale;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || scaleChanged;
        }

    }

    public static final String KEY_VALUE = "value";

    /**
     * Each id is the decimal text of the matching scale's numeric value.
     */
    public static final String SCALE_40_ID = "40";
    public static final String SCALE_80_ID = "80";
    public static final String SCALE_160_ID = "160";
    public static final String SCALE_320_ID = "320";

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Writes the id of the scale returned by get(), so the output is always one of the four
        // ids.
        json.put(KEY_VALUE, get().getId());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // When the key is missing, the current scale is left unchanged. Unknown ids become the
        // default.
        if (json.has(KEY_VALUE)) {
            set(json.getString(KEY_VALUE));
        }
    }

    @Override
    protected State.ItemState initState() {
        return new ScaleItemState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState targetState) {
        return new ScaleChanges((ScaleItemState) prevState, (ScaleItemState) targetState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState prevState, State.ItemState targetState) {
        return (ScaleChanges) super.getChanges(prevState, targetState);
    }

}

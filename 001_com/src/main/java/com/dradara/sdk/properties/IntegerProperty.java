/*
 * Integer property over an IntegerState, with an optional clamping range and a default value. set
 * clamps the value, writes the live state and reports the before and after values through
 * fireChanged. get prefers a bound snapshot, then the live value, then the default. Contexts
 * capture the value when they are created, and skin temporarily sets a value to capture the live
 * state's JSON in an IndicatorSkinTransfer.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import org.cydebex.core.state.IntegerState;
import org.cydebex.core.state.State;

public class IntegerProperty extends Property<IntegerState.IntegerItemState> implements IPropertyItem<Integer> {

    private static final String KEY = "Plugin.Property." + "integer";
    private static final String NAME = "integer";
    /**
     * When null, getName and getTitle fall back to "integer" and the localized title key.
     */
    private String customName = null;
    private String customTitle = null;

    @Override
    public String getName() {
        return customName == null ? NAME : customName;
    }

    @Override
    public String getTitle() {
        return customTitle == null ? localized(KEY + ".title") : customTitle;
    }

    private Integer defaultValue = 0;
    /**
     * The bounds start at the int extremes, so until setRange is called nothing is clamped and
     * hasRange is false.
     */
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    private final IntegerState liveState;

    protected IntegerProperty() {
        this(new IntegerState());
    }

    protected IntegerProperty(IntegerState liveState) {
        this.liveState = liveState;
    }

    public IntegerProperty(Integer def) {
        this(new IntegerState(def, def));
        // A null default leaves defaultValue at 0.
        if (def != null) {
            this.defaultValue = def;
        }
    }

    public IntegerProperty(Integer def, String CNAME, String TITLE) {
        this(def);
        customName = CNAME;
        customTitle = TITLE;
    }

    public IntegerState getLiveState() {
        return liveState;
    }

    public int getMin() {
        return minValue;
    }

    public int getMax() {
        return maxValue;
    }

    /**
     * Bounds are stored as given. set clamps to min first, then max, so after setRange(10, 5) a
     * call to set(7) stores 5.
     */
    public void setRange(int min, int max) {
        minValue = min;
        maxValue = max;
    }

    /**
     * Returns true when the property declares a real numeric range
     * (i.e. at least one bound is not at its unbounded extreme).
     */
    public boolean hasRange() {
        return minValue != Integer.MIN_VALUE || maxValue != Integer.MAX_VALUE;
    }

    @Override
    public State getLiveStateRaw() {
        return liveState;
    }

    @Override
    public Integer getDefault() {
        return this.defaultValue;
    }

    @Override
    public void setDefault(Integer value) {
        // A null value keeps the current default instead of clearing it.
        if (value == null) {
            value = defaultValue;
        }
        this.defaultValue = value;
    }

    @Override
    public Integer get() {
        // A non-null snapshot value wins. Otherwise the live value is used, and if that is null
        // too, getDefault().
        IntegerState.IntegerItemState snap = snapshot();
        if (snap != null && snap.value != null) {
            return snap.value;
        }
        Integer v = liveState.get();
        return v != null ? v : getDefault();
    }

    @Override
    public void set(Integer value) {
        // A null value skips clamping and is written as is, so get then falls back past it. With
        // range 1..999, 0 becomes 1 and 1200 becomes 999.
        if (value != null) {
            if (value < minValue) {
                value = minValue;
            }
            if (value > maxValue) {
                value = maxValue;
            }
        }
        // The old value is read before the write, so fireChanged receives the before and after
        // values as get reports them.
        Integer was = get();
        liveState.set(value);
        fireChanged(was, get());
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(liveState.getState());
    }

    @Override
    public Integer parse(String value) {
        // Blank or non-numeric text yields null instead of an exception. Spaces are trimmed, so "
        // 42 " parses to 42, and the result is not clamped.
        if (value == null || value.isBlank())
            return null;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException t) {
            return null;
        }
    }

    @Override
    public String save() {
        // Saves the effective value; String.valueOf turns a null from get into the text "null".
        return String.valueOf(get());
    }

    public class IntegerContext extends Context {

        public final Integer value;

        protected IntegerContext() {
            super();
            // Fixed when the context is created; later calls to set do not change it.
            this.value = IntegerProperty.this.get();
        }
    }

    @Override
    public IntegerContext createContext() {
        return new IntegerContext();
    }

    public IndicatorSkinTransfer skin(Integer value) {
        // Saves the raw live value rather than get(), so a snapshot or default value is not
        // written into the live state on restore.
        Integer was = liveState.get();

        // set clamps, so the transfer holds the clamped value.
        this.set(value);

        IndicatorSkinTransfer transfer = new IndicatorSkinTransfer(IntegerProperty.this, getLiveStateRaw().toJSON());
        // Restores through set, which fires a change again and re-applies the range to the saved
        // value.
        this.set(was);
        return transfer;
    }
}

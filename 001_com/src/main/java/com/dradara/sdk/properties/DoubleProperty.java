/*
 * Holds a Double in a DoubleState for subclasses. get() prefers a bound snapshot's non-null value,
 * then the live value, then the default. set() stores the value and fires a change event, and
 * save()/parse() use Java's decimal text form.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import org.cydebex.core.state.DoubleState;
import org.cydebex.core.state.State;

public abstract class DoubleProperty extends Property<DoubleState.DoubleItemState>
        implements IPropertyItem<Double>
{

    /**
     * Starts at 0.0, and setDefault() never stores null, so get() and save() never yield null.
     */
    private Double defaultValue = 0.0;
    private final DoubleState liveState;

    protected DoubleProperty() {
        this(new DoubleState());
    }

    protected DoubleProperty(DoubleState liveState) {
        this.liveState = liveState;
    }

    public DoubleState getLiveState() {
        return liveState;
    }

    @Override
    public State getLiveStateRaw() {
        return liveState;
    }

    @Override
    public Double getDefault() {
        return defaultValue;
    }

    @Override
    public void setDefault(Double defaultValue) {
        if (defaultValue == null) {
            defaultValue = this.defaultValue;
        }
        this.defaultValue = defaultValue;
    }

    @Override
    public Double get() {
        var snap = snapshot();
        // A null snapshot value falls through to the live state and then to the default.
        if (snap != null && snap.value != null) {
            return snap.value;
        }
        Double columnState = liveState.get();
        return columnState != null ? columnState : getDefault();
    }

    @Override
    public void set(Double val) {
        var prev = get();
        // Null is stored as given, and get() then returns the default.
        liveState.set(val);
        fireChanged(prev, get());
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(liveState.getState());
    }

    @Override
    public Double parse(String s) {
        // Double.valueOf accepts forms such as "1e3" (1000.0) and "NaN". Non-numeric text or blank
        // input gives null.
        if (s == null || s.isBlank()) return null;
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public String save() {
        return String.valueOf(get());
    }

    // ---- Immutable snapshot ----

    public class DoubleContext extends Property<DoubleState.DoubleItemState>.Context {
        public final Double value;

        protected DoubleContext() {
            super();
            this.value = DoubleProperty.this.get();
        }
    }

    @Override
    public DoubleContext createContext() {
        return new DoubleContext();
    }

    // ---- Skin helpers ----

    public IndicatorSkinTransfer skin(Double val) {
        // Reads the raw live value, so the restore puts back exactly what was live, even null, and
        // not a snapshot or default value.
        var prev = liveState.get();
        this.set(val);
        var update = new IndicatorSkinTransfer(this, this.getLiveStateRaw().toJSON());
        this.set(prev);
        return update;
    }
}

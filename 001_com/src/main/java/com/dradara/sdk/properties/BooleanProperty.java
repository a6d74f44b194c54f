package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.State;

/**
 * Holds a true/false value in a BooleanState. get() returns a bound snapshot's value when one
 * exists and the live value otherwise. set() stores the value, treating null as false, and fires a
 * change event with the old and new values. The name and title fall back to a fixed name and a
 * localized title when the constructor supplied none, and save()/parse() use the text
 * "true"/"false".
 */
public class BooleanProperty extends Property<BooleanState.BooleanStateState>
        implements IPropertyItem<Boolean>
{

    private static final String DEFAULT_NAME = "boolean";
    private String name;

    @Override
    public String getName() {
        // Falls back to "boolean" when no name was given.
        return name == null ? DEFAULT_NAME : name;
    }

    private String title;
    private static final String NAME_KEY = "Plugin.Property.boolean";
    private static final String TITLE_KEY = "Plugin.Property.boolean.title";

    @Override
    public String getTitle() {
        // Without an explicit title, the localized text for TITLE_KEY is used.
        return title == null ? localized(TITLE_KEY) : title;
    }

    private Boolean defaultValue = false;
    private final BooleanState liveState;

    protected BooleanProperty() {
        this(new BooleanState());
    }

    protected BooleanProperty(BooleanState liveState) {
        super();
        this.liveState = liveState;
    }

    public BooleanProperty(Boolean defaultValue) {
        // A null default counts as false, both for the live state's starting value and for the
        // recorded default.
        this(new BooleanState(defaultValue != null && defaultValue));
        this.defaultValue = defaultValue != null && defaultValue;
    }

    public BooleanProperty(Boolean defaultValue, String name, String title) {
        this(defaultValue);
        this.name = name;
        this.title = title;
    }

    public BooleanState getLiveState() {
        return liveState;
    }

    @Override
    public State getLiveStateRaw() {
        return liveState;
    }

    @Override
    public Boolean getDefault() {
        return defaultValue;
    }

    @Override
    public void setDefault(Boolean defaultValue) {
        // Passing null keeps the current default instead of clearing it.
        if (defaultValue == null) {
            defaultValue = this.defaultValue;
        }
        this.defaultValue = defaultValue;
    }

    @Override
    public Boolean get() {
        var snap = snapshot();
        // Any bound snapshot wins here, even one whose value is null, so there is no fallback to
        // the default.
        if (snap != null) {
            return snap.value;
        }
        return liveState.get();
    }

    @Override
    public void set(Boolean value) {
        var prev = get();
        // Null is stored as false.
        liveState.set(value != null && value);
        fireChanged(prev, get());
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(liveState.getState());
    }

    @Override
    public Boolean parse(String s) {
        // Boolean.valueOf gives true only for "true", ignoring case. "yes" or "1" give false, and
        // blank input gives null.
        return (s == null || s.isBlank()) ? null : Boolean.valueOf(s.trim());
    }

    @Override
    public String save() {
        return String.valueOf(get());
    }

    public class BooleanContext extends Property<BooleanState.BooleanStateState>.Context {
        public final boolean value;

        protected BooleanContext() {
            super();
            this.value = BooleanProperty.this.get();
        }
    }

    @Override
    public BooleanContext createContext() {
        return new BooleanContext();
    }

    public IndicatorSkinTransfer skin(Boolean val) {
        // Temporarily applies the value, captures the live state's JSON and restores the previous
        // value. Both set() calls fire change events.
        var prev = this.get();
        this.set(val);
        var update = new IndicatorSkinTransfer(this, this.getLiveStateRaw().toJSON());
        this.set(prev);
        return update;
    }
}

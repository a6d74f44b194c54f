/*
 * Holds a java.awt.Color in a ColorState. get() prefers a bound snapshot's non-null value, then
 * the live value, then the default color. set() stores the value and fires a change event with the
 * old and new colors. Values persist as #RRGGBB hex through save() and are read back by parse()
 * using Color.decode. The skin helpers build an IndicatorSkinTransfer for a given color without
 * leaving it applied.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;
import com.dradara.sdk.state.ColorState;

import java.awt.Color;

import org.cydebex.core.state.State;

public class ColorProperty extends Property<ColorState.ColorStateState>
        implements IPropertyItem<Color>
{

    private static final String DEFAULT_NAME = "color";
    private static final String NAME_KEY = "Plugin.Property.color";
    private String name;

    @Override
    public String getName() {
        return name == null ? DEFAULT_NAME : name;
    }

    private String title;
    private static final String TITLE_KEY = "Plugin.Property.color.title";

    @Override
    public String getTitle() {
        return title == null ? localized(TITLE_KEY) : title;
    }

    /**
     * White unless a constructor supplies another default.
     */
    private Color defaultColor = Color.WHITE;
    private final ColorState liveState;

    protected ColorProperty(ColorState liveState) {
        this.liveState = liveState;
    }

    public ColorProperty() {
        this(new ColorState(Color.WHITE));
    }

    public ColorProperty(Color defaultColor) {
        this(new ColorState(defaultColor));
        this.defaultColor = defaultColor;
    }

    public ColorProperty(Color defaultColor, String name, String title) {
        // Starts the live state at defaultColor and records it as the default.
        this(defaultColor);
        this.name = name;
        this.title = title;
    }

    public ColorProperty(int r, int g, int b) {
        // Each component must be 0 to 255, or java.awt.Color throws IllegalArgumentException.
        this(new Color(r, g, b));
    }

    public ColorState getLiveState() {
        return liveState;
    }

    @Override
    public State getLiveStateRaw() {
        return liveState;
    }

    @Override
    public Color getDefault() {
        return defaultColor;
    }

    @Override
    public void setDefault(Color defaultValue) {
        // Passing null keeps the current default.
        if (defaultValue == null) {
            defaultValue = this.defaultColor;
        }
        this.defaultColor = defaultValue;
    }

    @Override
    public Color get() {
        var snap = snapshot();
        // A null snapshot value and a null live value both lead to the default color.
        if (snap != null && snap.value != null) {
            return snap.value;
        }
        var columnState = liveState.get();
        return columnState != null ? columnState : getDefault();
    }

    @Override
    public void set(Color value) {
        var prev = get();
        // Null is stored as given, and later reads then return the default.
        liveState.set(value);
        fireChanged(prev, get());
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(liveState.getState());
    }

    /**
     * Разбирает строку цвета через {@link Color#decode(String)},
     * например {@code #RRGGBB}.
     */
    @Override
    public Color parse(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            // Color.decode accepts forms such as "#FF8000", "0xFF8000" or a decimal number.
            // "#FF8000" gives (255, 128, 0), and unparseable text returns null.
            return Color.decode(value.trim());
        } catch (NumberFormatException ignored) {
            // fall through
        }
        return null;
    }

    @Override
    public String save() {
        var c = get();
        // Writes six hex digits and drops alpha: Color(255, 128, 0) becomes "#FF8000", so a
        // translucent color does not round-trip through save()/parse().
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    // ---- Immutable snapshot ----

    public class ColorContext extends Property<ColorState.ColorStateState>.Context {
        public final Color value;

        protected ColorContext() {
            super();
            this.value = ColorProperty.this.get();
        }
    }

    @Override
    public ColorContext createContext() {
        return new ColorContext();
    }

    // ---- Skin helpers ----

    public IndicatorSkinTransfer skin(Color val) {
        // Reads the raw live value instead of get(), so the restore puts back exactly what was
        // live, including null, and not a snapshot or default value.
        var prev = liveState.get();
        this.set(val);
        var update = new IndicatorSkinTransfer(this, this.getLiveStateRaw().toJSON());
        this.set(prev);
        return update;
    }

    public IndicatorSkinTransfer skin(int r, int g, int b) {
        return this.skin(new Color(r, g, b));
    }

    public IndicatorSkinTransfer skin(int r, int g, int b, int a) {
        // The alpha passed here reaches the skin JSON through the live state, unlike save(), which
        // drops it.
        return this.skin(new Color(r, g, b, a));
    }
}

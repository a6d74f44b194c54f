/*
 * Extends a line property with a corner-radius child. The child list is the line's children with
 * the radius appended last, and the context captures the radius next to the line values. The title
 * always comes from the localized border key.
 */
package com.dradara.sdk.properties;

public class BorderProperty extends LineProperty {

    private static final String DEFAULT_NAME = "border";
    private static final String TITLE_KEY = "Plugin.Property.border.title";
    public static final String BORDER_KEY_DEF = "Plugin.Property.border";

    public BorderProperty() {
        this(DEFAULT_NAME, null);
    }

    public BorderProperty(String name, String title) {
        super(name, title);
    }

    @Override
    public String getTitle() {
        // Returns the localized border title no matter what title was passed to the constructor.
        return localized(TITLE_KEY);
    }

    private final CornerRadiusProperty radius = new CornerRadiusProperty();

    @Override
    public Property[] defineChildren() {
        // Base children keep their order and position, and the radius always takes the extra last
        // slot: three line children give a four-element array with the radius at index 3.
        var base = super.defineChildren();
        var out = new Property[base.length + 1];
        System.arraycopy(base, 0, out, 0, base.length);
        out[base.length] = radius;
        return out;
    }

    public CornerRadiusProperty getRadius() {
        return radius;
    }

    // ---- Immutable snapshot ----

    public class BorderContext extends LineContext {
        public final int radius;

        protected BorderContext() {
            super();
            // Reads the radius through its own get() when the context is built.
            this.radius = BorderProperty.this.radius.get();
        }
    }

    @Override
    public BorderContext createContext() {
        return new BorderContext();
    }
}

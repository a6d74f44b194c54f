/*
 * Adds a color child to the font property. The color is appended to the child list, written as a
 * nested object under "color" in JSON, and captured in the created context. A private
 * StateContainer merges the font's live state and the color's live state, so getLiveStateRaw
 * exposes both through one State. Every constructor calls registerLiveStates after the superclass
 * constructor, once the font's live state and the color field both exist.
 */
package com.dradara.sdk.properties;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.json.JSONObject;

public class FontColorProperty extends FontProperty {
    private static final String COLOR_JSON_KEY = "color";

    private final ColorProperty color = new ColorProperty();
    /**
     * Holds the font's and the color's live states as child states. getLiveStateRaw returns it
     * instead of the plain font state.
     */
    private final AggregateState aggregateState = new AggregateState();

    public FontColorProperty() {
        super();
        registerLiveStates();
    }

    public FontColorProperty(String customName, String customTitle) {
        super(customName, customTitle);
        registerLiveStates();
    }

    public FontColorProperty(String customName, String customTitle, int defaultSize) {
        super(customName, customTitle, defaultSize);
        registerLiveStates();
    }

    public FontColorProperty(int defaultSize) {
        super(defaultSize);
        registerLiveStates();
    }

    private void registerLiveStates() {
        // Calls super.getLiveStateRaw because this class's override returns the aggregate; calling
        // the override here would add the aggregate to itself.
        aggregateState.addState(super.getLiveStateRaw());
        aggregateState.addState(color.getLiveStateRaw());
    }

    public ColorProperty getColor() {
        return color;
    }

    @Override
    public Property[] defineChildren() {
        Property[] base = super.defineChildren();
        // Copies the base children and appends color last. For example, FontProperty's [name,
        // style, size] becomes [name, style, size, color].
        Property[] out = new Property[base.length + 1];
        System.arraycopy(base, 0, out, 0, base.length);
        out[base.length] = color;
        return out;
    }

    @Override
    public State getLiveStateRaw() {
        return aggregateState;
    }

    @Override
    public JSONObject toJSON(boolean defaultAsNull) {
        // The font fields come from the superclass's JSON, and the color's own JSON is put into
        // that object under "color".
        JSONObject json = super.toJSON(defaultAsNull);
        json.put(COLOR_JSON_KEY, color.toJSON(defaultAsNull));
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Color is read only when the key is present, so JSON without it, or a null object, keeps
        // the current color.
        if (json != null && json.has(COLOR_JSON_KEY))
            color.fromJSON(json.getJSONObject(COLOR_JSON_KEY));
    }

    public class FontColorContext extends FontContext {
        public final ColorProperty.ColorContext color;

        protected FontColorContext() {
            super();
            // Built from this instance's color property when the context is created, alongside the
            // font values the superclass context captures.
            this.color = FontColorProperty.this.color.createContext();
        }
    }

    @Override
    public FontColorContext createContext() {
        return new FontColorContext();
    }

    /**
     * State container used only to combine child states under one State. Its item state and change
     * types are plain container subclasses with no fields of their own.
     */
    private static final class AggregateState extends StateContainer {

        @Override
        protected ItemState initState() {
            return new AggregateItemState();
        }

        @Override
        protected ItemChanges initChanges(ItemState was, ItemState changed) {
            // The casts hold because initState creates AggregateItemState instances.
            return new AggregateChanges((AggregateItemState) was, (AggregateItemState) changed);
        }

        void addState(State state) {
            // A null state is skipped instead of being registered as a child.
            if (state != null)
                addChildState(state);
        }

        public class AggregateItemState extends ContainerState {
            public AggregateItemState() {
                super();
            }
        }

        public class AggregateChanges extends ContainerChanges {
            AggregateChanges(AggregateItemState was, AggregateItemState changed) {
                super(was, changed);
            }
        }
    }
}

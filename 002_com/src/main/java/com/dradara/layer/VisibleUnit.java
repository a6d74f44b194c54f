/*
 * Adds a visible flag and a transparency to a unit, both registered as child states under the
 * saveable key. Rendering is refused while the flag is off. A change to either value marks the
 * unit as changed, so a new item does not reuse the previous image. Both values are saved and
 * loaded next to whatever the base class handles, including its maket case.
 */
package com.dradara.layer;

import org.cydebex.core.state.Transparency;
import org.cydebex.core.state.Visible;
import org.json.JSONObject;

public abstract class VisibleUnit extends Unit {

    private final Visible visible;
    private final Transparency transparency;

    public static final String VISIBLE_KEY = "visible";
    public static final String TRANSPARENCY_KEY = "transparency";

    protected VisibleUnit(Player owner, final String name) {
        super(owner, name);

        // New units start visible.
        this.visible = new Visible(true);
        this.transparency = new Transparency();

        addChildState(this.visible, this.transparency);

        // Joins size and position under the same saveable key.
        defineChildStateGroup(SAVEABLE_KEY, visible, transparency);
    }

    @Override
    public VisibleUnit getParent() {
        return (VisibleUnit) super.getParent();
    }

    public Visible getVisible() {
        return visible;
    }

    public Transparency getTransparency() {
        return transparency;
    }

    @Override
    protected final boolean isRenderable(UnitItem item) {
        // The size check comes first, so a unit 3 wide is skipped regardless of its visibility.
        if (!super.isRenderable(item)) {
            return false;
        }
        VisibleUnitState state = (VisibleUnitState) item.getState();
        // Transparency plays no part in this decision.
        return state.visible.value;
    }

    @Override
    public VisibleUnitState getState() {
        return (VisibleUnitState) super.getState();
    }

    public abstract class VisibleUnitState extends UnitState {
        public final Visible.VisibleState visible;
        public final Transparency.TransparencyState transparency;

        protected VisibleUnitState() {
            super();
            this.visible = getVisible().getState();
            this.transparency = getTransparency().getState();
        }
    }

    public abstract class VisibleUnitChanges extends UnitChanges {
        public final Visible.VisibleChanges visible;
        public final Transparency.TransparencyChanges transparency;

        protected VisibleUnitChanges(VisibleUnitState prevState, VisibleUnitState currState) {
            super(prevState, currState);
            this.visible = getVisible().getChanges(prevState.visible, currState.visible);
            this.transparency = getTransparency().getChanges(prevState.transparency, currState.transparency);
        }

        @Override
        public boolean hasChanged() {
            // A transparency change alone also forces a new image, because the UnitItem
            // constructor reuses an image only when hasChanged is false.
            return super.hasChanged() || visible.hasChanged() || transparency.hasChanged();
        }
    }

    public abstract class VisibleUnitItem extends UnitItem {
        protected VisibleUnitItem(UnitChanges changes, UnitItem prevItem) {
            super(changes, prevItem);
        }
    }

    @Override
    public JSONObject toJSONWithMaket(boolean isPreset) {
        // Added after the base keys, and in the maket case too, because the base's early return
        // ends only its own method.
        JSONObject json = super.toJSONWithMaket(isPreset);

        json.put(VISIBLE_KEY, getVisible().toJSON());
        json.put(TRANSPARENCY_KEY, getTransparency().toJSON());

        return json;
    }

    @Override
    public void fromJSONWithMaket(JSONObject json, boolean isPreset) {
        // The base's early return after applying a maket does not skip the keys read here.
        super.fromJSONWithMaket(json, isPreset);

        // Missing keys leave the current values unchanged.
        if (json.has(VISIBLE_KEY)) {
            getVisible().fromJSON(json.getJSONObject(VISIBLE_KEY));
        }
        if (json.has(TRANSPARENCY_KEY)) {
            getTransparency().fromJSON(json.getJSONObject(TRANSPARENCY_KEY));
        }
    }
}

/*
 * Base class of drawable elements. It owns an id, a name, a size and a position inside its parent,
 * and it reads scale and viewport from its Player. getItem diffs the current UnitState against the
 * previous item's state and wraps the result in a UnitItem. ensureImage then draws an image only
 * when none was carried over and the unit is renderable. In preset mode with a parent, saving
 * writes a layout maket; otherwise it writes the raw size and position, and loading mirrors this.
 * Session updates bubble up through parents.
 */
package com.dradara.layer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.cydebex.core.state.Id;
import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Point;
import org.cydebex.core.state.Scale;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.StringState;
import org.cydebex.core.state.ViewPort;
import org.cydebex.core.state.maket.Maket;
import org.json.JSONObject;

import com.dradara.layout.preset.AutoPreset;
import com.dradara.fit.FitMode;

public abstract class Unit extends StateGroup {

    public static final String UNIT_NAME = "Unit";

    /**
     * Registered as a child state, so player settings show up in each unit's state and changes.
     */
    private final Player player;
    private final Id id;

    private final StringState name;

    /**
     * A plain reference, not a child state. It drives auto layout, session propagation and the
     * maket branches of JSON saving and loading.
     */
    private Unit parent;

    private final Size size;
    private final Point positionInParent;

    /**
     * Set when a maket is loaded from JSON or when the auto preset is used as a fallback. It is
     * released before a preset save.
     */
    private FitMode layerMaket;

    public static final String SAVEABLE_KEY = "saveable";
    public static final String SIZE_KEY = "size";
    public static final String POSITION_KEY = "positionInParent";
    public static final String MAKET_KEY = "maket";

    /**
     * Smallest width and height that isRenderable accepts.
     */
    public static final double MIN_SIZE = 5;

    protected Unit(Player player, String unitName) {
        this.id = new Id();
        this.size = new Size();
        this.positionInParent = new Point();

        this.player = player;
        this.name = new StringState(unitName);

        addChildState(id, name, this.player, size, positionInParent);

        // Groups size and position under SAVEABLE_KEY so their changes can be queried together.
        // VisibleUnit adds more states under the same key.
        defineChildStateGroup(SAVEABLE_KEY, size, positionInParent);
    }

    public Unit getParent() {
        return parent;
    }

    public void setParent(Unit parent) {
        this.parent = parent;
    }

    public FitMode getLayerMaket() {
        return this.layerMaket;
    }

    public void setLayerMaket(FitMode maket) {
        this.layerMaket = maket;
    }

    public Player getPlayer() {
        return player;
    }

    public Id getId() {
        return id;
    }

    public StringState getName() {
        return name;
    }

    public String getKey() {
        // Joins the name, an underscore and the id, so units that share a name still get distinct
        // keys as long as their ids differ.
        return name.get() + "_" + getId().get();
    }

    public Point getPositionInParent() {
        return positionInParent;
    }

    public Size getSize() {
        return size;
    }

    public Scale getScale() {
        // Scale and viewport belong to the player, so all units of one player share them.
        return getPlayer().getScale();
    }

    public ViewPort getViewPort() {
        return getPlayer().getViewPort();
    }

    private static boolean isAutoSized() {
        return false;
    }

    /**
     * Hook with an empty default body, left for subclasses that hold children.
     */
    public void onChildAdded(Unit item) {
    }

    public void onChildRemoved(Unit item) {
    }

    /**
     * Captured in the constructor from the live states. Two derived values are computed once here
     * and are not kept in sync afterwards.
     */
    public abstract class UnitState extends StateGroupState {
        public final Player.PlayerState playerState;
        public final Id.IdState idState;
        public final StringState.StringStateState nameState;
        public final Point.PointState positionState;
        public final ViewPort.ViewPortState viewPortState;
        public final Scale.ScaleState scaleState;
        public final Scale.ScaleState renderScale;
        public final Size.SizeState sizeState;
        public final Size.SizeState scaledSize;

        protected UnitState() {
            super();
            this.playerState = getPlayer().getState();
            this.idState = getId().getState();
            this.nameState = getName().getState();
            this.positionState = getPositionInParent().getState();
            this.viewPortState = getViewPort().getState();
            this.scaleState = getScale().getState();
            this.sizeState = getSize().getState();
            // Divides the viewport value by the output width. For example, 1920 over 960 gives 2.
            // Because the width is a double, a zero width yields infinity or NaN rather than an
            // exception.
            this.renderScale = new Scale(this.viewPortState.value / this.playerState.outputSize.width).getState();
            // The unit's size multiplied by the player's scale.
            this.scaledSize = this.sizeState.scale(this.scaleState).getState();
        }

        @Override
        public Unit getOwner() {
            return (Unit) super.getOwner();
        }
    }

    @Override
    public UnitState getState() {
        return (UnitState) super.getState();
    }

    public abstract class UnitChanges extends StateGroupChanges {
        public final Player.PlayerChanges playerChanges;
        public final Id.IdChanges idChanges;
        public final StringState.StringStateChanges nameChanges;
        public final Point.PointChanges positionChanges;
        public final ViewPort.ViewPortChanges viewPortChanges;
        public final Size.SizeChanges sizeChanges;
        public final Scale.ScaleChanges scaleChanges;

        /**
         * Set by getItem right after the changes object is built. When true, it marks a unit's
         * first item, so hasChanged reports true even when every diff is empty.
         */
        private boolean initial;

        protected UnitChanges(UnitState prevState, UnitState currState) {
            super(prevState, currState);
            // Uses diffStates so that the player diff is typed as PlayerChanges.
            this.playerChanges = getPlayer().diffStates(prevState.playerState, currState.playerState);
            this.idChanges = getId().getChanges(prevState.idState, currState.idState);
            this.nameChanges = getName().getChanges(prevState.nameState, currState.nameState);
            this.positionChanges = getPositionInParent().getChanges(prevState.positionState, currState.positionState);
            this.viewPortChanges = getViewPort().getChanges(prevState.viewPortState, currState.viewPortState);
            this.sizeChanges = getSize().getChanges(prevState.sizeState, currState.sizeState);
            this.scaleChanges = getScale().getChanges(prevState.scaleState, currState.scaleState);
        }

        @Override
        public Unit getOwner() {
            return (Unit) super.getOwner();
        }

        @Override
        public UnitState getCurrState() {
            return (UnitState) super.getCurrState();
        }

        private boolean isInitial() {
            return initial;
        }

        @Override
        public boolean hasChanged() {
            // Any of these, including a pure position move, makes a new item drop the previous
            // image.
            return super.hasChanged()
                    || initial
                    || viewPortChanges.hasChanged()
                    || sizeChanges.hasChanged()
                    || positionChanges.hasChanged()
                    || scaleChanges.hasChanged();
        }

        private boolean isSaveableChanged() {
            return hasChanged(SAVEABLE_KEY);
        }
    }

    protected boolean isRenderable(UnitItem item) {
        // Both sides must be at least MIN_SIZE. For example, 5 by 100 renders, while 4.9 by 100
        // does not.
        return !(item.getState().sizeState.width < Unit.MIN_SIZE)
                && !(item.getState().sizeState.height < Unit.MIN_SIZE);
    }

    /**
     * One snapshot of a unit: its changes, the session at the time it was built, its image once
     * drawn, and an optional parent item.
     */
    public abstract class UnitItem {
        private final long session;
        private final UnitChanges changes;
        private BufferedImage image;
        private UnitItem parent;

        protected UnitItem(UnitChanges changes, UnitItem prevItem) {
            this.session = Unit.this.getSession();
            this.changes = changes;

            if (prevItem == null) {
                // A first item has nothing to reuse, so its image stays null until ensureImage
                // draws it.
                return;
            }

            // An unchanged unit reuses the previously rendered image
            if (!changes.hasChanged()) {
                this.image = prevItem.getImage();
            }
        }

        public Unit getOwner() {
            return Unit.this;
        }

        public long getSession() {
            return session;
        }

        public UnitChanges getChanges() {
            return changes;
        }

        public UnitState getState() {
            return changes.getCurrState();
        }

        public UnitItem getParent() {
            return parent;
        }

        protected final void linkParent(Layer.LayerItem parentItem) {
            // The parent can only be a LayerItem and is set after construction.
            this.parent = parentItem;
        }

        public BufferedImage getImage() {
            return image;
        }

        protected final void setImage(BufferedImage image) {
            this.image = image;
        }
    }

    protected abstract BufferedImage renderImage(UnitItem item);

    public void ensureImage(UnitItem item) {
        // Keeps an image carried over from the previous item or drawn earlier, so unchanged units
        // are not drawn again.
        if (item.getImage() != null) {
            return;
        }
        // Unrenderable items keep a null image, and callers must handle that.
        if (!isRenderable(item)) {
            return;
        }

        // renderImage is the subclass hook. Whatever it returns, including null, is stored.
        BufferedImage img = renderImage(item);
        item.setImage(img);
    }

    public void reset() {
    }

    @Override
    public void updateSession() {
        // Recurses up the parent chain, so every ancestor also updates its session. The recursion
        // stops at a unit with no parent.
        super.updateSession();
        if (getParent() != null) {
            getParent().updateSession();
        }
    }

    private Layout layoutIn(Size parentSize) {
        Maket maket = getAutoLayoutMaket();
        // The maket turns the parent size into a layout whose position and size are written into
        // this unit's states.
        Layout newLayout = maket.calculate(parentSize);
        getPositionInParent().set(newLayout.getPosition());
        getSize().set(newLayout.getSize());
        return newLayout;
    }

    public void applyAutoLayout() {
        // Without a parent there is no size to lay the unit out in, so the call does nothing.
        if (getParent() != null) {
            Size parentSize = getParent().getSize();
            layoutIn(parentSize);
        }
    }


    private boolean containsPoint(Point point) {
        return point.getX() >= 0.0
                && point.getY() >= 0.0
                && point.getX() <= getSize().getWidth()
                && point.getY() <= getSize().getHeight();
    }

    public Maket getAutoLayoutMaket() {
        // Default maket; subclasses can override this to supply their own.
        return new Maket();
    }

    public void setSizeClamped(double inputSizeWidth, double inputSizeHeight) {
        Size s = getSize();
        // Each side is floored at 1e-09 to keep the size positive, with no upper bound. For
        // example, (-3, 10) becomes (1e-09, 10).
        s.set(
                Math.max(inputSizeWidth, 1e-09),
                Math.max(inputSizeHeight, 1e-09));
    }

    protected abstract UnitItem createItem(UnitChanges changes, UnitItem prevItem);

    public UnitItem getItem(UnitItem prevItem) {
        UnitState state = getState();
        // With no previous item, the current state is diffed against itself, so only the initial
        // flag marks the changes as new.
        UnitChanges changes = (UnitChanges) getChanges(state, prevItem == null ? state : prevItem.getState());
        // Set before createItem so the new item sees the final flag value.
        changes.initial = prevItem == null;
        return createItem(changes, prevItem);
    }

    public static BufferedImage createImage(int width, int height) {
        // Each side is raised to at least 1 because BufferedImage rejects sizes below 1. For
        // example, (0, 40) gives a 1 by 40 ARGB image.
        return new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
    }

    private static BufferedImage cloneImage(BufferedImage image) {
        BufferedImage clone = createImage(image.getWidth(), image.getHeight());
        java.awt.Graphics2D g2d = clone.createGraphics();
        g2d.drawImage(image, 0, 0, null);
        g2d.dispose();
        return clone;
    }

    private static void drawImageAt(
            BufferedImage canvas,
            BufferedImage image,
            int x,
            int y
    ) {
        if (image == null) {
            return;
        }
        java.awt.Graphics2D g2d = canvas.createGraphics();
        g2d.drawImage(image, x, y, null);
        g2d.dispose();
    }

    private static void drawImageAt(
            BufferedImage canvas,
            BufferedImage image,
            double x,
            double y) {
        drawImageAt(canvas, image, (int) x, (int) y);
    }

    private static void drawImageAt(
            BufferedImage canvas,
            BufferedImage image,
            Layout layout) {
        drawImageAt(canvas, image, (int) layout.getX(), (int) layout.getY());
    }

    private static void drawImage2(BufferedImage img1, BufferedImage img2) {
        drawImageAt(img1, img2, 0, 0);
    }

    private static java.awt.Font deriveFittedFont(
            Graphics2D g,
            int targetWidth,
            java.awt.Font baseFont,
            String text
    ) {
        java.awt.FontMetrics fm = g.getFontMetrics(baseFont);
        java.awt.geom.Rectangle2D bounds = fm.getStringBounds(text, g);

        float newSize = (float) (baseFont.getSize2D() * targetWidth / bounds.getWidth());
        java.awt.Font font = baseFont.deriveFont(newSize);

        Map<java.awt.font.TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(java.awt.font.TextAttribute.KERNING, java.awt.font.TextAttribute.KERNING_ON);

        return font.deriveFont(attrs);
    }

    @Override
    public final JSONObject toJSON() {
        // Final, so subclasses extend saving through toJSONWithMaket. Plain saving never writes a
        // maket.
        return toJSONWithMaket(false);
    }

    public JSONObject toJSONWithMaket(boolean isPreset) {
        JSONObject json = super.toJSON();

        // Добавляем layout maket, если isPreset=true и его удалось построить
        if (isPreset && parent != null) {
            FitMode localMaket = this.layerMaket;
            if (localMaket != null) {
                // The current maket is released, and a fresh proportional one is built against the
                // parent's size. The new one is only written to the JSON.
                localMaket.release();
            }
            localMaket = FitMode.fromName(this, parent.getSize(), "proportional");

            if (localMaket != null) {
                json.put(MAKET_KEY, localMaket.toJson());
                // When a maket is written, size and position are left out because the maket
                // rebuilds them on load.
                return json;
            }
        }

        // size and positionInParent to JSON
        json.put(SIZE_KEY, getSize().toJSON());
        json.put(POSITION_KEY, getPositionInParent().toJSON());

        return json;
    }

    @Override
    public final void fromJSON(JSONObject json) {
        // Final like toJSON. Plain loading still honours a maket key when the unit has a parent.
        fromJSONWithMaket(json, false);
    }


    public void fromJSONWithMaket(JSONObject json, boolean isPreset) {
        super.fromJSON(json);

        // Пытаемся применить layout maket из JSON
        FitMode localMaket;
        if (json.has(MAKET_KEY) && parent != null) {
            localMaket = FitMode.fromJson(json.getJSONObject(MAKET_KEY));
            if (localMaket != null) {
                this.layerMaket = localMaket;
                // The loaded maket is applied to the parent's current size and the method returns,
                // so any size or position keys in the same JSON are ignored.
                localMaket.apply(this, parent.getSize());
                return;
            }
        }

        // size and positionInParent from JSON
        boolean hasSize = json.has(SIZE_KEY);
        boolean hasPosition = json.has(POSITION_KEY);

        if (hasSize) {
            getSize().fromJSON(json.getJSONObject(SIZE_KEY));
        }
        if (hasPosition) {
            getPositionInParent().fromJSON(json.getJSONObject(POSITION_KEY));
        }
        // In a preset with no size, position or usable maket, a unit with a parent falls back to
        // AutoPreset. Outside presets, such a unit keeps its current size and position.
        if (isPreset && !hasSize && !hasPosition && this.parent != null) {
            this.layerMaket = AutoPreset.INSTANCE;
            this.layerMaket.apply(this, parent.getSize());
        }
    }

    private void scaleBy(double multiplier) {
        getSize().scaleThis(multiplier);
        getPositionInParent().scaleThis(multiplier);
    }
}

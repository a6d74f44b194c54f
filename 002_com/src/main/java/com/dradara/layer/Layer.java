/*
 * A visible unit that owns three ordered lists, effects, figures and child layers, and composes
 * them over its own source image. Rendering takes a layer item built from a LayerChanges pair,
 * reuses or renders the source image, copies it, and paints effect, figure and child items on top
 * in that order. For mouse handling, containsPoint converts the point to local coordinates at each
 * level, and findMouseOwner then picks the deepest, topmost layer that reported the mouse inside.
 * Serialization writes the uid, title, child layers and figures to JSON and rebuilds children by
 * type name.
 */
package com.dradara.layer;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.dradara.codegen.TokenGenerator;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.ItemChangesList;
import org.cydebex.core.state.ItemStateList;
import org.cydebex.core.state.Point;
import org.cydebex.core.state.StateChildList;
import org.cydebex.core.state.StringState;
import org.cydebex.core.state.Transparency;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Слой фигуры. Содержит дочерние слои, фигуры и эффекты, которые отрисовываются поверх его исходного изображения.
 */
public abstract class Layer extends VisibleUnit {

    private static final String LAYER_TYPE = "Unit.Layer";

    public static final String SOURCE_KEY = "source";
    public static final String NAME_KEY = "name";
    public static final String DATA_KEY = "data";
    public static final String LAYERS_KEY = "layers";
    public static final String FIGURES_KEY = "figures";
    public static final String UID_KEY = "uid";
    public static final String TITLE_KEY = "title";

    /**
     * Идентификатор слоя. Создаётся при первом обращении к {@link #getUid()} или загружается из JSON.
     */
    private String uid;

    /**
     * Пользовательский заголовок слоя (может быть пустым)
     */
    private final StringState title = new StringState(null);

    /**
     * The hover flag and the mouse position in this layer's coordinates; both are written by
     * containsPoint.
     */
    private final BooleanState mouseEnter = new BooleanState();
    private final Point mousePosition = new Point();

    /**
     * The list order is the paint order used by renderImage, and each list is created with this
     * layer as its owner.
     */
    private final LayerList<EffectFigure> effects = new LayerList<EffectFigure>(this);
    private final LayerList<ImageFigure> figures = new LayerList<ImageFigure>(this);
    private final LayerList<Layer> childs = new LayerList<Layer>(this);

    protected Layer(Player owner, String typeName) {
        super(owner, typeName);
        // Only the hover flag, mouse position and title go to addChildState; the three child lists
        // are captured by LayerState instead.
        addChildState(mouseEnter, mousePosition, title);
    }

    @Override
    public Layer getParent() {
        return (Layer) super.getParent();
    }

    public BooleanState getIsMouseEnter() {
        return mouseEnter;
    }

    public Point getMousePosition() {
        return mousePosition;
    }

    protected final LayerList<EffectFigure> getEffects() {
        return effects;
    }

    public LayerList<ImageFigure> getFigures() {
        return figures;
    }

    public LayerList<Layer> getChilds() {
        return childs;
    }

    /**
     * Вернуть UID слоя. Если UID не был инициализирован, он выставляется в этом методе при первом его вызове.
     * Потокобезопасно.
     */
    public synchronized String getUid() {
        // The first call generates and stores the uid, so getDisplayName, getShortName and
        // toJSONWithMaket then see the same value until fromJSONWithMaket replaces or clears it.
        if (uid == null) {
            uid = TokenGenerator.generate();
        }
        return uid;
    }

    /**
     * Вернуть UID слоя, если он был инициализирован, или null. Потокобезопасно.
     */
    public synchronized String getUidOrNull() {
        return uid;
    }

    /**
     * Пользовательский заголовок слоя. Может быть пустым, тогда используется авто-имя.
     */
    public StringState getTitle() {
        return title;
    }

    /**
     * Имя для отображения пользователю: пользовательский title если есть, иначе авто-имя
     */
    public String getDisplayName() {
        // A non-empty custom title wins; a null or empty one falls back to the type name plus a
        // uid prefix, which also forces a uid to be generated.
        String customTitle = title.get();
        if (customTitle != null && !customTitle.isEmpty()) {
            return customTitle;
        }
        String fullUid = getUid();
        // Example: name Color with uid 436133f0 gives "Color #436133". A uid shorter than six
        // characters is used whole, so substring never runs past its end.
        int length = Math.min(6, fullUid.length());
        return getName().get() + " #" + fullUid.substring(0, length);
    }

    /**
     * Получить имя для слоя по умолчанию: имя типа и первые символы UID.
     * <p>
     * Например для слоя "Color" сгенерированное имя — "Color #436133".
     *
     * @return Сгенерированное имя по умолчанию.
     */
    private String makeDefaultName() {
        // Uses the same format as the fallback in getDisplayName: the type name and at most six
        // uid characters.
        String fullUid = getUid();
        int length = Math.min(6, fullUid.length());
        return getName().get() + " #" + fullUid.substring(0, length);
    }

    /**
     * Получить короткое имя: последний сегмент имени типа после точки и первые символы UID через '_'.
     *
     * @return Сгенерированное имя.
     */
    public final String getShortName() {
        String fullName = getName().get();
        // Strip package prefix, keep only the last segment
        int lastDot = fullName.lastIndexOf('.');
        // Example: type name a.b.Color with uid 436133f0 gives Color_436133; a name with no dot is
        // kept whole.
        String shortName = lastDot >= 0 ? fullName.substring(lastDot + 1) : fullName;
        String fullUid = getUid();
        int length = Math.min(6, fullUid.length());
        return shortName + "_" + fullUid.substring(0, length);
    }

    @Override
    public void cleanCache() {
        // The base cache is cleared first, then the cache of each child list.
        super.cleanCache();

        this.effects.cleanCache();
        this.getFigures().cleanCache();
        this.getChilds().cleanCache();
    }

    @Override
    public final void applyAutoLayout() {
        // Layout runs on this layer first, and then on its effects, figures and child layers.
        // Effects and figures read their size from this layer, so they see its result.
        super.applyAutoLayout();

        for (Object item : effects) {
            ((EffectFigure) item).applyAutoLayout();
        }
        for (Object item : getFigures()) {
            ((ImageFigure) item).applyAutoLayout();
        }
        for (Object item : getChilds()) {
            ((Layer) item).applyAutoLayout();
        }
    }

    /**
     * Отрисовать эффект на целевом изображении.
     *
     * @param item  эффект
     * @param image целевое изображение
     */
    private static void paintEffect(EffectFigure.EffectItem item, BufferedImage image) {
        // The owner is asked to ensure the item has an image before it is read; a null image means
        // nothing is painted.
        item.getOwner().ensureImage(item);

        BufferedImage itemImg = item.getImage();
        if (itemImg == null) {
            return;
        }
        Graphics2D gr = image.createGraphics();
        // Effects are drawn at the origin with the default composite, so no transparency state is
        // applied to them.
        gr.drawImage(itemImg, 0, 0, null);

        gr.dispose();
    }

    /**
     * Отрисовать на целевом изображении дочерний слой с учётом его позиции и прозрачности.
     *
     * @param item  дочерний слой
     * @param image целевое изображение
     */
    protected static void paintEffect(LayerItem item, BufferedImage image) {
        item.getOwner().ensureImage(item);

        BufferedImage itemImg = item.getImage();
        if (itemImg == null) {
            return;
        }
        VisibleUnitState viusState = (VisibleUnitState) item.getState();

        Graphics2D gr = image.createGraphics();
        // A transparency of zero or less keeps the default composite; a positive value switches to
        // SRC_OVER with the opacity from Transparency.toOpacity.
        int transparency = viusState.transparency.value;
        if (transparency > 0) {
            gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Transparency.toOpacity(transparency)));
        }
        // The stored position is scaled by the child's scale state and taken as whole pixels,
        // giving the child's offset inside this layer's image.
        Point pos = viusState.positionState.scale(viusState.scaleState);
        int x = pos.getXInt();
        int y = pos.getYInt();
        gr.drawImage(itemImg, x, y, null);
        gr.dispose();
    }

    /**
     * Figures follow the same transparency rule as child layers but are always drawn at the
     * origin.
     */
    private static void paintEffect(ImageFigure.ImageItem item, BufferedImage image) {
        item.getOwner().ensureImage(item);

        BufferedImage imgage = item.getImage();
        if (imgage == null) {
            return;
        }
        VisibleUnitState vius = (VisibleUnitState) item.getState();

        Graphics2D gr = image.createGraphics();

        int transparency = vius.transparency.value;
        if (transparency > 0) {
            gr.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Transparency.toOpacity(transparency)));
        }
        gr.drawImage(imgage, 0, 0, null);

        gr.dispose();
    }

    /**
     * Отрисовать исходное изображение слоя.
     *
     * @param item данные для отрисовки слоя.
     * @return изображение.
     */
    protected abstract BufferedImage renderImage(LayerItem item);

    /**
     * Отрисовать слой вместе с эффектами, фигурами и дочерними слоями.
     *
     * @param unitItem данные для отрисовки слоя.
     * @return изображение.
     */
    @Override
    protected final BufferedImage renderImage(UnitItem unitItem) {
        LayerItem item = (LayerItem) unitItem;
        // The source image is cached on the item. When LayerItem inherited it from the previous
        // item, the abstract renderImage is not called again.
        BufferedImage sourceImage = item.getSourceImage();
        if (sourceImage == null) {
            sourceImage = renderImage(item);
            item.setSourceImage(sourceImage);
        }
        // If the subclass renders nothing, the whole layer renders as null, and none of its
        // effects, figures or children are drawn.
        if (sourceImage == null) {
            return null;
        }

        BufferedImage bImage = sourceImage;
        // Painting happens on a fresh copy so the cached source image stays unmodified for later
        // items that inherit it.
        BufferedImage image = createImage(bImage.getWidth(), bImage.getHeight());
        Graphics2D gr = image.createGraphics();
        gr.drawImage(bImage, 0, 0, null);
        gr.dispose();

        // Effects come first, then figures, then child layers, so later lists, and later entries
        // within each list, are painted over earlier ones.
        for (EffectFigure.EffectItem eItem : item.effectItems) {
            paintEffect(eItem, image);
        }
        for (ImageFigure.ImageItem fItem : item.figureItems) {
            paintEffect(fItem, image);
        }
        for (LayerItem cItem : item.childItems) {
            paintEffect(cItem, image);
        }
        return image;
    }

    /**
     * Сбросить состояние ввода мыши у слоя и всех его дочерних слоёв.
     */
    protected void resetMouse() {
        // Children are reset before this layer's own flag; mouse positions are left as they were.
        for (Object item : getChilds()) {
            ((Layer) item).resetMouse();
        }
        getIsMouseEnter().set(false);
    }

    /**
     * Проверить вхождение мыши в границы слоя, в том числе и в его детях, и запомнить позицию мыши в координатах слоя.
     *
     * @param mousePosition позиция мыши.
     */
    public final void containsPoint(Point mousePosition) {
        // Example: a point (50, 30) in parent coordinates with this layer at (40, 20) becomes (10,
        // 10); with size 100x50 that is inside, since both edges are inclusive.
        Point pt = mousePosition.minus(getPositionInParent());
        getIsMouseEnter().set(pt.getX() >= 0 && pt.getY() >= 0 && pt.getX() <= getSize().getWidth() && pt.getY() <= getSize().getHeight());
        getMousePosition().set(pt);

        // Children receive the local point, so each level subtracts only its own offset. Children
        // are tested even when the point is outside this layer.
        for (Object item : getChilds()) {
            ((Layer) item).containsPoint(pt);
        }
    }

    /**
     * Найти слой, над которым находится мышь: сначала дочерние слои с конца списка, затем сам слой.
     *
     * @return владелец мыши или null.
     */
    public final Layer findMouseOwner() {
        StateChildList childs = getChilds();
        // Children are scanned from the end because later children are painted on top. The first
        // match found at any depth wins over this layer's own flag.
        for (int i = childs.size() - 1; i >= 0; i--) {
            Layer owner = ((Layer) childs.get(i)).findMouseOwner();
            if (owner != null) {
                return owner;
            }
        }
        if (getIsMouseEnter().get()) {
            return this;
        }
        return null;
    }

    /**
     * Изменить размер слоя и пропорционально масштабировать позиции и размеры дочерних слоёв.
     */
    @Override
    public final void setSizeClamped(double width, double height) {
        // The ratios must be taken before the base call changes the size. Example: going from
        // 200x100 to a requested 100x100 gives deltaX 0.5 and deltaY 1, so a child at (40, 20) of
        // size 60x40 moves to (20, 20) and is asked for size 30x40, and its own children scale the
        // same way.
        double deltaX = width / getSize().getWidth();
        double deltaY = height / getSize().getHeight();

        super.setSizeClamped(width, height);

        for (Object item : getChilds()) {
            Layer layer = (Layer) item;
            layer.getPositionInParent().set(layer.getPositionInParent().getX() * deltaX, layer.getPositionInParent().getY() * deltaY);
            layer.setSizeClamped(layer.getSize().getWidth() * deltaX, layer.getSize().getHeight() * deltaY);
        }
    }

    @Override
    public final void reset() {
        // Every effect, figure and child layer is reset before this layer's own base reset.
        this.effects.updateAll();
        this.getFigures().updateAll();
        this.getChilds().updateAll();

        super.reset();
    }

    public abstract class LayerState extends VisibleUnitState {

        public final BooleanState.BooleanStateState mouseEnterState;
        public final Point.PointState mousePositionState;

        public final ItemStateList<EffectFigure.EffectState> effectStates;
        public final ItemStateList<ImageFigure.ImageState> figureStates;
        public final ItemStateList<LayerState> childStates;

        protected LayerState() {
            super();
            // The list states are taken from each child list when this snapshot is constructed, so
            // a LayerState records the entries of that moment.
            effectStates = Layer.this.getEffects().getStates();
            figureStates = Layer.this.getFigures().getStates();
            childStates = Layer.this.getChilds().getStates();

            mouseEnterState = Layer.this.getIsMouseEnter().getState();
            mousePositionState = Layer.this.getMousePosition().getState();
        }

        @Override
        public Layer getOwner() {
            return Layer.this;
        }

        @Override
        public String toString() {
            return "LayerState" + "@" + this.hashCode() + "[name=" + nameState + ",isMouseEnter=" + mouseEnterState + ",mousePosition=" + mousePositionState + "]";
        }
    }

    public abstract class LayerChanges extends VisibleUnitChanges {
        /**
         * Holds the live hover flag as it was when this changes object was built, not a value from
         * either state.
         */
        private final boolean wasMouseEnter;
        public final BooleanState.BooleanStateChanges mouseEnterChanges;
        public final Point.PointChanges mousePositionChanges;
        public final ItemChangesList<EffectFigure.EffectChanges> effectChanges;
        public final ItemChangesList<ImageFigure.ImageChanges> figureChanges;
        public final ItemChangesList<LayerChanges> childChanges;

        protected LayerChanges(LayerState oldState, LayerState newState) {
            super(oldState, newState);

            mouseEnterChanges = Layer.this.getIsMouseEnter().getChanges(oldState.mouseEnterState, newState.mouseEnterState);
            // This live value decides in hasChanged whether mouse movement counts as a change.
            wasMouseEnter = Layer.this.getIsMouseEnter().get();
            // Only the new position state is passed here, whereas the hover flag is compared
            // between the old and new states.
            mousePositionChanges = Layer.this.getMousePosition().getChanges(newState.mousePositionState);

            // Each ItemChangesList pairs the old and new state lists of one child collection.
            effectChanges = new ItemChangesList<>(oldState.effectStates, newState.effectStates);
            figureChanges = new ItemChangesList<>(oldState.figureStates, newState.figureStates);
            childChanges = new ItemChangesList<>(oldState.childStates, newState.childStates);
        }

        private boolean isSaveableChanged() {
            return childChanges.hasStructureChanged() || figureChanges.hasStructureChanged() || effectChanges.hasStructureChanged();
        }

        /**
         * Изменилось ли что-то, что требует перерисовки исходного изображения слоя.
         */
        public boolean isInitial() {
            // Mouse hover and position are not checked, so moving the mouse does not force the
            // source image to be rendered again, while any change in a child list does.
            if (sizeChanges.hasChanged()) return true;
            if (scaleChanges.hasChanged()) return true;
            if (viewPortChanges.hasChanged()) return true;
            if (childChanges.hasChanged()) return true;
            if (figureChanges.hasChanged()) return true;
            if (effectChanges.hasChanged()) return true;
            return false;
        }

        @Override
        public boolean hasChanged(String propertyName) {
            // A structural change in any child list reports every property as changed, whatever
            // propertyName is.
            return super.hasChanged(propertyName) || childChanges.hasStructureChanged() || figureChanges.hasStructureChanged() || effectChanges.hasStructureChanged();
        }

        @Override
        public boolean hasChanged() {
            // Mouse movement counts only while the mouse was inside this layer, so moves outside
            // it do not mark the layer as changed.
            return super.hasChanged() || effectChanges.hasChanged() || figureChanges.hasChanged() || childChanges.hasChanged()
                    || mouseEnterChanges.hasChanged() || (wasMouseEnter && mousePositionChanges.hasChanged());
        }
    }

    /**
     * Элемент отображения слоя.
     */
    public abstract class LayerItem extends VisibleUnitItem {

        public final ItemList<EffectFigure.EffectItem> effectItems;
        public final ItemList<ImageFigure.ImageItem> figureItems;
        public final ItemList<LayerItem> childItems;

        private BufferedImage sourceImage;

        public LayerItem(UnitChanges layerChanges, UnitItem prevItem) {
            super(layerChanges, prevItem);
            LayerChanges changes = (LayerChanges) layerChanges;

            // The first item has no previous lists. Later items build each list from the changes
            // and the previous item's matching list.
            if (prevItem == null) {
                effectItems = new ItemList<EffectFigure.EffectItem>(changes.effectChanges, null);
                figureItems = new ItemList<ImageFigure.ImageItem>(changes.figureChanges, null);
                childItems = new ItemList<LayerItem>(changes.childChanges, null);
            } else {
                LayerItem prev = (LayerItem) prevItem;
                effectItems = new ItemList<EffectFigure.EffectItem>(changes.effectChanges, prev.effectItems);
                figureItems = new ItemList<ImageFigure.ImageItem>(changes.figureChanges, prev.figureItems);
                childItems = new ItemList<LayerItem>(changes.childChanges, prev.childItems);
                // The cached source image is inherited only when isInitial is false; otherwise it
                // stays null, and renderImage renders it again.
                if (!changes.isInitial()) {
                    this.sourceImage = prev.getSourceImage();
                }
            }
            // Each item in the three lists gets this item as its parent, which the getParent
            // overrides of effect and image items cast back to LayerItem.
            this.linkItems(effectItems);
            this.linkItems(figureItems);
            this.linkItems(childItems);
        }

        @Override
        public LayerItem getParent() {
            return (LayerItem) super.getParent();
        }

        private void linkItems(ItemList<? extends UnitItem> list) {
            for (int i = 0; i < list.size(); i++) {
                UnitItem item = list.get(i);
                item.linkParent(this);
            }
        }

        public BufferedImage getSourceImage() {
            return sourceImage;
        }

        protected final void setSourceImage(BufferedImage img) {
            this.sourceImage = img;
        }
    }

    @Override
    public LayerState getState() {
        return (LayerState) super.getState();
    }

    private VisibleUnit attachChild(String unitName) {
        // The player builds the layer from its type name. The instanceof test also rejects null,
        // so an unknown name attaches nothing and returns null.
        Layer unit = getPlayer().createLayer(unitName);
        if (unit instanceof Layer) {
            Layer child = (Layer) unit;
            getChilds().add(child);
            unit.setParent(this);
            return unit;
        }
        return null;
    }

    /**
     * Each entry is an object with the unit's type name under NAME_KEY and its own JSON under
     * DATA_KEY; loadChildren reads the same shape back.
     */
    private static JSONArray childrenToJson(LayerList<?> children, boolean maket) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < children.size(); i++) {
            Unit figure = (Unit) children.get(i);
            JSONObject child = new JSONObject();
            child.put(NAME_KEY, figure.getName().get());
            child.put(DATA_KEY, figure.toJSONWithMaket(maket));
            arr.put(i, child);
        }
        return arr;
    }

    private void loadChildren(JSONArray children, boolean maket) {
        for (int i = 0; i < children.length(); i++) {
            Object child = children.get(i);
            // Entries that are not objects, or that lack either key, are skipped without stopping
            // the load.
            if (!(child instanceof JSONObject)) {
                continue;
            }
            JSONObject jsonChild = (JSONObject) child;
            if (!jsonChild.has(NAME_KEY) || !jsonChild.has(DATA_KEY)) {
                continue;
            }
            String nameChild = jsonChild.getString(NAME_KEY);
            JSONObject jsonObjChild = jsonChild.getJSONObject(DATA_KEY);

            // The child's data is applied only after it has been attached to this layer.
            Unit unit = attachChild(nameChild);
            if (unit != null) {
                unit.fromJSONWithMaket(jsonObjChild, maket);
            }
        }
    }

    @Override
    public JSONObject toJSONWithMaket(boolean isMaket) {
        JSONObject jsonObj = super.toJSONWithMaket(isMaket);
        // The uid is written only when isMaket is false, so a layer loaded from a maket export
        // generates a new uid on its first getUid call.
        if (!isMaket) {
            jsonObj.put(UID_KEY, getUid());
        }
        String customTitle = title.get();
        // A null or empty title is left out, and effects are not written; only child layers and
        // figures are.
        if (customTitle != null && !customTitle.isEmpty()) {
            jsonObj.put(TITLE_KEY, customTitle);
        }
        jsonObj.put(LAYERS_KEY, childrenToJson(this.getChilds(), isMaket));
        jsonObj.put(FIGURES_KEY, childrenToJson(this.getFigures(), isMaket));
        return jsonObj;
    }

    @Override
    public void fromJSONWithMaket(JSONObject src, boolean isMaket) {
        super.fromJSONWithMaket(src, isMaket);
        // A missing or empty uid clears the field, so getUid generates a new one later instead of
        // keeping the previous value.
        String loadedUid = src.optString(UID_KEY, null);
        this.uid = (loadedUid != null && !loadedUid.isEmpty()) ? loadedUid : null;

        String loadedTitle = src.optString(TITLE_KEY, null);
        // An empty title is stored as null, so getDisplayName falls back to the generated name.
        title.set(loadedTitle != null && !loadedTitle.isEmpty() ? loadedTitle : null);

        // Loaded children are appended to the existing lists; nothing is cleared first.
        if (src.has(LAYERS_KEY)) {
            loadChildren(src.getJSONArray(LAYERS_KEY), isMaket);
        }
        if (src.has(FIGURES_KEY)) {
            loadChildren(src.getJSONArray(FIGURES_KEY), isMaket);
        }
    }
}

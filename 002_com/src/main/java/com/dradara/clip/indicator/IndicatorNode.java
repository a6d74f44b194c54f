/*
 * Hosts a cloned plugin indicator on a clip layer. On construction it registers the states of the
 * indicator's and its figures' properties as child states of the layer. Each render builds an
 * indicator context from the snapshot's period, time and zone, then draws the indicator and after
 * it each figure onto one ARGB image, with property values bound from their live states only for
 * that render. Persistence writes properties by name and figures as an array; restoring recreates
 * figures from the plugin registry by type or, for a layout, attaches the indicator's default
 * figures.
 */
package com.dradara.clip.indicator;

import com.dradara.clip.ClipState;
import com.dradara.layer.ImageFigure;
import com.dradara.layer.Layer;
import com.dradara.layer.Unit;
import com.dradara.layer.VisibleUnit;
import com.dradara.project.Project;
import com.dradara.sensor.SourceList;
import com.dradara.sensor.SourceNode;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.IndicatorContext;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.figures.FigureContext;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IPropertyItem;
import com.dradara.sdk.properties.Property;
import com.dradara.sdk.properties.PropertyBindings;
import com.dradara.sdk.properties.SensorProperty;
import com.dradara.sdk.properties.SourceProperty;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.maket.Maket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layer that hosts a plugin indicator and renders it, together with its figures, into an image.
 */
public class IndicatorNode extends Layer {

    private static final Logger log = LoggerFactory.getLogger(IndicatorNode.class);

    /**
     * Supplies the layer UID, the plugin database and the plugin registry used when restoring
     * figures.
     */
    private final IndicatorWrap indicatorWrap;
    /**
     * Obtained once through cloneIndicator; property registration, rendering and persistence all
     * go through this instance.
     */
    private final IIndicator indicator;

    public static final String PROPERTIES_KEY = "properties";
    public static final String SOURCE_KEY = "source";
    public static final String SENSOR_KEY = "sensor";
    public static final String FIGURES_KEY = "figures";

    public IndicatorNode(ClipState clip, IndicatorWrap indicatorWrap) {
        super(clip,indicatorWrap.getUID());
        this.indicatorWrap = indicatorWrap;

        // Must be assigned before addIndicator runs, since that reads this instance's properties
        // and figures.
        indicator = indicatorWrap.cloneIndicator();

        addIndicator(indicator);
    }

    @Override
    public ClipState getPlayer() {
        return (ClipState) super.getPlayer();
    }

    public Project getProject() {
        return getPlayer().getProject();
    }

    public IndicatorWrap getIndicatorWrap() {
        return indicatorWrap;
    }

    public IIndicator getIndicator() {
        return indicator;
    }

    /**
     * Lets the indicator add its own entries to the base layout before the layout is returned.
     */
    @Override
    public Maket getAutoLayoutMaket() {
        Maket maket = super.getAutoLayoutMaket();
        indicator.defineMaket(maket);
        return maket;
    }

    /**
     * Every state becomes a child of this layer; only states of saveable properties also join the
     * "saveable" group.
     */
    private void addPropertyStates(Property<?> prop, State[] states) {

        for (State state : states) {

            addChildState(state);

            if (prop.isSaveable()) {
                defineChildStateGroup("saveable", state);
            }

        }
    }

    private void addProperties(IProperty[] props) {
        if (props == null)
            return;

        SourceNode node = this.getPlayer().getSource();
        // Candidate sources for default selection are the recursive children of the clip source's
        // parent.
        SourceList sources = node.getParent().getChildsRecurse();

        for (IProperty item : props) {

            // Sensor properties get the project and its source database and register their states.
            // They then pick a default source for the source node's result-period start before
            // onCompile runs with that provider.
            if (item instanceof SensorProperty) {
                SensorProperty sprop = (SensorProperty) item;
                sprop.init(getProject());
                sprop.setDbProvider(getProject().getSourceDb());
                addPropertyStates(sprop, sprop.getStates());

                sprop.applyDefaultSource(sources, node.getDateTime().getResultPeriod().getStartTime());
                sprop.onCompile(sprop.getDbProvider());

            } else if (item instanceof SourceProperty) {
                // Source properties pick a default for the player's period start, which is the
                // manual period when the clip's override is on.
                SourceProperty sprop = (SourceProperty) item;
                sprop.init(getProject());
                addPropertyStates((Property<?>) sprop, sprop.getStates());
                sprop.applyDefaultSource(sources, this.getPlayer().getPeriod().getStartTime());

            } else if (item instanceof Property<?> prop) {
                State state = prop.getLiveStateRaw();
                if (state != null) {
                    addPropertyStates(prop, new State[]{state});
                }
            }

        }

    }

    private void addIndicator(IIndicator indicator) {
        // The indicator's own properties are registered first, then each existing figure's
        // properties in list order.
        addProperties(indicator.defineProperties());

        if (indicator instanceof Indicator pluginIndicator) {
            for (Figure<?> fig : pluginIndicator.getFigures()) {
                addFigureProperties(fig);
            }
        }
    }

    /**
     * Добавить фигуру из плагина на слой индикатора.
     * <p>
     * Помещает переданную {@code figure} в pluginIndicator и регистрирует
     * свойства фигуры, после чего создаёт обёртку {@link FigureLayer}
     * и добавляет её в дочерние слои индикатора.
     * Если индикатор не является {@link Indicator}, возвращает {@code null}.
     */
    public final FigureLayer attachFigure(Figure<?> figure) {
        IIndicator indicator = getIndicator();
        if (indicator instanceof Indicator plaginIndicator) {
            plaginIndicator.addFigure(figure);
            addFigureProperties(figure);
            FigureLayer figLayer = new FigureLayer(getPlayer(), this, figure);
            getFigures().add(figLayer);
            return figLayer;
        }
        return null;
    }

    private void addFigureProperties(Figure<?> figure) {
        IProperty[] figProps = figure.defineProperties();
        addProperties(figProps);
    }

    /**
     * Упорядочить фигуры в plugin indicator в соответствии с порядком слоёв фигур.
     */
    public final void makeDefaultName() {
        IIndicator indicator = getIndicator();
        if (indicator instanceof Indicator plaginIndicator) {
            // j is the next target position. Each layer whose figure is found asks moveFigure to
            // place it at j, and layers whose figure is not in the list do not advance j. E.g.
            // with list [A, B, C] and layers [C, A], C found at 2 gives moveFigure(2, 0) and j
            // becomes 1, then A's index is looked up again.
            int j = 0;
            for (ImageFigure f : getFigures()) {
                if (f instanceof FigureLayer fig) {
                    int i = plaginIndicator.getFigures().indexOf(fig.getPluginFigure());
                    if (i >= 0) {
                        if (i != j) {
                            plaginIndicator.moveFigure(i, j);
                        }
                        j++;
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Render
    // --------------------------------------------------------------------

    static final class FigureSlot {
        /**
         * The figure and its context stay null when creating the context failed.
         */
        Figure<?> figure;
        FigureContext context;
    }

    @Override
    protected final BufferedImage renderImage(LayerItem item) {
        IndicatorNodeState state = (IndicatorNodeState) item.getState();
        Size size = state.sizeState.scale(state.scaleState);
        // Clamps each side to at least one pixel, since BufferedImage rejects a zero or negative
        // size; a scaled width that comes out as 0 still yields a 1-pixel-wide image.
        int w = Math.max(1, size.getWidthInt());
        int h = Math.max(1, size.getHeightInt());

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();

        // Properties are bound from their live states before the context is built; the finally
        // block below unbinds them even when rendering fails.
        IProperty[] props = indicator.defineProperties();
        if (props != null) {
            for (IProperty prop : props) {
                if (prop instanceof Property) {
                    ((Property<?>) prop).bindFromLive();
                }
            }
        }

        // Period, time and time zone come from the item's snapshot, not from the live player, so
        // the image matches that snapshot.
        IndicatorContext.Player player = new IndicatorContext.Player(
                new IndicatorContext.Player.Period(state.playerState.period.start.value, state.playerState.period.duration.value),
                state.playerState.time.value,
                state.playerState.timeZoneId.value);

        IndicatorContext.Canvas canvas = new IndicatorContext.Canvas(g, w, h, state.scaleState.value);

        IndicatorContext ctx = indicator.createContext(player, canvas);
        // The database is set only after createContext returns, but before any figure context
        // below is created.
        ctx.db = indicatorWrap.getPlaginWrap().getDatabase();

        // Only a plugin Indicator has figures; any other IIndicator renders with none.
        List<Figure<?>> plaginFigures = indicator instanceof Indicator plaginIndicator
                ? plaginIndicator.getFigures() : List.of();
        FigureSlot[] slots = new FigureSlot[plaginFigures.size()];

        // ctx.figures is indexed like the figure list. An entry stays null when that figure's
        // createContext throws, and that failure is only logged.
        ctx.figures = new FigureContext[plaginFigures.size()];
        for (int i = 0; i < slots.length; i++) {
            Figure<?> f = plaginFigures.get(i);
            slots[i] = new FigureSlot();
            try {
                FigureContext fctx = f.createContext(ctx);
                ctx.figures[i] = fctx;
                slots[i].context = fctx;
                slots[i].figure = f;
            } catch (Throwable e) {
                log.error("Figure " + indicatorWrap.getUID() + "." + f.getName() + " create context failed", e);
            }
        }

        try {
            // The indicator draws first, then each figure in list order on the same Graphics, so
            // later figures paint over earlier ones and over the indicator.
            indicator.render(ctx);

            for (int i = 0; i < slots.length; i++) {
                // a slot without a figure failed to create its context
                if (slots[i] == null || slots[i].figure == null)
                    continue;
                FigureSlot slot = slots[i];
                // A failing figure is logged and skipped, and the remaining figures still render.
                try {
                    renderFigure(slot.figure, slot.context);
                } catch (Throwable e) {
                    log.error("Figure " + indicatorWrap.getUID() + "." + slot.figure.getName() + " render failed", e);
                }
            }

        } catch (Throwable e) {
            // If the indicator itself throws, no figures are drawn, but the image is still
            // returned with whatever was painted.
            log.error("Indicator " + indicatorWrap.getUID() + " render failed", e);
        } finally {
            unbindProperties();
            g.dispose();
        }

        return image;
    }

    /**
     * The unchecked cast holds because each context was produced by the same figure's
     * createContext.
     */
    private static <C extends FigureContext> void renderFigure(Figure<C> figure, FigureContext context) {
        @SuppressWarnings("unchecked")
        C typed = (C) context;
        figure.render(typed);
    }

    private void bindProperties() {
        IProperty[] props = indicator.defineProperties();
        if (props == null)
            return;

        for (IProperty prop : props) {
            if (prop instanceof Property) {
                ((Property<?>) prop).bindFromLive();
            }
        }
    }

    /**
     * Called from renderImage's finally block to release each Property's per-render binding.
     */
    private void unbindProperties() {
        IProperty[] props = indicator.defineProperties();
        if (props == null)
            return;

        for (IProperty prop : props) {
            if (prop instanceof Property) {
                ((Property<?>) prop).unbindSnapshot();
            }
        }
    }

    // --------------------------------------------------------------------
    // JSON persistence
    // --------------------------------------------------------------------

    @Override
    public final JSONObject toJSONWithMaket(boolean maket) {
        // Properties are stored as an object keyed by property name, so a later property with a
        // duplicate name replaces an earlier one.
        JSONObject json = super.toJSONWithMaket(maket);

        JSONObject props = new JSONObject();
        IProperty[] propList = indicator.defineProperties();
        if (propList != null) {
            for (IProperty item : propList) {
                if (item instanceof Property<?> prop) {
                    props.put(item.getName(), prop.toJSON(maket));
                }
            }
        }
        json.put(PROPERTIES_KEY, props);

        // Figures are written in the indicator's current list order; indicators that are not
        // plugin Indicators write no figures key.
        if (indicator instanceof Indicator plaginIndicator) {
            JSONArray figuresJson = new JSONArray();
            for (Figure<?> plaginFigure : plaginIndicator.getFigures()) {
                figuresJson.put(plaginFigure.toJSON(maket));
            }
            json.put(FIGURES_KEY, figuresJson);
        }

        return json;
    }

    @Override
    public final void fromJSONWithMaket(JSONObject json, boolean maket) {
        super.fromJSONWithMaket(json, maket);

        // For a layout, sensor properties first re-pick a default source from the current clip, so
        // any stored values applied below take precedence.
        if (maket) {
            IProperty[] propList = indicator.defineProperties();
            if (propList != null) {
                for (IProperty item : propList) {
                    if (item instanceof SensorProperty sprop) {
                        SourceNode node = this.getPlayer().getSource();
                        SourceList sources = node.getParent().getChildsRecurse();
                        sprop.applyDefaultSource(sources, node.getDateTime().getResultPeriod().getStartTime());
                    }
                }
            }
        }

        if (json.has(PROPERTIES_KEY)) {
            JSONObject props = json.getJSONObject(PROPERTIES_KEY);
            IProperty[] propList = indicator.defineProperties();
            if (propList != null) {
                // Properties are restored in the order PropertyBindings.topoSort returns, and only
                // those named in the stored object are touched. The value is read before and after
                // fromJSON so fireChanged can report the old and new values.
                for (IProperty item : PropertyBindings.topoSort(propList)) {
                    if (item instanceof Property<?> prop) {
                        if (props.has(item.getName())) {
                            Object oldValue = item instanceof IPropertyItem<?> pv ? pv.get() : null;
                            prop.fromJSON(props.getJSONObject(item.getName()));
                            Object newValue = item instanceof IPropertyItem<?> pv ? pv.get() : null;
                            prop.fireChanged(oldValue, newValue);
                        }
                    }
                }
            }
        }

        // Each stored figure is recreated through the registry by its type and attached, which
        // appends it to the indicator and adds a figure layer. Entries without a type, or whose
        // type the registry does not resolve, are skipped.
        if (json.has(FIGURES_KEY) && this.indicator instanceof Indicator) {
            JSONArray arr = json.getJSONArray(FIGURES_KEY);
            PluginRegistry manager = this.indicatorWrap.getPlaginWrap().getRegistry();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject itemJson = arr.getJSONObject(i);
                if (!itemJson.has("type"))
                    continue;
                Figure<?> plagFig = manager.figureByType(itemJson.getString("type"));
                if (plagFig == null)
                    continue;
                plagFig.fromJSON(itemJson);
                attachFigure(plagFig);
            }
        } else if (maket && this.indicator instanceof Indicator plaginIndicator) {
            // With no stored figures and a layout load, the indicator's default figure classes are
            // attached instead. Null classes and classes the registry does not resolve are
            // skipped.
            PluginRegistry manager = this.indicatorWrap.getPlaginWrap().getRegistry();

            for (Class<? extends Figure<?>> plaginFigureClass : plaginIndicator.defaultFigures()) {
                if (plaginFigureClass == null)
                    continue;
                Figure<?> plagFig = manager.figureByClass(plaginFigureClass);
                if (plagFig == null)
                    continue;
                attachFigure(plagFig);
            }
        }
    }

    // --------------------------------------------------------------------
    // State snapshots
    // --------------------------------------------------------------------

    public class IndicatorNodeState extends LayerState {

        protected IndicatorNodeState() {
            super();
        }

        /**
         * Ties each snapshot to the node that created it.
         */
        @Override
        public IndicatorNode getOwner() {
            return IndicatorNode.this;
        }
    }

    private IndicatorNodeState createNodeState() {
        return new IndicatorNodeState();
    }

    public final class IndicatorNodePair extends LayerItem {

        protected IndicatorNodePair(IndicatorNodeChanges changes, IndicatorNodePair old) {
            super(changes, old);
        }

        @Override
        public final IndicatorNodeState getState() {
            return (IndicatorNodeState) super.getState();
        }
    }

    public final class IndicatorNodeChanges extends LayerChanges {

        protected IndicatorNodeChanges(IndicatorNodeState beforeState, IndicatorNodeState afterState) {
            super(beforeState, afterState);
        }

        @Override
        public final boolean isInitial() {
            // Reports initial either when the base says so or whenever anything changed between
            // the two states.
            return super.isInitial() || hasChanged();
        }
    }

    @Override
    protected State.ItemState initState() {
        // Node states are IndicatorNodeState instances, which renderImage relies on when it casts
        // the item's state.
        return createNodeState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState beforeState, State.ItemState afterState) {
        return new IndicatorNodeChanges((IndicatorNodeState) beforeState, (IndicatorNodeState) afterState);
    }

    @Override
    protected final VisibleUnit.VisibleUnitItem createItem(Unit.UnitChanges changes, Unit.UnitItem old) {
        // The casts assume the changes and the previous item were produced by this node's
        // initChanges and createItem.
        return new IndicatorNodePair((IndicatorNodeChanges) changes, (IndicatorNodePair) old);
    }
}

/*
 * Editor item that shows a plugin indicator and its figures. Construction takes the indicator from
 * its wrapper and registers the states of its properties and of its present figures as child
 * states. render copies live property values into snapshots, builds an indicator context and then
 * one context per figure, draws the indicator and then each figure onto an ARGB image, and
 * releases the snapshots in a finally block. toJSON2 and fromJSON2 persist property values and the
 * figure list. On load, figures come from the plugin registry, or from the indicator's default
 * figures when the JSON has no figure list.
 */
package com.dradara.plugin.indicator;

import com.dradara.project.Project;
import com.dradara.project.model.BaseSource;
import com.dradara.project.model.SourceList2;
import com.dradara.figure.state.Editor;
import com.dradara.core.state.RenderNode;
import com.dradara.figure.state.SelectorState;
import com.dradara.figure.state.VisualItem;
import com.dradara.widget.PeriodItem;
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
 * Элемент редактора, отображающий индикатор плагина вместе с его фигурами.
 */
public class IndicatorWidget extends Editor {

    private static final Logger LOG = LoggerFactory.getLogger(IndicatorWidget.class);

    /**
     * Wrapper that supplies the UID, the plugin database for rendering and the figure registry
     * used on load.
     */
    private final IndicatorWrap ref;
    /**
     * Instance taken from ref.cloneIndicator at construction; all property, figure, render and
     * JSON work in this class goes through it.
     */
    private final IIndicator indicator;

    /**
     * JSON keys: PROPERTIES_KEY holds an object keyed by property name, FIGURES_KEY an array of
     * figure objects in figure order.
     */
    public static final String PROPERTIES_KEY = "properties";
    public static final String SOURCE_KEY = "source";
    public static final String SENSOR_KEY = "sensor";
    public static final String FIGURES_KEY = "figures";

    /**
     * The editor id is the wrapper UID. Properties must be registered after super, because
     * addProperties reads the parent PeriodItem through getWidget.
     */
    private IndicatorWidget(PeriodItem v, IndicatorWrap ref) {
        super(v, ref.getUID());
        this.ref = ref;

        this.indicator = ref.cloneIndicator();

        IIndicator ind = indicator;

        addProperties(ind.defineProperties());
        // Only an Indicator carries figures; the properties of figures it already holds are
        // registered too.
        if (ind instanceof Indicator) {
            for (Figure<?> figure : ((Indicator) ind).getFigures()) {
                addFigureProperties(figure);
            }
        }
    }

    private PeriodItem getWidget() {
        // Assumes the parent item is a PeriodItem; any other parent makes this cast throw
        // ClassCastException.
        return (PeriodItem) super.getParentItem();
    }

    private Project getSettings() {
        return getWidget().getProject();
    }

    public IndicatorWrap getRef() {
        return ref;
    }

    public IIndicator getIndicator() {
        return indicator;
    }

    @Override
    public Maket buildMaket() {
        Maket maket = super.buildMaket();
        indicator.defineMaket(maket);
        return maket;
    }

    /**
     * Every state becomes a child state, but only states of properties whose isSaveable is true
     * also join the "saveable" group.
     */
    private void addPropertyStates(Property<?> property, State[] states) {
        for (State state : states) {
            addChildState(state);
            if (property.isSaveable()) {
                defineChildStateGroup("saveable", state);
            }
        }
    }

    /**
     * A null array adds nothing. The branches are tested in the order shown, so a property
     * matching more than one type takes only the first matching branch.
     */
    private void addProperties(IProperty[] properties) {
        if (properties == null) {
            return;
        }

        PeriodItem parentPeriod = getWidget();
        BaseSource ppi = parentPeriod.getPpi();
        // The source list is read once and shared by every sensor and source property in this
        // call.
        SourceList2 sl = ppi.getParentSource().toSourceList();

        for (IProperty prop : properties) {
            if (prop instanceof SensorProperty sensor) {
                // A sensor gets the project and its store as database provider before its states
                // are added. Its default source is then picked at the start of the ppi's period,
                // and it is compiled last with the same provider.
                sensor.init(getSettings());
                sensor.setDbProvider(getSettings().getProjectStore());
                addPropertyStates(sensor, sensor.getStates());
                sensor.applyDefaultSource(sl, ppi.getStateHolder().getPeriod().getStartTime());
                sensor.onCompile(sensor.getDbProvider());

            } else if (prop instanceof SourceProperty source) {
                source.init(getSettings());
                addPropertyStates(source, source.getStates());
                // A source property picks its default source at the start of the widget's own
                // position, not the ppi's period as sensors do.
                source.applyDefaultSource(sl, getWidget().getPosition().getStartTime());

            } else if (prop instanceof Property<?> property) {
                // A plain property adds only its raw live state; a null state means it adds no
                // child state.
                State sta = property.getLiveStateRaw();
                if (sta != null) {
                    addPropertyStates(property, new State[]{sta});
                }
            }
        }
    }

    private void addIndicator(IIndicator indicator) {
        addProperties(indicator.defineProperties());
        if (indicator instanceof Indicator) {
            for (Figure<?> figure : ((Indicator) indicator).getFigures()) {
                addFigureProperties(figure);
            }
        }
    }

    /**
     * Returns null and changes nothing unless the indicator is an Indicator. Otherwise the figure
     * is added to the indicator, its properties are registered, and a FigureItem is appended to
     * the editor items so it shows in the editor.
     */
    private FigureItem addFigure2(Figure<?> figureImplCls) {
        if (!(indicator instanceof Indicator indicatorImpl)) {
            return null;
        }
        indicatorImpl.addFigure(figureImplCls);
        addFigureProperties(figureImplCls);

        FigureItem figel = new FigureItem(getWidget(), this, figureImplCls);
        getItems().add(figel);
        return figel;
    }

    private void addFigureProperties(Figure<?> figure) {
        addProperties(figure.defineProperties());
    }

    /**
     * Moves figures so their order in the indicator follows the order of FigureItems among the
     * editor items. For example, with figures [A, B] and items [B, A], B is at index 1 but should
     * be at 0, so it moves to 0. A is then already at index 1 and stays. Items whose figure is not
     * in the indicator are skipped and do not advance the order.
     */
    private void reorderFigures() {
        if (!(indicator instanceof Indicator indicatorImpl)) {
            return;
        }
        int order = 0;
        for (SelectorState fe : getItems()) {
            if (fe instanceof FigureItem figel) {
                int idx = indicatorImpl.getFigures().indexOf(figel.getFigure());
                if (idx < 0) {
                    continue;
                }
                if (idx != order) {
                    indicatorImpl.moveFigure(idx, order);
                }
                order++;
            }
        }
    }

    @Override
    protected BufferedImage render(Editor.EditorItemState state) {
        IndicatorState s = (IndicatorState) state.getCurrentState();
        Size outSize = s.size.scale(s.scale);
        // Each side is clamped to at least 1 pixel, because BufferedImage rejects a zero width or
        // height.
        int w = Math.max(1, outSize.getWidthInt());
        int h = Math.max(1, outSize.getHeightInt());

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D canvas = img.createGraphics();

        // Фиксация live-значений свойств на время отрисовки.
        IProperty[] liveProps = indicator.defineProperties();
        if (liveProps != null) {
            for (IProperty p : liveProps) {
                if (p instanceof Property<?> prop) prop.bindFromLive();
            }
        }

        // The player context carries the playback period start and duration, the current position
        // and the time zone, all read from this render state.
        IndicatorContext.Player player = new IndicatorContext.Player(
                new IndicatorContext.Player.Period(s.playback.period.start.value,
                        s.playback.period.duration.value),
                s.playback.position.value, s.playback.timeZone);
        IndicatorContext.Canvas renderContext = new IndicatorContext.Canvas(canvas, w, h, s.scale.value);

        IndicatorContext indicatorContext = indicator.createContext(player, renderContext);
        // The database is assigned after createContext returns, so the indicator's createContext
        // cannot see it yet.
        indicatorContext.db = ref.getPlaginWrap().getDatabase();
        // Only an Indicator holds figures; any other IIndicator renders with no figures.
        List<? extends Figure<?>> figures = indicator instanceof Indicator indicatorImpl
                ? indicatorImpl.getFigures() : List.of();

        // Both arrays have one slot per figure at the same index. If a figure's createContext
        // throws, it is logged and both slots at that index stay null.
        FigureRenderEntry[] entries = new FigureRenderEntry[figures.size()];
        indicatorContext.figures = new FigureContext[figures.size()];
        for (int i = 0; i < entries.length; i++) {
            Figure<?> fig = figures.get(i);
            FigureRenderEntry entry = new FigureRenderEntry();

            try {
                FigureContext figureContext = fig.createContext(indicatorContext);
                indicatorContext.figures[i] = figureContext;
                entry.context = figureContext;
                entry.figure = fig;
                // Фигура без контекста в отрисовку не попадает.
                entries[i] = entry;
            } catch (Throwable e) {
                LOG.error("Figure " + ref.getUID() + "." + fig.getName()
                        + " create context failed", e);
            }
        }

        try {
            // The indicator draws first and the figures follow in list order, so figures paint
            // over indicator output. A figure that throws is logged and the rest still render; if
            // the indicator itself throws, no figure is drawn.
            indicator.render(indicatorContext);

            for (int i = 0; i < entries.length; i++) {
                if (entries[i] == null) continue;
                FigureRenderEntry entry = entries[i];
                try {
                    renderFigure(entry.figure, entry.context);
                } catch (Throwable e) {
                    LOG.error("Figure " + ref.getUID() + "." + entry.figure.getName()
                            + " render failed", e);
                }
            }
        } catch (Throwable e) {
            LOG.error("Indicator " + ref.getUID() + " render failed", e);
        } finally {
            // The image is returned even after a failure, so it may be blank or only partly drawn.
            unbindSnapshotProperties();
            canvas.dispose();
        }
        return img;
    }

    /**
     * Holds a figure and the context created for it, for the render pass.
     */
    static final class FigureRenderEntry {
        Figure<?> figure;
        FigureContext context;
    }

    @SuppressWarnings("unchecked")
    private static <C extends FigureContext> void renderFigure(Figure<?> figure, FigureContext context) {
        ((Figure<C>) figure).render((C) context);
    }

    /** Фиксирует live-значения свойств индикатора. */
    private void bindLiveProperties() {
        IProperty[] props = indicator.defineProperties();
        if (props == null) return;
        for (IProperty p : props) {
            if (p instanceof Property<?> prop) prop.bindFromLive();
        }
    }

    /**
     * Ends what render started, calling unbindSnapshot on every Property among the indicator's
     * properties.
     */
    private void unbindSnapshotProperties() {
        IProperty[] props = indicator.defineProperties();
        if (props == null) return;
        for (IProperty p : props) {
            if (p instanceof Property<?> prop) prop.unbindSnapshot();
        }
    }

    @Override
    public JSONObject toJSON2(boolean includingStateValue) {
        JSONObject json = super.toJSON2(includingStateValue);

        JSONObject props = new JSONObject();
        // Only Property instances are written, keyed by name. The figures array is written only
        // for an Indicator, in its current figure order.
        IProperty[] rootProps = indicator.defineProperties();
        if (rootProps != null) {
            for (IProperty prop : rootProps) {
                if (prop instanceof Property<?> property) {
                    props.put(prop.getName(), property.toJSON(includingStateValue));
                }
            }
        }
        json.put(PROPERTIES_KEY, props);

        if (indicator instanceof Indicator indicatorImpl) {
            JSONArray figuresArr = new JSONArray();
            for (Figure<?> figure : indicatorImpl.getFigures()) {
                figuresArr.put(figure.toJSON(includingStateValue));
            }
            json.put(FIGURES_KEY, figuresArr);
        }

        return json;
    }

    @Override
    public void fromJSON2(JSONObject json, boolean includingStateValue) {
        // Loading runs in this order: base state, then default sources for sensors, then property
        // values, then figures.
        super.fromJSON2(json, includingStateValue);

        // При includingStateValue применяем source по умолчанию к sensor-свойствам.
        if (includingStateValue) {
            IProperty[] rootProps = indicator.defineProperties();
            if (rootProps != null) {
                for (IProperty prop : rootProps) {
                    if (prop instanceof SensorProperty sensor) {
                        sensor.applyDefaultSource(getWidget().getPpi().getParentSource().toSourceList(), getWidget().getPpi().getStateHolder().getPeriod().getStartTime());
                    }
                }
            }
        }

        if (json.has(PROPERTIES_KEY)) {
            JSONObject propsObj = json.getJSONObject(PROPERTIES_KEY);
            IProperty[] rootProps = indicator.defineProperties();
            if (rootProps != null) {
                // Properties are applied in the order PropertyBindings.topoSort returns, not in
                // declaration order. Names absent from the JSON keep their current values.
                for (IProperty prop : PropertyBindings.topoSort(rootProps)) {
                    if (prop instanceof Property<?> pr2) {
                        Property<Object> property = (Property<Object>) pr2;
                        if (!propsObj.has(prop.getName())) {
                            continue;
                        }

                        // The value before and after loading is passed to fireChanged; for a
                        // property that is not an IPropertyItem, both values are null.
                        Object before = prop instanceof IPropertyItem ? ((IPropertyItem<?>) prop).get() : null;
                        property.fromJSON(propsObj.getJSONObject(prop.getName()));
                        property.fireChanged(before, prop instanceof IPropertyItem ? ((IPropertyItem<?>) prop).get() : null);
                    }
                }
            }
        }

        // Each entry needs a "type" that the registry resolves; entries without one, or with an
        // unknown type, are skipped. A resolved figure first loads its own state, then is added
        // through addFigure2.
        if (json.has(FIGURES_KEY) && indicator instanceof Indicator) {
            JSONArray arr = json.getJSONArray(FIGURES_KEY);
            PluginRegistry registry = ref.getPlaginWrap().getRegistry();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject fo = arr.getJSONObject(i);
                if (!fo.has("type")) {
                    continue;
                }

                Figure<?> figure = registry.figureByType(fo.getString("type"));
                if (figure == null) {
                    continue;
                }

                figure.fromJSON(fo);
                addFigure2(figure);
            }
            // Returning here means default figures are never added once a figures array is
            // present, even an empty one.
            return;
        }

        // Дефолтные фигуры.
        if (includingStateValue && indicator instanceof Indicator root) {
            PluginRegistry registry = ref.getPlaginWrap().getRegistry();
            for (var deffig : root.defaultFigures()) {
                if (deffig == null) {
                    continue;
                }
                Figure<?> figure = registry.figureByClass(deffig);
                if (figure != null) {
                    addFigure2(figure);
                }
            }
        }
    }

    public final class IndicatorState extends EditorItemChanges {
        protected IndicatorState() {
            super();
        }

        private IndicatorWidget getIndicatorWidget() {
            return IndicatorWidget.this;
        }
    }

    public final class IndicatorChanges extends EditorChanges {
        protected IndicatorChanges(IndicatorState before, IndicatorState after) {
            super(before, after);
        }


        @Override
        public boolean hasRenderChanges() {
            // Any change reported by hasChanged also counts as a render change.
            return super.hasRenderChanges() || hasChanged();
        }
    }

    public final class IndicatorChangesState extends EditorItemState {
        protected IndicatorChangesState(IndicatorChanges changes, IndicatorChangesState previous) {
            super(changes, previous);
        }

        private IndicatorState getStateItem() {
            return (IndicatorState) super.getCurrentState();
        }
    }

    private IndicatorState createState() {
        return new IndicatorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState before, ItemState after) {
        return new IndicatorChanges( (IndicatorState) before, (IndicatorState) after);
    }

    @Override
    protected VisualItem.VisualRender createRender(
            RenderNode.NodeChanges changes, RenderNode.NodeBinding binding) {
        return new IndicatorChangesState((IndicatorChanges) changes, (IndicatorChangesState) binding);
    }

    @Override
    protected ItemState initState() {
        return new IndicatorState();
    }
}

/*
 * Holds the indicator panel's user state: favourite uids, a display mode per uid, chosen figure
 * class names per uid, and the search text. The first three are persisted as one JSON string in
 * AppSettings, and the search text is not persisted. getVisible walks every indicator of every
 * plugin, drops those not matching the search, and returns favourites followed by the rest, each
 * group sorted by title ignoring case. Each mutator edits the fields and then calls updateSession.
 * getSession also bumps the session whenever the plugins' own session differs, so the next
 * PanelState snapshot reflects plugin changes. PanelChanges compares two snapshots field by field.
 */
package com.dradara.desktop.indicatorpanel;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.clip.indicator.FigureWrap;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.util.TagsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Состояние панели индикаторов: избранное, режимы раскрытия, выбранные фигуры и строка поиска.
 * <p>
 * {@link #initState()} собирает слепок {@link PanelState}, {@link #initChanges(ItemState, ItemState)}
 * сравнивает слепки. UI читает состояние через {@link #getPanelState()}.
 * Мутации меняют локальные поля и вызывают {@link #updateSession()};
 * избранное, режимы и фигуры сохраняются в настройках.
 */
public class IndicatorsPanelState extends State {

    /**
     * Supplies the plugin collection used to build rows, to look up figures and to detect plugin
     * changes.
     */
    private final MainWindow app;

    /**
     * Insertion order is kept, so the saved JSON array lists favourites in the order they were
     * added.
     */
    private final Set<String> favorites = new LinkedHashSet<>();

    /**
     * Holds only modes other than NONE; a missing uid means NONE.
     */
    private final Map<String, DisplayMode> expanded = new LinkedHashMap<>();

    /**
     * Filled lazily: getFigures stores each indicator's defaults on first read. The next save
     * therefore also writes defaults for every indicator read so far, not just the ones toggled.
     */
    private final Map<String, Set<String>> autoFigures = new LinkedHashMap<>();

    private String searchText = "";
    /**
     * Long.MIN_VALUE makes the first getSession call see a differing plugin session, unless the
     * plugins report that same value.
     */
    private long lastSession = Long.MIN_VALUE;

    public IndicatorsPanelState(MainWindow app) {
        this.app = app;
        // Loaded in the constructor so that the first snapshot already includes the saved
        // favourites, modes and figures.
        load();
    }

    public final boolean isFavorite(String uid) {
        return favorites.contains(uid);
    }

    public final void toggleFavorite(String uid) {
        // remove returns false when the uid is absent, so one lookup decides the toggle: absent
        // uids are added and present ones removed.
        if (!favorites.remove(uid))
            favorites.add(uid);
        updateSession();
        save();
    }

    private DisplayMode getMode(String uid) {
        return expanded.getOrDefault(uid, DisplayMode.NONE);
    }

    public final void setMode(String uid, DisplayMode mode) {
        // NONE deletes the key instead of storing it, so the map and the saved JSON never contain
        // NONE.
        if (mode == DisplayMode.NONE)
            expanded.remove(uid);
        else
            expanded.put(uid, mode);
        updateSession();
        save();
    }

    public final Set<String> getFigures(IndicatorWrap indicator) {
        String uid = indicator.getUID();
        Set<String> cached = autoFigures.get(uid);
        // The cached set itself is returned, and rows built by getVisible hold that same set.
        // toggleFigure therefore puts a new set in place rather than editing this one.
        if (cached != null)
            return cached;
        Set<String> defaults = new LinkedHashSet<>();
        // Defaults are stored by class name. For example, two default figure classes become a set
        // of their two fully qualified names, in the order defaultFigures returns them.
        for (Class<?> figureClass : indicator.getIndicator().defaultFigures())
            defaults.add(figureClass.getName());
        autoFigures.put(uid, defaults);
        return defaults;
    }

    public final void toggleFigure(IndicatorWrap indicator, String figureName) {
        Set<String> figures = new LinkedHashSet<>(getFigures(indicator));
        // The copy is edited so that a set already held by a row in an earlier snapshot stays
        // unchanged.
        if (!figures.remove(figureName))
            figures.add(figureName);
        autoFigures.put(indicator.getUID(), figures);
        updateSession();
        save();
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String text) {
        // Null is treated as empty. The session is bumped only when the text really changes, and
        // nothing is saved.
        String t = text == null ? "" : text;
        if (!this.searchText.equals(t)) {
            this.searchText = t;
            updateSession();
        }
    }

    /** Видимые строки: фильтр по поиску + избранное. Уже отсортировано (избранное сверху). */
    public List<IndicatorItem> getVisible() {

        // Lower-cased and trimmed once per call; for example, "  RSI " becomes "rsi". A query made
        // only of spaces becomes empty and shows every indicator.
        String query = searchText.toLowerCase().trim();
        List<IndicatorItem> all = new ArrayList<>();

        for (PluginWrap plugin : app.getPlagins()) {
            for (IndicatorWrap ind : plugin) {
                if (!query.isEmpty() && !matchesSearch(ind, query)) {
                    continue;
                }

                List<FigureWrap> figures = getFigureList(ind.getIndicator());
                String uid = ind.getUID();
                // Missing uids fall back to NONE, matching how setMode stores modes.
                DisplayMode mode = expanded.getOrDefault(uid, DisplayMode.NONE);
                // May insert default figures into autoFigures as a side effect of building the
                // rows.
                Set<String> activeFigures = getFigures(ind);
                all.add(new IndicatorItem(ind, mode, figures, activeFigures));
            }
        }

        Comparator<IndicatorItem> byTitle = Comparator.comparing(r -> r.indicator().getIndicator().getTitle(),
                String.CASE_INSENSITIVE_ORDER);

        List<IndicatorItem> favs = new ArrayList<>();
        List<IndicatorItem> rest = new ArrayList<>();

        for (IndicatorItem item : all) {
            (favorites.contains(item.indicator().getUID()) ? favs : rest).add(item);
        }
        favs.sort(byTitle);
        rest.sort(byTitle);

        List<IndicatorItem> out = new ArrayList<>(favs.size() + rest.size());
        out.addAll(favs);
        out.addAll(rest);

        return out;
    }

    private List<FigureWrap> getFigureList(IIndicator indicator) {
        // Only Indicator instances get figure wraps; any other IIndicator gets an immutable empty
        // list.
        if (indicator instanceof Indicator appIndicator) {
            return app.getPlagins().getFigureWraps(appIndicator);
        }
        return List.of();
    }

    private static boolean matchesSearch(IndicatorWrap ind, String lowerQuery) {

        // Substring match, first on the title and then on each tag from TagsUtil.parse; the first
        // hit returns true. For example, the query "aver" matches the title "Moving Average".
        if (ind.getIndicator().getTitle()
                .toLowerCase().contains(lowerQuery))
            return true;

        for (String t : TagsUtil.parse(ind.getIndicator().getTags()))
            if (t.toLowerCase().contains(lowerQuery))
                return true;

        return false;
    }

    @Override
    public long getSession() {
        // Если сессия плагинов сменилась, обновляем собственную сессию.
        long plagSession = app.getPlagins().getSession();
        // Reading the session has a side effect: a changed plugin session is recorded and the
        // panel's own session is bumped.
        if (plagSession != lastSession) {
            lastSession = plagSession;
            updateSession();
        }
        return super.getSession();
    }

    @Override
    protected ItemState initState() {
        // Each snapshot runs getVisible over all plugins, so building one costs a full scan.
        return new PanelState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        // The casts rely on both states having been created by initState.
        return new PanelChanges((PanelState) oldState, (PanelState) newState);
    }

    public PanelState getPanelState() {
        return (PanelState) getState();
    }

    /** Слепок всего, что рисует UI; сравнивается в {@link PanelChanges}. */
    public class PanelState extends ItemState {
        public final List<IndicatorItem> rows;
        public final Set<String> favorites;
        public final Map<String, DisplayMode> expanded;
        public final Map<String, Set<String>> figures;
        public final String searchText;

        protected PanelState() {
            // Rows are taken first because getVisible can add default figures; the figures copy
            // taken afterwards then includes them.
            rows = getVisible();
            // Copies are taken so that later mutations of the live collections cannot alter this
            // snapshot.
            favorites = new LinkedHashSet<>(IndicatorsPanelState.this.favorites);
            expanded = new LinkedHashMap<>(IndicatorsPanelState.this.expanded);
            figures = copyFigures(IndicatorsPanelState.this.autoFigures);
            searchText = IndicatorsPanelState.this.searchText;
        }
    }

    private static Map<String, Set<String>> copyFigures(Map<String, Set<String>> src) {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : src.entrySet()) {
            // Each inner set is copied too; copying only the map would leave old and new snapshots
            // sharing the same sets.
            copy.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        return copy;
    }

    /** Изменения между двумя слепками: поля сравниваются по содержимому. */
    public final class PanelChanges extends ItemChanges {

        private final boolean changed;

        protected PanelChanges(PanelState oldItem, PanelState newItem) {
            super(oldItem, newItem);
            // Compared by content with equals, so rebuilding identical data counts as no change.
            changed = !oldItem.rows.equals(newItem.rows)
                    || !oldItem.favorites.equals(newItem.favorites)
                    || !oldItem.expanded.equals(newItem.expanded)
                    || !oldItem.figures.equals(newItem.figures)
                    || !oldItem.searchText.equals(newItem.searchText);
        }

        @Override
        public final boolean hasChanged() {
            return changed;
        }
    }

    private PanelStateChanger createChanger() {
        return new PanelStateChanger(this);
    }

    public static final class PanelStateChanger extends StateChanger<IndicatorsPanelState> {
        public PanelStateChanger(IndicatorsPanelState item) {
            super(item);
        }
    }

    private void load() {
        String v = AppSettings.indicatorsPanelProperty().get();
        // With no stored value the panel starts with empty favourites, modes and figures.
        if (v == null || v.isEmpty())
            return;

        // A malformed stored string makes JSONObject throw, and the exception escapes the
        // constructor.
        JSONObject json = new JSONObject(v);

        if (json.has("favorites")) {
            JSONArray arr = json.getJSONArray("favorites");
            for (int i = 0; i < arr.length(); i++) {
                favorites.add(arr.getString(i));
            }
        }
        if (json.has("expanded")) {
            JSONObject exp = json.getJSONObject("expanded");
            // Each mode is parsed separately, so an unknown name makes valueOf throw and only that
            // entry is skipped.
            for (String uid : exp.keySet()) {
                try {
                    expanded.put(uid, DisplayMode.valueOf(exp.getString(uid)));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (json.has("autoFigures")) {
            JSONObject ap = json.getJSONObject("autoFigures");
            for (String uid : ap.keySet()) {
                JSONArray arr = ap.getJSONArray(uid);
                Set<String> set = new LinkedHashSet<>();
                for (int i = 0; i < arr.length(); i++) {
                    set.add(arr.getString(i));
                }
                autoFigures.put(uid, set);
            }
        }
    }

    /**
     * Rewrites the whole stored string on every call; the keys "favorites", "expanded" and
     * "autoFigures" must match those read by load.
     */
    private void save() {
        JSONObject json = new JSONObject();

        // JSONArray takes the set's iteration order, which keeps the favourites' insertion order
        // in the saved text.
        json.put("favorites", new JSONArray(favorites));

        JSONObject exp = new JSONObject();
        for (Map.Entry<String, DisplayMode> entry : expanded.entrySet()) {
            exp.put(entry.getKey(), entry.getValue().name());
        }
        json.put("expanded", exp);

        JSONObject ap = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : autoFigures.entrySet()) {
            ap.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        json.put("autoFigures", ap);

        String v = json.toString();

        AppSettings.indicatorsPanelProperty().set(v);
    }
}

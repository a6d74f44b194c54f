/*
 * Manages a horizontal split layout whose center is a page-tab area and whose left and right sides
 * are tab containers that sit in the split pane only while they hold tabs. Pages come from a
 * static name-to-factory registry. activatePage either selects an open tab or builds a new one on
 * the page's default side, and gives it a context menu for closing it or moving it across.
 * saveState writes each side's tab names, its selected tab and the divider positions as JSON into
 * AppSettings, and restoreState replays that JSON through activatePage and showPageAt. A divider
 * listener remembers each side's width fraction, so a side that is hidden and shown again gets
 * back its last width.
 */
package com.dradara.desktop.harvest.panels;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.app.MenuPage;
import com.dradara.desktop.app.Page;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.app.TabHost;
import com.dradara.desktop.devicelist.DeviceListPage;
import com.dradara.desktop.devicelist.IndicatorsPanel;
import com.dradara.desktop.devicelist.MixelBrowserPage;
import com.dradara.desktop.devicelist.ProjectBrowser;
import com.dradara.desktop.devicelist.PropertiesPage;
import com.dradara.desktop.devicelist.TabPageContainer;
import com.dradara.desktop.devicelist.TaskListPanel;
import com.dradara.desktop.devicelist.TimeHarvestPage;
import com.dradara.desktop.renderlog.PageTabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends MenuPage, whose refresh cycle drives onRefresh and whose inherited localizedProperty
 * supplies the context menu labels.
 */
public class HarvestPanelManager extends MenuPage<SplitPane> {
    protected static final Logger LOG = LoggerFactory.getLogger(HarvestPanelManager.class);

    /**
     * Items are ordered left side (when shown), center seed pane, right side (when shown), so
     * divider 0 belongs to the left side only when the left pane is present.
     */
    private final SplitPane splitPane;
    private final PageTabs tabPaneSeed;
    private final TabPageContainer leftWrap;
    private final TabPageContainer rightWrap;
    /**
     * Fixed search order of left then right; lookups over it stop at the first match, so a page
     * found on both sides is handled on the left.
     */
    private final TabPageContainer[] wraps;
    /**
     * Holds the per-side width fractions; the two visibility handlers set its zone flags and then
     * ask it to place the matching divider.
     */
    private final DividerListener dividerListener = new DividerListener();

    /**
     * Verbose save and restore logging is enabled with the JVM system property
     * dradara.harvest-panels-restore=true.
     */
    private static final boolean RESTORE_DEBUG = Boolean.getBoolean("dradara.harvest-panels-restore");
    /**
     * JSON keys of the saved layout: {left:{tabs:[names],selected:name}, right:{...},
     * dividers:[absolute positions]}.
     */
    private static final String LEFT_KEY = "left";
    private static final String RIGHT_KEY = "right";
    private static final String TABS_KEY = "tabs";
    private static final String SELECTED_KEY = "selected";
    private static final String DIVIDERS_KEY = "dividers";

    public static final String TAB_MENU_KEY = "TabPaneManager.tabMenu";
    public static final String TAB_MENU_CLOSE_KEY = "TabPaneManager.tabMenu.close";
    public static final String TAB_MENU_MOVE_LEFT_KEY = "TabPaneManager.tabMenu.moveLeft";
    public static final String TAB_MENU_MOVE_RIGHT_KEY = "TabPaneManager.tabMenu.moveRight";

    /**
     * Localized texts that are bound into the items of every tab context menu rather than copied
     * into them.
     */
    private final ReadOnlyStringProperty closeLabel;
    private final ReadOnlyStringProperty moveLeftLabel;
    private final ReadOnlyStringProperty moveRightLabel;

    public HarvestPanelManager () {
        closeLabel = localizedProperty(TAB_MENU_CLOSE_KEY);
        moveLeftLabel = localizedProperty(TAB_MENU_MOVE_LEFT_KEY);
        moveRightLabel = localizedProperty(TAB_MENU_MOVE_RIGHT_KEY);

        splitPane = new SplitPane();
        splitPane.orientationProperty().set(Orientation.HORIZONTAL);

        tabPaneSeed = new PageTabs();

        leftWrap = new TabPageContainer();
        // Both sides have a 280 pixel minimum width, which limits how narrow a side can be
        // dragged.
        leftWrap.getPane().setMinWidth(280);
        // The listener receives the container's new empty flag: true takes the left pane out of
        // the split pane and false puts it back.
        leftWrap.tabItemsEmptyProperty().addListener((o, oldVal, newVal) -> onLeftHarvestVisibleChanged(newVal));

        rightWrap = new TabPageContainer();
        rightWrap.getPane().setMinWidth(280);
        rightWrap.tabItemsEmptyProperty().addListener((o, oldVal, newVal) -> onRightHarvestVisibleChanged(newVal));

        wraps = new TabPageContainer[]{leftWrap, rightWrap};

        // Only the center pane is added here; the side panes join later through the empty-flag
        // listeners, once they receive tabs.
        splitPane.getItems().addAll(tabPaneSeed.getPane());

        // Registration is static and keyed by name, so building more than one manager overwrites
        // the same seven entries instead of adding more.
        registerPages();
    }

    @Override
    public SplitPane getPane () {
        return splitPane;
    }

    public PageTabs getTabPaneSeed () {
        return tabPaneSeed;
    }

    private boolean isLeftVisible () {
        return getPane().getItems().contains(leftWrap.getPane());
    }

    private boolean isRightVisible () {
        return getPane().getItems().contains(rightWrap.getPane());
    }

    /**
     * Receives the new empty flag. Inserting at index 0 keeps the left pane before the center.
     * Afterwards the left zone is marked shown or hidden and, if shown, divider 0 is moved back to
     * the stored left fraction.
     */
    private void onLeftHarvestVisibleChanged (boolean visible) {
        LOG.info("Left tab pane harvest visible changed: '{}'", !visible);
        TabPageContainer.SplitPaneWrap paneWrap = getLeftWrap().getPane();
        if (visible)
            getPane().getItems().remove(paneWrap);
        else
            getPane().getItems().add(0, paneWrap);
        dividerListener.leftZone.visible = !visible;
        dividerListener.applyLeft();
    }

    /**
     * Mirrors the left handler: the right pane is appended after the center, and applyRight places
     * its divider at the sum of both fractions when the left side is also shown.
     */
    private void onRightHarvestVisibleChanged (boolean visible) {
        LOG.info("Right tab pane harvest visible changed: '{}'", !visible);
        TabPageContainer.SplitPaneWrap paneWrap = getRightWrap().getPane();
        if (visible)
            getPane().getItems().remove(paneWrap);
        else
            getPane().getItems().add(paneWrap);
        dividerListener.rightZone.visible = !visible;
        dividerListener.applyRight();
    }

    // ── Position helpers ──

    public TabPageContainer getLeftWrap () { return leftWrap; }

    public TabPageContainer getRightWrap () { return rightWrap; }

    /**
     * Any value other than LEFT, including null, selects the right side.
     */
    private TabPageContainer wrapAt (Position p) {
        return p == Position.LEFT ? getLeftWrap() : getRightWrap();
    }

    private TabPageContainer oppositeWrap (Position p) {
        return p == Position.LEFT ? getRightWrap() : getLeftWrap();
    }

    /**
     * A non-null result from findTab is taken as "page present". The left side is checked
     * first, so it wins if both report the page.
     */
    public final Position findPosition (String id) {
        if (getLeftWrap().findTab(id) != null)
            return Position.LEFT;
        if (getRightWrap().findTab(id) != null)
            return Position.RIGHT;
        return null;
    }

    private Position positionOf (TabPageContainer pm) {
        if (getLeftWrap() == pm)
            return Position.LEFT;
        return Position.RIGHT;
    }

    // ── findPageInAny: поиск страницы по ID во всех open вкладках ──

    private TabPageContainer.PageTab findPageInAny (String id) {
        TabPageContainer.PageTab result;
        for (TabPageContainer wrap : wraps) {
            if ((result = wrap.findTab(id)) != null)
                return result;
        }
        return null;
    }

    // ── removePage: удалить вкладку из любой панели ──

    public final TabPageContainer.PageTab removePage (String id) {
        TabPageContainer.PageTab tab;
        for (TabPageContainer wrap : wraps) {
            if ((tab = wrap.findTab(id)) != null) {
                wrap.removeTab(tab);

                LOG.info("Page '{}' removed in '{}' tab pane harvest", id, wrap == getLeftWrap() ? Position.LEFT : Position.RIGHT);
                return tab;
            }
        }
        return null;
    }

    // ── activatePage: активировать вкладку. Если таб существует — выбрать. Иначе создать ──

    public final boolean activatePage (String id) {
        Position position = findPosition(id);
        if (position != null) {
            LOG.info("Activate tab '{}' in '{}' position", id, position);
            wrapAt(position).selectPage(id);
            return true;
        }

        SubPage page = createPage(id);
        if (page == null)
            return false;
        // createPage returned a page, so the registry entry for this id exists here.
        Position defaultPos = pageRegistry.get(id).getDefaultPagePosition();
        wrapAt(defaultPos).addPage(page);
        addContextMenu(id);
        LOG.info("Show new tab '{}' in '{}' position", id, defaultPos);
        return true;
    }

    /**
     * Handles three cases. If the page is not open, it is created directly at the requested side,
     * ignoring its default. If it is already on that side, it is only selected. If it is on the
     * other side, its tab is detached and re-added.
     */
    private void showPageAt (String id, Position position) {
        Position current = findPosition(id);
        LOG.info("Show tab '{}' in '{}' position", id, position);
        if (current == null) {
            SubPage page = createPage(id);
            if (page == null)
                return;
            wrapAt(position).addPage(page);
            addContextMenu(id);
            return;
        }

        TabPageContainer target = wrapAt(position);
        if (current == position) {
            LOG.info("Show tab '{}' in '{}' position", id, position);
            target.selectPage(id);
            return;
        }

        // The same Tab object is moved, so the context menu set by addContextMenu travels with it
        // and is not rebuilt.
        TabPageContainer.PageTab tab = removePage(id);
        if (tab == null) {
            LOG.error("TabHarvest '{}' is null", id);
            return;
        }
        target.addTab(tab);
        LOG.info("Page '{}' moved from '{}' to '{}' tab pane harvest", id, current, position);
    }

    // ── Harvest lifecycle ──

    @Override protected final long refreshIntervalMillis () { return 1; }

    // ── onRefresh: управлять зонами, delegate вкладкам ──

    @Override public final void onRefresh () {
        // The center pane and both sides are refreshed after the parent's own refresh; a hidden
        // side is refreshed too, since it is still held here.
        super.onRefresh();
        tabPaneSeed.refresh();
        leftWrap.refresh();
        rightWrap.refresh();
    }

    /**
     * Children are disposed before the parent, the reverse of the order used in onRefresh.
     */
    @Override public final void dispose () {
        tabPaneSeed.dispose();
        leftWrap.dispose();
        rightWrap.dispose();
        super.dispose();
    }

    /**
     * Each name is the key that activatePage and createPage look up, and each factory builds a
     * fresh page on every call. For a saved layout to restore, a page's getPageName must equal its
     * registered name, because saveState writes getPageName values and restoreZone passes them
     * back to activatePage.
     */
    private static void registerPages () {
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "ProjectBrowser"; }
            @Override public final SubPage createContent() { return new ProjectBrowser(); }
            @Override public final Position getDefaultPagePosition() { return Position.LEFT; }
        });
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "Properties"; }
            @Override public final SubPage createContent() { return new PropertiesPage(); }
            @Override public final Position getDefaultPagePosition() { return Position.LEFT; }
        });
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "MixelBrowser"; }
            @Override public final SubPage createContent() { return new MixelBrowserPage(); }
            @Override public final Position getDefaultPagePosition() { return Position.RIGHT; }
        });
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "TaskListPanel"; }
            @Override public final SubPage createContent() { return new TaskListPanel(); }
            @Override public final Position getDefaultPagePosition() { return Position.LEFT; }
        });
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "IndicatorsPanel"; }
            @Override public final SubPage createContent() { return new IndicatorsPanel(); }
            @Override public final Position getDefaultPagePosition() { return Position.LEFT; }
        });
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "DeviceListHarvest"; }
            @Override public final SubPage createContent() { return new DeviceListPage(); }
            @Override public final Position getDefaultPagePosition() { return Position.RIGHT; }
        });
        registerPage(new HarvestPage() {
            @Override public final String getName() { return "TimeHarvest"; }
            @Override public final SubPage createContent() { return new TimeHarvestPage(); }
            @Override public final Position getDefaultPagePosition() { return Position.RIGHT; }
        });
    }

    // ── Sync settings ──

    public final void saveState () {
        JSONObject harvestJson = new JSONObject();
        harvestJson.put(LEFT_KEY, zoneToJson(leftWrap));
        harvestJson.put(RIGHT_KEY, zoneToJson(rightWrap));

        JSONArray divArray = new JSONArray();
        for (double d : splitPane.getDividerPositions()) {
            divArray.put(d);
        }
        harvestJson.put(DIVIDERS_KEY, divArray);

        // The whole layout is stored as one string in the harvestPanels setting and replaces any
        // earlier value.
        String json = harvestJson.toString();
        AppSettings.harvestPanelsProperty().set(json);
        if (RESTORE_DEBUG) LOG.info("[HP|FX|t={}] saveHarvestState: len={} json={}",
            System.currentTimeMillis(), json.length(), json);
    }

    /**
     * Tabs are listed in on-screen order, and tabs with no page name are skipped. The selected key
     * is left out when nothing is selected or when the selected tab has no page name.
     */
    private static JSONObject zoneToJson (TabPageContainer wrap) {
        JSONObject zoneObj = new JSONObject();
        JSONArray tabsArray = new JSONArray();
        TabPane pane = wrap.getPane();
        Tab selTab = pane.getSelectionModel().getSelectedItem();
        String selPageName = null;
        for (Tab tab : pane.getTabs()) {
            String pageName = pageNameOf(tab);
            if (pageName != null) {
                tabsArray.put(pageName);
                if (tab == selTab) selPageName = pageName;
            }
        }
        zoneObj.put(TABS_KEY, tabsArray);
        if (selPageName != null) zoneObj.put(SELECTED_KEY, selPageName);
        return zoneObj;
    }

    /**
     * Only a TabHost.PageTab that carries a page yields a name; any other tab gives null, which
     * callers treat as outside the saved layout.
     */
    private static String pageNameOf (Tab tab) {
        if (tab instanceof TabHost.PageTab) {
            Page page = ((TabHost.PageTab) tab).getPage();
            if (page != null) return page.getPageName();
        }
        return null;
    }

    // ── Reset: удалить все вкладки и открыть по умолчанию ──

    public final void resetLayout () {
        for (TabPageContainer wrap : wraps) {
            List<String> toRemove = new ArrayList<>();
            for (Tab tab : wrap.getPane().getTabs()) {
                String name = pageNameOf(tab);
                if (name != null) toRemove.add(name);
            }
            for (String name : toRemove) removePage(name);
        }

        // Clearing the stored JSON makes restoreState return false until saveState runs again.
        AppSettings.harvestPanelsProperty().set("");

        // Each default page opens on its registered side: ProjectBrowser and IndicatorsPanel on
        // the left, MixelBrowser on the right.
        activatePage("ProjectBrowser");
        activatePage("IndicatorsPanel");
        activatePage("MixelBrowser");
    }

    // ── Restore: восстановить из AppSettings ──

    public final boolean restoreState () {
        String json = AppSettings.harvestPanelsProperty().get();
        if (json == null || json.isBlank()) {
            if (RESTORE_DEBUG) LOG.info("[HP|FX|t={}] restoreHarvestState: empty prefs", System.currentTimeMillis());
            return false;
        }

        try {
            JSONObject harvestJson = new JSONObject(json);
            JSONObject leftZone = harvestJson.optJSONObject(LEFT_KEY);
            JSONObject rightZone = harvestJson.optJSONObject(RIGHT_KEY);

            int leftTabs = countTabs(leftZone);
            int rightTabs = countTabs(rightZone);

            if (leftTabs == 0 && rightTabs == 0) {
                if (RESTORE_DEBUG) LOG.info("[HP|FX|t={}] restoreHarvestState: prefs has empty zones, fallback to defaults",
                    System.currentTimeMillis());
                return false;
            }

            // Left is restored before right, so a name listed on both sides ends up on the right:
            // the second pass finds the tab on the left and moves it.
            restoreZone(leftZone, Position.LEFT);
            restoreZone(rightZone, Position.RIGHT);

            String leftSelected = leftZone != null ? leftZone.optString(SELECTED_KEY, null) : null;
            String rightSelected = rightZone != null ? rightZone.optString(SELECTED_KEY, null) : null;

            JSONArray divArray = harvestJson.optJSONArray(DIVIDERS_KEY);
            double[] divPositions = null;
            if (divArray != null && divArray.length() > 0) {
                divPositions = new double[divArray.length()];
                for (int i = 0; i < divArray.length(); i++)
                    divPositions[i] = divArray.getDouble(i);
            }
            // Saved positions are applied only when their count matches the dividers produced by
            // the restored tabs, e.g. two values when both sides came back. Otherwise the
            // positions set by the visibility handlers stay. Listeners are detached around the
            // call so readPositions does not run for it.
            if (divPositions != null && divPositions.length == splitPane.getDividers().size()) {
                dividerListener.detachListeners();
                splitPane.setDividerPositions(divPositions);
                dividerListener.attachListeners();
            }

            return true;
        }
        catch (Exception e) {
            LOG.error("Failed to restore harvest state, using defaults", e);
            return false;
        }
    }

    // ── addContextMenu: контекстное меню вкладки ──

    private void addContextMenu (String id) {
        Tab tab = null;
        for (TabPageContainer wrap : wraps) {
            Tab found = wrap.findTab(id);
            if (found != null) { tab = found; break; }
        }
        if (tab == null) return;

        MenuItem closeItem = new MenuItem();
        closeItem.textProperty().bind(closeLabel);
        closeItem.setOnAction(e -> removePage(id));

        MenuItem moveItem = new MenuItem();
        moveItem.setOnAction(e -> {
            Position point = findPosition(id);
            if (point == null) return;
            Position oppositePos = point == Position.LEFT ? Position.RIGHT : Position.LEFT;
            showPageAt(id, oppositePos);
        });

        ContextMenu menu = new ContextMenu(closeItem, new SeparatorMenuItem(), moveItem);
        // The move label is chosen each time the menu opens, because the tab may have changed
        // sides since the menu was built: a tab on the left offers moving right, and any other
        // case offers moving left.
        menu.setOnShowing(e -> {
            Position point = findPosition(id);
            moveItem.textProperty().unbind();
            moveItem.textProperty().bind(point == Position.LEFT ? moveRightLabel : moveLeftLabel);
        });
        tab.setContextMenu(menu);
    }

    /**
     * A missing zone, or a zone without a tabs array, counts as zero; e.g. {left:{}} gives 0.
     */
    private static int countTabs (JSONObject zone) {
        if (zone == null) return 0;
        JSONArray tabs = zone.optJSONArray(TABS_KEY);
        if (tabs == null) return 0;
        return tabs.length();
    }

    /**
     * Each name is opened through activatePage, which uses the registered default side or selects
     * an existing tab, and is then moved if it ended up on the other side. Unregistered names make
     * activatePage return false and are skipped. A non-string entry makes getString throw, which
     * restoreState catches.
     */
    private void restoreZone (JSONObject zone, Position position) {
        if (zone == null) return;
        JSONArray tabsArray = zone.optJSONArray(TABS_KEY);
        if (tabsArray == null) return;

        for (int i = 0; i < tabsArray.length(); i++) {
            String pageName = tabsArray.getString(i);
            if (activatePage(pageName)) {
                Position point = findPosition(pageName);
                if (point != position) {
                    showPageAt(pageName, position);
                }
            }
        }

        // The saved selection is applied after all of the zone's tabs are in place; an empty
        // string counts as no selection.
        String sel = zone.optString(SELECTED_KEY, null);
        if (RESTORE_DEBUG) LOG.info("[HP|FX|t={}] restoreZone {}: tabs={} selected='{}'",
            System.currentTimeMillis(), position, tabsArray.length(), sel);
        if (sel != null && !sel.isEmpty()) {
            wrapAt(position).selectPage(sel);
        }
    }

    // ── HarvestPage interface ──

    public interface HarvestPage {
        String getName();
        SubPage createContent();
        Position getDefaultPagePosition();
    }

    public enum Position { LEFT, RIGHT }

    // ── Registry ──

    private static final HashMap<String, HarvestPage> pageRegistry = new HashMap<>();

    private static void registerPage (HarvestPage page) {
        pageRegistry.put(page.getName(), page);
    }

    /**
     * Logs and returns null for an unknown id; otherwise returns a new page on every call.
     * activatePage checks findPosition first, so an open page is not created a second time.
     */
    private static SubPage createPage (String id) {
        HarvestPage page = pageRegistry.get(id);
        if (page == null) {
            LOG.error("Harvest page '{}' not registered!", id);
            return null;
        }
        return page.createContent();
    }

    // ── Divider listener ──

    private static final class DividerZone {
        public boolean visible;
        public double position;
        DividerZone (double position) {
            this.position = position;
            visible = false;
        }
    }
    /**
     * Listens to every divider's position and updates the zone fractions. The apply methods detach
     * it while they move a divider themselves, so their own move does not feed back into the
     * zones.
     */
    private final class DividerListener implements ChangeListener<Number> {
        /**
         * Starting fractions of 0.2 and 0.6 put the dividers at 0.2 and 0.8 when both sides are
         * shown.
         */
        private final DividerZone leftZone = new DividerZone(0.2);
        private final DividerZone rightZone = new DividerZone(0.6);
        /**
         * Must follow the divider order in the split pane: left first, then right.
         */
        private final DividerZone[] zones = {leftZone, rightZone};

        /**
         * Works on the dividers present at the moment of the call; dividers created when a side is
         * shown are picked up by the next attach.
         */
        final void detachListeners () {
            for (SplitPane.Divider divider : getPane().getDividers()) {
                divider.positionProperty().removeListener(this);
            }
        }

        final void attachListeners () {
            for (SplitPane.Divider divider : getPane().getDividers()) {
                divider.positionProperty().addListener(this);
            }
        }

        /**
         * The left side's divider is index 0 because the left pane, when shown, is the first item.
         */
        final void applyLeft () {
            if (!leftZone.visible) return;
            detachListeners();
            getPane().setDividerPosition(0, leftZone.position);
            attachListeners();
        }

        /**
         * With both sides shown, the right divider is index 1 and its absolute position is left
         * plus right, e.g. 0.2 + 0.6 = 0.8. With the left side hidden, it is index 0 at 0.6.
         */
        final void applyRight () {
            if (!rightZone.visible) return;
            int divider = 0;
            double pos = rightZone.position;
            if (leftZone.visible) {
                divider = 1;
                pos += leftZone.position;
            }
            detachListeners();
            getPane().setDividerPosition(divider, pos);
            attachListeners();
        }

        /**
         * Visible zones are matched in order to divider indices: with both shown, [0.2, 0.8] gives
         * left 0.2 and right 0.6. With only the right pane shown, divider 0 belongs to the right
         * zone. A hidden zone keeps its last value.
         */
        private void readPositions () {
            int divider = 0;
            double prev = 0;
            double[] positions = getPane().getDividerPositions();
            for (DividerZone zone : zones) {
                if (!zone.visible) continue;
                // If the flags mark more sides as shown than there are dividers, reading stops and
                // the remaining zones keep their old values.
                if (divider >= positions.length) {
                    LOG.error("Div position error!");
                    return;
                }
                // Stores the distance from the previous divider, the inverse of the sum built in
                // applyRight.
                zone.position = positions[divider] - prev;
                prev = positions[divider++];
            }
        }

        @Override
        public final void changed (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            readPositions();
        }
    }

}

/*
 * Manages the workspace tab pane, with one tab per page. Each open method first looks for an open
 * tab holding a matching page and selects it; otherwise it builds the page and hands it to
 * addPage, which appends and selects the tab. Listeners on the selection and on the tab list save
 * the open identified pages' names and ids, plus the selected index, as JSON under one project
 * setting. restoreOpenTabs replays that JSON through the same open methods while the restoring
 * flag stops the listeners from saving. The selection listener also records the previous tab for
 * goBack and publishes the selected page.
 */
package com.dradara.desktop.renderlog;

import com.dradara.sensor.db.SettingsDbProvider;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.project.model.Setting;
import com.dradara.sensor.SourceNode;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dradara.engine.project.timeline.FileRef;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.Page;
import com.dradara.desktop.app.TabHost;
import com.dradara.desktop.dbeditor.row.DbSensorRowEditor;
import com.dradara.desktop.dbsensor.DbSensorTable;

public class PageTabs extends TabHost {

    private static final Logger logger = LoggerFactory.getLogger(PageTabs.class);

    /**
     * Holds the last selected IdentifiedPage; it is not cleared when the selection becomes empty,
     * so it can still point at a page whose tab was closed.
     */
    private final ObjectProperty<IdentifiedPage> selectedPage;
    /**
     * True only inside restoreOpenTabs; while set, both listeners skip saveOpenTabs so each
     * replayed open does not overwrite the stored list with a partial one.
     */
    private boolean restoring = false;
    /**
     * Set on every selection change and never cleared on close, which is why goBack checks that
     * the tab is still in the pane.
     */
    private Tab previousTab;


    public PageTabs() {
        selectedPage = new SimpleObjectProperty<>();
        getPane().setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);

        TabPane pane = getPane();
        pane.getSelectionModel().selectedItemProperty().addListener((observableValue, oldTab, newTab) -> {
            // Recorded before the selected page is updated, so goBack can return to the tab that
            // was active before any switch, including one caused by addPage.
            previousTab = oldTab;
            if (newTab instanceof WorkspaceTab workspaceTab) {
                Page page = workspaceTab.getPage();
                if (page instanceof IdentifiedPage identifiedPage) {
                    selectedPage.set(identifiedPage);
                }
            }
            // Saving on selection as well keeps the stored selectedIndex current even when the tab
            // list itself did not change.
            if (!restoring) {
                saveOpenTabs();
            }
        });

        // Any add, remove or reorder triggers a save; an addPage call therefore usually saves
        // twice, once for the list change and once for the selection.
        pane.getTabs().addListener((ListChangeListener<Tab>) c -> {
            if (!restoring) {
                saveOpenTabs();
            }
        });
    }

    /**
     * Returns the property typed as read-only, so only the selection listener above sets the
     * value.
     */
    public ReadOnlyObjectProperty<IdentifiedPage> selectedPageSeedProperty() {
        return selectedPage;
    }

    /**
     * Selects the tab that was selected before the current one, if it is still open.
     */
    public final void goBack() {
        if (previousTab != null && getPane().getTabs().contains(previousTab)) {
            getPane().getSelectionModel().select(previousTab);
        }
    }

    /**
     * Selecting right after adding makes the selection listener publish the new page and record
     * the old tab as previousTab.
     */
    private void addPage(IdentifiedPage page) {
        var pane = getPane();
        var tab = new WorkspaceTab(page);
        pane.getTabs().add(tab);
        pane.getSelectionModel().select(tab);
    }

    /**
     * Открыть вкладку редактора устройства.
     */
    public final void openDevice(long deviceId) {
        openDevice(deviceId, null);
    }

    /**
     * Without a project, or when no device has this local id, nothing opens. When an editor for
     * the device is already open, selectNode is applied only if non-null, so a null keeps that
     * editor's current node.
     */
    public final void openDevice(long deviceId, SourceNode selectNode) {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        var pane = getPane();

        for (Tab tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws) {
                Page page = ws.getPage();
                if (page instanceof DeviceEditor de && de.getDevice().getLocalId() == deviceId) {
                    pane.getSelectionModel().select(tab);
                    if (selectNode != null) {
                        de.setSelectedNode(selectNode);
                    }
                    return;
                }
            }
        }

        Device device = project.getDeviceManager().findDeviceByLocalId(deviceId);
        if (device == null) {
            return;
        }
        addPage(new DeviceEditor(project, device, selectNode));
    }

    /**
     * Список плагинов.
     */
    public final void openPluginsList() {
        var pane = getPane();
        for (var tab : pane.getTabs()) {
            // At most one plugin list tab is opened through this method; a repeat call only
            // selects it.
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof PluginsListPage) {
                pane.getSelectionModel().select(tab);
                return;
            }
        }
        addPage(new PluginsListPage(getDradara().getPlagins()));
    }

    /**
     * Открыть вкладку лога рендера.
     */
    public final void openRenderLog() {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        var pane = getPane();
        for (var tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof RenderLogPage) {
                pane.getSelectionModel().select(tab);
                return;
            }
        }

        addPage(new RenderLogPage(project));
    }

    /**
     * Works like openRenderLog: needs a project and reuses the single timeline list tab if one is
     * open.
     */
    public final void openTimelineList() {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        var pane = getPane();
        for (var tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof TimelineListPage) {
                pane.getSelectionModel().select(tab);
                return;
            }
        }

        addPage(new TimelineListPage(project));
    }

    /**
     * Открыть редактор таймлайна для файла проекта.
     */
    public final void openFile(FileRef file, Path sliceAudioFile) {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }
        addPage(new TimelineEditorPage(project, file, sliceAudioFile));
    }

    public final void openTimeline(long timelineId) {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        var pane = getPane();
        for (var tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof TimelineEditorPage tp
                    && tp.getTimelineId() == timelineId) {
                pane.getSelectionModel().select(tab);
                return;
            }
        }

        // Checking the timeline database first means an id that no longer exists, for example one
        // replayed from saved tabs, opens nothing.
        if (project.getTimelineDb().findTimeline(timelineId) == null) {
            return;
        }

        addPage(new TimelineEditorPage(project, timelineId));
    }

    /** Детали плагина. */
    public final void openPluginDetail(String versionUid) {
        // A null uid opens nothing, and the equals call below is made on versionUid, so a page
        // with a null uid never matches.
        if (versionUid == null) {
            return;
        }

        var pane = getPane();
        for (var tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof PluginDetailPage dp
                    && versionUid.equals(dp.getUid())) {
                pane.getSelectionModel().select(tab);
                return;
            }
        }

        var housing = getDradara().getPlagins();
        // Only versions the plugin housing can find get a detail tab.
        if (housing.findVersion(versionUid) == null) {
            return;
        }
        addPage(new PluginDetailPage(housing, versionUid));
    }

    public final void openSource(long id) {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        var pane = getPane();

        for (Tab tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws) {
                Page page = ws.getPage();
                // The page's source is cast to ProjectItem to compare ids with the requested one.
                if (page instanceof SourceEditorPage sep && ((ProjectItem) sep.getSource()).getId() == id) {
                    pane.getSelectionModel().select(tab);
                    return;
                }
            }
        }

        var root = (FolderSource) project.getRoot();
        var source = root.findById(id);

        // Unknown ids and folders are ignored; only non-folder sources get an editor page.
        if (source == null || source instanceof FolderSource) {
            return;
        }

        var page = new SourceEditorPage(source);
        addPage(page);
    }

    /** Редактор sensor-таблицы (не реализован на desktop). */
    public static void showDbSourceEditor(long sourceId) {
        // Only logs the id at debug level; no tab is opened.
        logger.debug("showDbSourceEditor stub: sourceId={}", sourceId);
    }

    /**
     * Only one sensor table tab exists: an open one is retargeted with selectSensor instead of a
     * second being added.
     */
    public final void openDbSensorTable(String sensorTypeKey, long sourceId) {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }
        var pane = getPane();
        for (var tab : pane.getTabs()) {
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof DbSensorTable table) {
                table.selectSensor(sensorTypeKey, sourceId);
                pane.getSelectionModel().select(tab);
                return;
            }
        }
        var table = new DbSensorTable(project);
        table.selectSensor(sensorTypeKey, sourceId);
        addPage(table);
    }

    public final void openDbSensorRow(String sensorTypeKey, long sourceId, long rowId) {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }
        var pane = getPane();
        for (var tab : pane.getTabs()) {
            // One row editor per sensor type key and source id pair; asking for another row of the
            // same pair switches the open editor with setRowId.
            if (tab instanceof WorkspaceTab ws && ws.getPage() instanceof DbSensorRowEditor ed
                    && ed.getSensorTypeKey().equals(sensorTypeKey)
                    && ed.getSourceId() == sourceId) {
                ed.setRowId(rowId);
                pane.getSelectionModel().select(tab);
                return;
            }
        }
        addPage(new DbSensorRowEditor(project, sensorTypeKey, sourceId, rowId));
    }

    private void clearTabs() {
        getPane().getTabs().clear();
    }

    /**
     * Settings key under which the tab list JSON is stored.
     */
    private static final String openTabsKey = "openTabs";

    /**
     * Builds {"tabs":[{"name":...,"id":...}],"selectedIndex":n}. Pages that are not IdentifiedPage
     * or have a "new-" id are left out, but selectedIndex is the pane position counting every tab,
     * and -1 when nothing is selected.
     */
    private void saveOpenTabs() {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        JSONArray tabsArray = new JSONArray();
        for (Tab tab : getPane().getTabs()) {
            if (tab instanceof WorkspaceTab ws) {
                Page page = ws.getPage();
                if (page instanceof IdentifiedPage identifiedPage) {
                    var pageId = identifiedPage.getPageId();
                    // Несохранённые страницы ("new-...") не запоминаются
                    if (pageId != null && pageId.startsWith("new-")) {
                        continue;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("name", identifiedPage.getPageName());
                    obj.put("id", pageId);
                    tabsArray.put(obj);
                }
            }
        }

        JSONObject json = new JSONObject();
        json.put("tabs", tabsArray);
        json.put("selectedIndex", getPane().getSelectionModel().getSelectedIndex());

        SettingsDbProvider settings = project.getSettingDb();
        // findOrAdd creates the setting with "{}" when missing; the value is then replaced and
        // written back with saveSetting.
        Setting setting = settings.getList().findOrAdd(openTabsKey, "{}");
        setting.setValue(json.toString());
        settings.saveSetting(setting);
    }

    public final void restoreOpenTabs() {
        var project = getDradara().getProject();
        if (project == null) {
            return;
        }

        SettingsDbProvider settings = project.getSettingDb();
        // On a first run this creates "{}", which parses to an object with no "tabs" array, so the
        // method returns before anything is opened.
        Setting setting = settings.getList().findOrAdd(openTabsKey, "{}");
        String value = setting.getValue();
        if (value == null || value.isBlank()) {
            return;
        }

        try {
            JSONObject json = new JSONObject(value);
            JSONArray tabs = json.optJSONArray("tabs");
            if (tabs == null || tabs.isEmpty()) {
                return;
            }

            // Set only once there is something to replay; the finally block clears it on every
            // exit, including exceptions.
            restoring = true;
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tabObj = tabs.getJSONObject(i);
                String pageName = tabObj.getString("name");
                String pageId = tabObj.getString("id");

                // Each case calls the same open method a user action would, so reuse and existence
                // checks apply. Page names must match what the pages report through getPageName,
                // and unknown names are skipped.
                switch (pageName) {
                    case "SourceEditor" -> openSource(Long.parseLong(pageId));
                    case "DeviceEditor" -> openDevice(Long.parseLong(pageId));
                    case "RenderLogSeed" -> openRenderLog();
                    case "DbSensorTable" -> {
                        // The id has the form key:sourceId; for example "temp:42" opens the table
                        // for key "temp" and source 42. Any other number of parts, such as a key
                        // containing a colon, skips the entry.
                        String[] parts = pageId.split(":");
                        if (parts.length == 2) {
                            openDbSensorTable(parts[0], Long.parseLong(parts[1]));
                        }
                    }
                    case "DbSensorRowEditor" -> {
                        String[] parts = pageId.split(":");
                        // The id has three parts, key:sourceId:rowId, e.g. "temp:42:7" opens row
                        // 7.
                        if (parts.length == 3) {
                            openDbSensorRow(parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]));
                        }
                    }
                    case "TimelineListSeed" -> openTimelineList();
                    case "TimelineEditorSeed" -> {
                        if (!pageId.startsWith("new-")) {
                            openTimeline(Long.parseLong(pageId));
                        }
                    }
                    case "PluginsList" -> openPluginsList();
                    case "PluginDetail" -> openPluginDetail(pageId);
                    default -> { }
                }
            }

            // Applied after every tab is reopened; since addPage selects each new tab, an
            // out-of-range index leaves the last reopened tab selected. For example, a stored 3
            // with only two tabs reopened because a source was deleted keeps the second tab
            // selected.
            int selectedIndex = json.optInt("selectedIndex", 0);
            if (selectedIndex >= 0 && selectedIndex < getPane().getTabs().size()) {
                getPane().getSelectionModel().select(selectedIndex);
            }
        } catch (Exception e) {
            logger.error("Failed to restore open tabs", e);
        } finally {
            restoring = false;
        }
    }

    /* ------------------------------------------------------------------
     * TabHost overrides
     * ------------------------------------------------------------------ */

    @Override
    protected final TabArea createTabPane() {
        // Marking the body resizable with its parent lets it grow and shrink when an enclosing
        // SplitPane is resized.
        WorkspaceBody body = new WorkspaceBody();
        SplitPane.setResizableWithParent(body, Boolean.TRUE);
        return body;
    }

    private final class WorkspaceBody extends TabArea {

        @Override
        public final PageTabs getWrap() {
            // Narrows the return type by casting; the cast holds while the host of this area is a
            // PageTabs.
            return (PageTabs) super.getWrap();
        }
    }

    /**
     * Tab type used for every page added here; the listeners, the lookups and saveOpenTabs only
     * consider tabs of this type.
     */
    public final class WorkspaceTab extends PageTab {

        public WorkspaceTab(IdentifiedPage page) {
            super(page);
        }

        @Override
        public final PageTabs getWrap() {
            return (PageTabs) super.getWrap();
        }
    }
}

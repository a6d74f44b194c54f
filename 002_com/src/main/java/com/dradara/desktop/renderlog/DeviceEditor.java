/*
 * Edits one device and previews a project node of the same source type next to its settings card.
 * A combo box lists every non-folder node in the project tree whose type matches the device's
 * source type. rebuildEditor turns the chosen node into a preview: a group restored from saved
 * JSON, a controller, an autosaver and a DevicePanel. refreshDeviceList must set the combo's value
 * before rebuildEditor runs, because the rebuild reads that value. onRefresh polls session
 * counters every 500 ms to refresh the preview, update the title and dirty flag, and reload the
 * list, posting UI changes with Platform.runLater. disposeEditor tears down the current preview
 * before each rebuild and when the page is disposed.
 */
package com.dradara.desktop.renderlog;

import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.mixel.MixelAutoSaver;
import com.dradara.desktop.mixel.MixelBrowserLauncher;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.desktop.mixel.MixelMouseHandler;
import com.dradara.desktop.mixel.MixelTemplateFactory;
import com.dradara.desktop.app.DisplayHost;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.app.ProjectBoundPage;
import com.dradara.desktop.app.Saveable;
import com.dradara.desktop.device.editor.DeviceCardPane;
import com.dradara.desktop.device.editor.DeviceUsageTreePane;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.clip.ClipState;
import com.dradara.layer.Mixel;
import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.cydebex.core.state.State;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceEditor extends ProjectBoundPage<BorderPane> //
        implements IdentifiedPage<BorderPane>, MixelHost, DisplayHost, Saveable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceEditor.class);

    public static final String PAGE_NAME = "DeviceEditor";

    public static final String TITLE_TEMPLATE_KEY = "DeviceEditor.title.template";
    /**
     * Localized template for the page title. formatTitle replaces "{device}" in it with the device
     * title.
     */
    private final ReadOnlyStringProperty titleTemplate = localizedProperty(TITLE_TEMPLATE_KEY);

    public static final String TAB_CARD_KEY = "DeviceEditor.tab.card";
    private final ReadOnlyStringProperty cardTabTitle = localizedProperty(TAB_CARD_KEY);

    public static final String TAB_USAGE_KEY = "DeviceEditor.tab.usage";
    private final ReadOnlyStringProperty usageTabTitle = localizedProperty(TAB_USAGE_KEY);

    public static final String HELP_BODY_KEY = "DeviceEditor.help.body";
    private final ReadOnlyStringProperty helpBody = localizedProperty(HELP_BODY_KEY);

    public static final String PREVIEW_PROMPT_KEY = "DeviceEditor.preview.prompt";
    private final ReadOnlyStringProperty previewPrompt = localizedProperty(PREVIEW_PROMPT_KEY);

    /**
     * The device being edited. Its session counter drives both the title and the dirty flag.
     */
    private final Device device;

    private final BorderPane pane;
    private final SimpleStringProperty title = new SimpleStringProperty();
    /**
     * True while the device session differs from initialSession. save clears it.
     */
    private final BooleanProperty needToSave = new SimpleBooleanProperty(false);

    private final DeviceCardPane settingsTab;
    private final DeviceUsageTreePane usageTab;
    /**
     * Holds the candidate nodes. Its value is the node that rebuildEditor previews.
     */
    private final ComboBox<SourceNode> deviceCombo = new ComboBox<>();

    /**
     * Contains the combo and, once a preview is built, the DevicePanel pane appended below it.
     */
    private final VBox selectorBox;
    private DevicePanel devicePanel;
    /**
     * Volatile because onRefresh reads these fields and hands work to Platform.runLater. onRefresh
     * copies them into locals before using them.
     */
    private volatile com.dradara.desktop.SourceNodeGroup mixel;
    private volatile MixelController displayGroup;
    private MixelAutoSaver attachment;
    private final MixelTitleKeys audioState = new MixelTitleKeys();
    // set while the combo items are replaced, so the value listener does not rebuild
    private boolean updatingCombo;

    /**
     * Node to select on the next refreshDeviceList. That method consumes it and sets it back to
     * null.
     */
    private SourceNode pendingSelection;

    /**
     * These start at -1, so the first onRefresh sees a change and reloads the list unless a real
     * session is also -1.
     */
    private long rootSession = -1L;
    private long devicesSession = -1L;
    private long lastDeviceSession = -1L;
    /**
     * Device session when the page opened or was last saved. It is the baseline for needToSave.
     */
    private long initialSession;
    /**
     * Child states of the group as last seen, compared by identity. An empty array forces the next
     * comparison to differ.
     */
    private State[] lastStates = new State[0];

    /**
     * Order matters here: the combo is configured before refreshDeviceList fills it, and that must
     * happen before rebuildEditor reads its value.
     */
    public DeviceEditor(Project project, Device device, SourceNode selectedNode) {
        super(project);

        this.device = device;
        this.initialSession = device.getSession();
        this.lastDeviceSession = this.initialSession;
        this.pendingSelection = selectedNode;

        this.settingsTab = new DeviceCardPane(project, device);
        this.usageTab = new DeviceUsageTreePane(project, device);
        addChildren(settingsTab, usageTab);

        deviceCombo.setPromptText(previewPrompt.get());
        // Keeps the prompt in step with the localized text when the language changes.
        previewPrompt.addListener((obs, oldV, newV) -> deviceCombo.setPromptText(newV));
        deviceCombo.setMaxWidth(Double.MAX_VALUE);
        deviceCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(SourceNode node) {
                if (node == null) {
                    return null;
                }
                // Shows the folder path when there is one, else the node title. Example: node
                // "Cam" in folder "Studio" under the root shows "Studio/Cam".
                String path = getPathTitle(node);
                return path == null || path.isEmpty() ? node.getTitle() : path;
            }

            @Override
            public SourceNode fromString(String str) {
                // The combo is not made editable here, so typed text is never parsed back into a
                // node.
                return null;
            }
        });
        deviceCombo.valueProperty().addListener((obs, oldV, newV) -> {
            // Changes made by refreshDeviceList are skipped; its callers decide themselves whether
            // to rebuild.
            if (updatingCombo) {
                return;
            }
            // Nodes are compared by identity, so only a different node object triggers a rebuild.
            if (oldV == newV) {
                return;
            }
            rebuildEditor();
        });

        selectorBox = new VBox(8, deviceCombo);
        selectorBox.setPadding(new Insets(8, 12, 8, 12));

        VBox mainBox = new VBox(settingsTab.getPane(), selectorBox);
        // The selector box takes the height left below the settings pane, so the preview appended
        // to it can fill that space.
        VBox.setVgrow(selectorBox, Priority.ALWAYS);

        pane = new BorderPane();
        pane.setCenter(mainBox);

        title.set(formatTitle());

        refreshDeviceList();
        rebuildEditor();

        // App settings can make opening this page also activate two other named pages.
        if (AppSettings.getBoolean(PAGE_NAME, "showDeviceListPanel")) {
            getDradara().getTabPaneManager().activatePage("DeviceListHarvest");
        }
        if (AppSettings.getBoolean(PAGE_NAME, "showTimePanel")) {
            getDradara().getTabPaneManager().activatePage("TimeHarvest");
        }
    }

    /**
     * Configures the combo the same way the constructor does and wraps it in a padded box.
     */
    private VBox buildSelector() {
        deviceCombo.setPromptText(previewPrompt.get());
        previewPrompt.addListener((obs, oldV, newV) -> deviceCombo.setPromptText(newV));
        deviceCombo.setMaxWidth(Double.MAX_VALUE);
        deviceCombo.setConverter(new StringConverter<>() {
            @Override
            public String toString(SourceNode node) {
                if (node == null) {
                    return null;
                }
                String path = getPathTitle(node);
                return path == null || path.isEmpty() ? node.getTitle() : path;
            }

            @Override
            public SourceNode fromString(String str) {
                return null;
            }
        });
        deviceCombo.valueProperty().addListener((obs, oldV, newV) -> {
            if (updatingCombo) {
                return;
            }
            if (oldV == newV) {
                return;
            }
            rebuildEditor();
        });
        VBox box = new VBox(8, deviceCombo);
        box.setPadding(new Insets(8, 12, 8, 12));
        return box;
    }

    /**
     * Walks up the parents until it reaches null or a RootFolderSource, prepending each non-empty
     * title followed by "/". Example: "Cam" under "Studio" under "Site" gives "Site/Studio/Cam". A
     * null node title starts the path as empty.
     */
    private static String getPathTitle(SourceNode node) {
        StringBuilder result = new StringBuilder(node.getTitle() == null ? "" : node.getTitle());
        SourceNode p = node.getParent();
        while (p != null && !(p instanceof RootFolderSource)) {
            String pTitle = p.getTitle();
            if (pTitle != null && !pTitle.isEmpty()) {
                result.insert(0, pTitle + "/");
            }
            p = p.getParent();
        }
        return result.toString();
    }

    /**
     * Queues the node as the wanted selection, reloads the list so the node is picked by id, then
     * always rebuilds the preview.
     */
    public final void setSelectedNode(SourceNode node) {
        this.pendingSelection = node;
        refreshDeviceList();
        rebuildEditor();
    }

    private void refreshDeviceList() {
        FolderSource root = getProject().getRoot();
        // Without a project root the list and selection are left as they are.
        if (root == null) {
            return;
        }

        // Collects every non-folder descendant of the root whose type equals the device's source
        // type.
        SourceType forType = device.getSourceType().get();
        List<SourceNode> devices = new ArrayList<>();
        for (SourceNode node : root.getChildsRecurse()) {
            if (node instanceof FolderSource) {
                continue;
            }
            if (node.getType() == forType) {
                devices.add(node);
            }
        }

        // A pending selection wins over the current value. It is cleared either way, so it applies
        // only once.
        SourceNode prev = pendingSelection != null
                ? pendingSelection
                : deviceCombo.getValue();
        pendingSelection = null;

        ObservableList<SourceNode> items = FXCollections.observableArrayList(devices);
        SourceNode newSelected = null;
        if (prev != null) {
            // The previous selection is looked up by getId, so the first listed node with an equal
            // id is selected.
            for (SourceNode node : devices) {
                if (node.getId() == prev.getId()) {
                    newSelected = node;
                    break;
                }
            }
        }
        // Falls back to the first listed node, or to null when the list is empty.
        SourceNode finalSelected = newSelected != null
                ? newSelected
                : (devices.isEmpty() ? null : devices.get(0));

        // The flag is reset in finally, so an exception cannot leave the value listener muted.
        updatingCombo = true;
        try {
            deviceCombo.setItems(items);
            deviceCombo.setValue(finalSelected);
        } finally {
            updatingCombo = false;
        }
    }

    /**
     * Always disposes the old preview first. With no selected node the page is left with no
     * preview.
     */
    private void rebuildEditor() {
        disposeEditor();

        SourceNode node = deviceCombo.getValue();
        if (node == null) {
            return;
        }

        ClipState zone = new ClipState(node, true);
        com.dradara.desktop.SourceNodeGroup mixel = new com.dradara.desktop.SourceNodeGroup(zone);
        mixel.getName().set(node.getTitle());
        mixel.getVisibleBackground().set(true);

        // Loads the saved "device" data for this node. A parse error is logged and treated like
        // missing data, which reports the missing template instead.
        com.dradara.project.model.Mixel mixelModel = //
                getProject().getMixelModelDb().findByType(node, "device");
        JSONObject savedJson = null;
        if (mixelModel != null) {
            try {
                savedJson = new JSONObject(mixelModel.getDataAttr().get());
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        if (savedJson != null) {
            mixel.fromJSON(savedJson);
        } else {
            MixelTemplateFactory.reportMissingTemplate(mixel, node);
        }

        // The controller is refreshed once now, and the autosaver starts tracking the group for
        // this node under "device".
        MixelController displayGroup = new MixelController(getProject(), audioState, mixel);
        displayGroup.refresh();
        MixelAutoSaver attachment = new MixelAutoSaver(getProject(), mixel, node, "device");
        attachment.start();

        // The fields are set only after every part is built, so onRefresh never sees a half-built
        // preview.
        this.mixel = mixel;
        this.displayGroup = displayGroup;
        this.attachment = attachment;

        // The panel is registered as a child and placed below the combo; disposeEditor undoes both
        // steps.
        devicePanel = new DevicePanel(getProject(), mixel);
        addChildren(devicePanel);
        VBox.setVgrow(devicePanel.getPane(), Priority.ALWAYS);
        selectorBox.getChildren().add(devicePanel.getPane());

        // Connects the controller to the panel's canvas view; no reference to the handler is kept.
        new MixelMouseHandler(displayGroup, devicePanel.getMixelCanvasSeed());

        MixelBrowserLauncher.showOnce();
    }

    /**
     * Each step checks for null, so calling this with no preview built does nothing. Resetting
     * lastStates makes the next child comparison start fresh.
     */
    private void disposeEditor() {
        if (attachment != null) {
            attachment.stop();
            attachment = null;
        }
        if (devicePanel != null) {
            selectorBox.getChildren().remove(devicePanel.getPane());
            getChildren().remove(devicePanel);
            devicePanel.dispose();
            devicePanel = null;
        }
        if (mixel != null) {
            mixel.cleanCache();
            mixel = null;
        }
        displayGroup = null;
        lastStates = new State[0];
    }

    @Override
    protected final long refreshIntervalMillis() {
        return 500L;
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();

        // Reads each volatile field once, so the null check and the later use see the same pair.
        com.dradara.desktop.SourceNodeGroup liveMixel = mixel;
        MixelController liveGroup = displayGroup;
        if (liveMixel != null && liveGroup != null) {
            State[] current = liveMixel.getChilds().toArray();
            // The controller is refreshed only when the array of child states differs by length or
            // by any element identity.
            if (!statesEqual(current, lastStates)) {
                lastStates = current;
                Platform.runLater(() -> {
                    // Skips the refresh if a rebuild has replaced the controller before this task
                    // runs.
                    if (displayGroup == liveGroup) {
                        liveGroup.refresh();
                    }
                });
            }
        }

        // Title and dirty-flag updates run only when the device session moves.
        long currentSession = device.getSession();
        if (currentSession != lastDeviceSession) {
            lastDeviceSession = currentSession;

            String newTitle = formatTitle();
            // Example: opened at session 4, an edit moves it to 5, so the page is dirty. save then
            // makes 5 the baseline.
            boolean newNeedToSave = currentSession != initialSession;
            Platform.runLater(() -> {
                // Properties are set only when the value actually changes, so listeners do not
                // fire for nothing.
                if (!Objects.equals(title.get(), newTitle)) {
                    title.set(newTitle);
                }
                if (needToSave.get() != newNeedToSave) {
                    needToSave.set(newNeedToSave);
                }
            });
        }

        State root = getProject().getRoot();
        if (root == null) {
            return;
        }
        long rootSession = root.getSession();
        long devicesSession = getProject().getDevicesSession();
        // Reload the list only when the project tree or device set changed; the panel is rebuilt
        // only if none exists or the selected node changed, so a live preview is kept.
        if (rootSession == this.rootSession && devicesSession == this.devicesSession) {
            return;
        }
        this.rootSession = rootSession;
        this.devicesSession = devicesSession;
        Platform.runLater(() -> {
            // Runs on the FX thread. It rebuilds when no panel exists, when either node is null,
            // or when the selected id differs from the id shown before the reload.
            SourceNode shown = deviceCombo.getValue();
            refreshDeviceList();
            SourceNode selected = deviceCombo.getValue();
            if (devicePanel == null || shown == null || selected == null
                    || selected.getId() != shown.getId()) {
                rebuildEditor();
            }
        });
    }

    /**
     * Does the same child-state check as onRefresh, but reads the fields directly and refreshes
     * whichever controller is current when the posted task runs.
     */
    private void refreshStateSnapshot() {
        if (mixel == null || displayGroup == null) {
            return;
        }
        State[] current = mixel.getChilds().toArray();
        if (statesEqual(current, lastStates)) {
            return;
        }
        lastStates = current;
        Platform.runLater(displayGroup::refresh);
    }

    /**
     * Compares by length, then element by element with ==. Example: [a, b] against [a, c] is
     * false, and against [a, b] is true.
     */
    private static boolean statesEqual(State[] a, State[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null template gives the raw device title, which can itself be null. Example: "Device:
     * {device}" with "Cam" gives "Device: Cam", and a null name gives "Device: ".
     */
    private String formatTitle() {
        String template = titleTemplate.get();
        String name = device.getTitle().get();
        if (template == null) {
            return name;
        }
        String safe = name == null ? "" : name;
        return template.replace("{device}", safe);
    }

    @Override
    public BorderPane getPane() {
        return pane;
    }

    @Override
    public String getPageId() {
        // The page is identified by the device's local id, so each device gets its own page id.
        return String.valueOf(device.getLocalId());
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    @Override
    public ReadOnlyBooleanProperty needToSaveProperty() {
        return needToSave;
    }

    /**
     * Rebasing initialSession clears the dirty state. lastDeviceSession is left unchanged, so
     * onRefresh does not set the flag again until the device session moves.
     */
    @Override
    public void save() {
        getProject().getDeviceManager().saveDevice(device);
        initialSession = device.getSession();
        Platform.runLater(() -> needToSave.set(false));
    }

    public Device getDevice() {
        return device;
    }

    @Override
    public final void dispose() {
        // Tears down the preview before the base class disposes the remaining children.
        disposeEditor();
        super.dispose();
    }

    @Override
    public DisplayPage getDisplayGroup() {
        // Null while no preview is built.
        return displayGroup;
    }

    @Override
    public Mixel getMixel() {
        return mixel;
    }

    @Override
    public MixelCanvasView getMixelCanvasSeed() {
        // Null while no preview panel exists.
        return devicePanel == null ? null : devicePanel.getMixelCanvasSeed();
    }
}

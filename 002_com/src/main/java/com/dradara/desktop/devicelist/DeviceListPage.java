/*
 * Shows the current project's devices as a scrolling column of cards, with a toolbar button that
 * creates a device and opens it in a tab. The inherited timed onRefresh reads the project and its
 * session counters, copies the device list and posts a card rebuild to the JavaFX thread only when
 * one of those counters or the project itself changed. refreshCards carries the selected device
 * over to the new list and rebuilds every card, styling the selected one as active. Cards, the
 * context menu and the Enter and Delete keys all route to openDevice, ReassignDialog and
 * deleteDevice, each of which first checks that a project is loaded.
 */
package com.dradara.desktop.devicelist;

import com.dradara.project.Project;
import com.dradara.project.devices.DeviceManager;
import com.dradara.sensor.Device;
import com.dradara.sensor.DeviceList;
import com.dradara.desktop.dialogs.CreateDeviceDialog;
import com.dradara.desktop.dialogs.DeleteDeviceDialog;
import com.dradara.desktop.dialogs.ReassignDialog;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.SeedPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.sdk.SourceType;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * SeedPage supplies the periodic onRefresh driven by refreshIntervalMillis, and SubPage exposes
 * the pane, page name and localized title below.
 */
public final class DeviceListPage extends SeedPage<BorderPane> implements SubPage<BorderPane> {

    /**
     * Serves as the prefix of every localization key in this class, so renaming it changes all the
     * looked-up keys.
     */
    public static final String PAGE_NAME = "DeviceListHarvest";

    public static final String TITLE_KEY = PAGE_NAME + ".title";
    /**
     * Each localized property is bound to a label, button or menu item, so the text follows the
     * active localization without the cards being rebuilt.
     */
    private final ReadOnlyStringProperty title = localizedProperty(TITLE_KEY);

    public static final String TOOLBAR_CREATE_KEY = PAGE_NAME + ".toolbar.create";
    private final ReadOnlyStringProperty createButtonText = localizedProperty(TOOLBAR_CREATE_KEY);

    public static final String MENU_OPEN_KEY = PAGE_NAME + ".menu.open";
    private final ReadOnlyStringProperty openMenuText =
            localizedProperty(MENU_OPEN_KEY);

    public static final String MENU_REASSIGN_KEY = PAGE_NAME + ".menu.reassign";
    private final ReadOnlyStringProperty reassignMenuText =
            localizedProperty(MENU_REASSIGN_KEY);

    public static final String MENU_DELETE_KEY = PAGE_NAME + ".menu.delete";
    private final ReadOnlyStringProperty deleteMenuText =
            localizedProperty(MENU_DELETE_KEY);

    public static final String EMPTY_KEY = PAGE_NAME + ".empty";
    private final ReadOnlyStringProperty emptyText =
            localizedProperty(EMPTY_KEY);


    /**
     * The pane is built once in the constructor, and only the children of cardList are replaced on
     * later refreshes.
     */
    private final BorderPane pane;
    private final VBox cardList;
    private final Label emptyLabel;

    /** Currently selected device. */
    private Device selectedDevice;

    /**
     * These three fields hold what the last rebuild saw, and -1 or null marks "nothing seen yet"
     * so the next onRefresh rebuilds.
     */
    private long lastSession = -1;
    private long lastDevicesSession = -1;
    private Project lastProject = null;

    public DeviceListPage() {
        cardList = new VBox(8);
        cardList.setPadding(new Insets(8));

        emptyLabel = new Label();
        emptyLabel.textProperty().bind(emptyText);
        emptyLabel.getStyleClass().addAll("tc-text-tertiary", "tc-italic");

        ScrollPane scroll = new ScrollPane(cardList);
        scroll.setFitToWidth(true);
        // The scroll pane must be focus traversable to receive the key presses handled just below.
        scroll.setFocusTraversable(true);
        // Enter opens the selected device and Delete hands it to the delete dialog, and with no
        // selection both keys are ignored.
        scroll.setOnKeyPressed(e -> {
            if (selectedDevice == null) return;
            if (e.getCode() == KeyCode.ENTER) {
                openDevice(selectedDevice);
            } else if (e.getCode() == KeyCode.DELETE) {
                deleteDevice(selectedDevice);
            }
        });

        pane = new BorderPane();
        pane.setCenter(scroll);

        Button createBtn = new Button();
        createBtn.textProperty().bind(createButtonText);
        // The dialog returns the new device or null, and only a non-null device is opened in a tab
        // by its local id.
        createBtn.setOnAction(e -> {
            Project project = getDradara().getProject();
            if (project != null) {
                Device dev = CreateDeviceDialog.createDevice(project);
                if (dev != null) {
                    getDradara().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId());
                }
            }
        });
        Region spacer = new Region();
        // The growing spacer pushes the create button to the right end of the toolbar.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        pane.setBottom(new ToolBar(spacer, createBtn));
    }

    /** Refresh interval in milliseconds. */
    @Override
    protected final long refreshIntervalMillis() {
        // The base page calls onRefresh at this interval, so list changes show up within about
        // half a second.
        return 500;
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();

        Project project = getDradara().getProject();
        // With no project loaded, the list is reset to the empty label once, on the switch from a
        // project to none, and later calls return early.
        if (project == null) {
            if (project != lastProject) {
                // Changes to the cards are posted with Platform.runLater so they run on the JavaFX
                // application thread.
                Platform.runLater(() -> {
                    cardList.getChildren().clear();
                    cardList.getChildren().add(emptyLabel);
                });
                lastProject = null;
                lastSession = -1;
                selectedDevice = null;
            }
            return;
        }

        DeviceList list = project.getDeviceManager().getDevices();

        // Two counters are checked, the session of the device list's parent and the project's
        // devices session, and a change in either or a different project triggers a rebuild.
        long currentSession = list.getParent().getSession();
        long currentSessionDevices = project.getDevicesSession();
        if (project == lastProject
                && currentSession == lastSession
                && currentSessionDevices == lastDevicesSession) {
            return;
        }
        // The markers are stored before the rebuild is posted, so refreshes arriving in the
        // meantime see no change and post nothing more.
        lastProject = project;
        lastSession = currentSession;
        lastDevicesSession = currentSessionDevices;

        // The devices are copied into a plain list here so the posted rebuild works on a fixed
        // snapshot rather than the live DeviceList.
        List<Device> snapshot = new ArrayList<>(list.size());
        for (Device dev : list) {
            snapshot.add(dev);
        }

        Platform.runLater(() -> refreshCards(project, snapshot));
    }

    /**
     * Rebuilds every card from the snapshot, which is also how the active style moves from one
     * card to another after a click.
     */
    private void refreshCards(Project project, List<Device> snapshot) {
        cardList.getChildren().clear();
        // An empty snapshot shows the empty label and drops the selection.
        if (snapshot.isEmpty()) {
            cardList.getChildren().add(emptyLabel);
            selectedDevice = null;
            return;
        }

        // Restore selection if the selected device is still in the list
        if (selectedDevice != null) {
            boolean found = false;
            for (Device dev : snapshot) {
                // Matching by identity or by the same local id lets the selection survive when the
                // new list holds a different Device object for the same device, and the stored
                // reference is switched to the new object.
                if (dev == selectedDevice || dev.getLocalId() == selectedDevice.getLocalId()) {
                    selectedDevice = dev;
                    found = true;
                    break;
                }
            }
            if (!found) selectedDevice = null;
        }

        for (Device dev : snapshot) {
            cardList.getChildren().add(createDeviceCard(project, dev));
        }
    }

    private Node createDeviceCard(Project project, Device dev) {
        VBox card = new VBox(6);
        card.setPadding(new Insets(10, 12, 10, 12));
        // The active style is chosen by identity, which works because refreshCards has already
        // pointed selectedDevice at this snapshot's object.
        card.getStyleClass().add(dev == selectedDevice ? "tc-card-active" : "tc-card");

        // Header
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        Label idBadge = new Label("#" + dev.getLocalId());
        idBadge.getStyleClass().add(dev == selectedDevice ? "tc-badge-active" : "tc-badge");
        // The id badge keeps its preferred width and clips without an ellipsis, so a long title
        // shrinks instead of the badge.
        idBadge.setMinWidth(Region.USE_PREF_SIZE);
        idBadge.setStyle("-fx-text-overrun: clip; -fx-ellipsis-string: \"\";");
        Label title = new Label("📱 " + dev.getTitle().get());
        title.getStyleClass().add("tc-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button deleteBtn = new Button("✕");
        deleteBtn.getStyleClass().addAll("tc-icon-btn", "tc-icon-btn-danger");
        deleteBtn.setMinWidth(Region.USE_PREF_SIZE);
        // The close button goes through the same delete path as the menu item and the Delete key.
        deleteBtn.setOnAction(e -> deleteDevice(dev));
        header.getChildren().addAll(idBadge, title, spacer, deleteBtn);
        card.getChildren().add(header);

        // Source
        SourceType type = dev.getSourceType().get();
        DeviceManager devMan = project.getDeviceManager();
        // The source line shows the device manager's default title for the device's source type,
        // not the device's own title.
        String srcText = devMan.defaultDeviceTitle(type);
        Label sourceLabel = new Label(srcText);
        sourceLabel.getStyleClass().add("tc-text-primary");
        sourceLabel.setStyle("-fx-font-size: 12px;");
        card.getChildren().add(sourceLabel);

        // Time zone + tz offset
        String timeZoneString = dev.getSetupTime().getTimeZoneId().get();
        // Setup time offsets are in milliseconds and are formatted by formatOffset.
        String offsetString = formatOffset(dev.getSetupTime().getOffset().get());
        Label tzLabel = new Label("tz: " + timeZoneString + " · offset: " + offsetString);
        tzLabel.getStyleClass().add("tc-text-tertiary");
        tzLabel.setStyle("-fx-font-size: 11px;");
        card.getChildren().add(tzLabel);

        // Context menu
        MenuItem openItem = new MenuItem();
        openItem.textProperty().bind(openMenuText);
        openItem.setOnAction(e -> openDevice(dev));

        MenuItem reassignItem = new MenuItem();
        reassignItem.textProperty().bind(reassignMenuText);
        reassignItem.setOnAction(e -> {
            Project p = getDradara().getProject();
            if (p != null) ReassignDialog.showReassignDialog(p, dev);
        });

        MenuItem deleteItem = new MenuItem();
        deleteItem.textProperty().bind(deleteMenuText);
        deleteItem.setOnAction(e -> deleteDevice(dev));

        ContextMenu ctx = new ContextMenu(openItem, reassignItem, new SeparatorMenuItem(), deleteItem);

        // Each card has its own context menu, shown at the pointer's screen position.
        card.setOnContextMenuRequested(ev -> ctx.show(card, ev.getScreenX(), ev.getScreenY()));

        card.setOnMouseClicked(ev -> {
            if (ev.getButton() == MouseButton.PRIMARY) {
                // A double click opens the device, and since JavaFX reports the first press with a
                // click count of 1, that first click has already selected the card.
                if (ev.getClickCount() == 2) {
                    openDevice(dev);
                } else if (selectedDevice != dev) {
                    selectedDevice = dev;
                    Project p = getDradara().getProject();
                    if (p != null) {
                        DeviceList devList = p.getDeviceManager().getDevices();
                        List<Device> snap = new ArrayList<>(devList.size());
                        for (Device d2 : devList) snap.add(d2);
                        refreshCards(p, snap);
                    }
                }
            }
        });

        return card;
    }

    /**
     * Selects a device card and refreshes card styles so that only the selected card
     * has the "tc-card-active" style class.
     */
    private void selectDevice(Device dev) {
        if (selectedDevice == dev) return;
        selectedDevice = dev;

        // Re-apply cards to set active style on the newly selected card,
        // removing active style from the previously selected card
        Project project = getDradara().getProject();
        if (project == null) return;

        DeviceList list = project.getDeviceManager().getDevices();
        List<Device> snapshot = new ArrayList<>(list.size());
        for (Device d : list) snapshot.add(d);

        refreshCards(project, snapshot);
    }

    private ContextMenu createContextMenu(Device dev) {
        MenuItem openItem = new MenuItem();
        openItem.textProperty().bind(openMenuText);
        openItem.setOnAction(e -> openDevice(dev));

        MenuItem reassignItem = new MenuItem();
        reassignItem.textProperty().bind(reassignMenuText);
        reassignItem.setOnAction(e -> {
            Project p = getDradara().getProject();
            if (p != null) ReassignDialog.showReassignDialog(p, dev);
        });

        MenuItem deleteItem = new MenuItem();
        deleteItem.textProperty().bind(deleteMenuText);
        deleteItem.setOnAction(e -> deleteDevice(dev));

        return new ContextMenu(openItem, reassignItem, new SeparatorMenuItem(), deleteItem);
    }

    @Override
    protected final void onPageSeedChanged(IdentifiedPage newPageSeed) {
        // Clearing lastProject is enough to force a rebuild on the next onRefresh, since any
        // loaded project then differs from null.
        lastSession = -1;
        lastProject = null;
    }

    private ToolBar createToolBar() {
        Button createBtn = new Button();
        createBtn.textProperty().bind(createButtonText);
        createBtn.setOnAction(e -> {
            Project project = getDradara().getProject();
            if (project != null) {
                Device dev = CreateDeviceDialog.createDevice(project);
                if (dev != null) {
                    getDradara().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId());
                }
            }
        });
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return new ToolBar(spacer, createBtn);
    }

    private static void openDevice(Device dev) {
        // Nothing happens with no project loaded or a null device, and otherwise the tab pane
        // opens the device by its local id.
        if (getDradara().getProject() == null || dev == null) {
            return;
        }

        getDradara().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId());
    }

    private static void createAndOpenDevice() {
        Project project = getDradara().getProject();
        if (project == null) {
            return;
        }

        Device dev = CreateDeviceDialog.createDevice(project);
        if (dev != null) {
            getDradara().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId());
        }
    }

    private static void reassignDevice(Device dev) {
        Project project = getDradara().getProject();
        if (project == null) {
            return;
        }
        ReassignDialog.showReassignDialog(project, dev);
    }


    /**
     * Deletion is handed to DeleteDeviceDialog.confirmDelete, and this page sees the result only
     * through the session counters on a later refresh.
     */
    private static void deleteDevice(Device dev) {
        Project project = getDradara().getProject();
        if (project == null) {
            return;
        }
        DeleteDeviceDialog.confirmDelete(project, dev);
    }

    /**
     * Formats a millisecond offset as sign, hours, minutes, seconds and milliseconds. For example,
     * -19800000 gives abs 19800000, hours 5, minutes 330 % 60 = 30, seconds 0 and millis 0, so the
     * result is "-05:30:00.000", and zero gives "+00:00:00.000".
     */
    private static String formatOffset(long offsetMs) {
        long abs = Math.abs(offsetMs);
        // Hours are not reduced modulo 24, and %02d widens rather than truncates, so offsets of
        // 100 hours or more print three digits.
        long hours = abs / (60 * 60 * 1000L);
        long mins = (abs / (60 * 1000L)) % 60;
        long secs = (abs / 1000) % 60;
        long millis = abs % 1000;
        char sign = offsetMs < 0 ? '-' : '+';
        return String.format("%c%02d:%02d:%02d.%03d", sign, hours, mins, secs, millis);
    }

    /**
     * Returns the single pane built in the constructor, so callers always receive the same node.
     */
    @Override
    public final BorderPane getPane() {
        return pane;
    }

    @Override
    public final String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public final ReadOnlyStringProperty titleProperty() {
        return title;
    }
}

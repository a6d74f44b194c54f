/*
 * Shows a project's source tree as a JavaFX tree, marking nodes whose device id equals the local
 * device's id with a dot and primary style and showing all other nodes in a disabled style. The
 * page refreshes every 500 ms. onRefresh compares the root folder's session with the last one it
 * mirrored and only rebuilds on a difference: it builds a complete new TreeItem mirror and swaps
 * it into the TreeView through Platform.runLater. Double-clicking a non-folder node opens it in a
 * tab by its id, and the header button passes the selected node with the project to
 * AttachDeviceDialog.
 */
package com.dradara.desktop.device.editor;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.AttachDeviceDialog;
import com.dradara.desktop.app.MenuPage;
import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

public final class DeviceUsageTreePane
        extends MenuPage<BorderPane> {

    public static final String NAME = "DeviceUsageTreePane";

    public static final String HEADER_KEY = NAME + ".header";
    private final ReadOnlyStringProperty headerText = localizedProperty(HEADER_KEY);

    public static final String ATTACH_BUTTON_KEY = NAME + ".button.attach";
    private final ReadOnlyStringProperty attachText = localizedProperty(ATTACH_BUTTON_KEY);

    public static final String LEGEND_KEY = NAME + ".legend";
    private final ReadOnlyStringProperty legendText = localizedProperty(LEGEND_KEY);

    @Override
    protected long refreshIntervalMillis() {
        // Polling period for onRefresh; a tick that finds an unchanged session returns without
        // touching the tree.
        return 500L;
    }

    private final Project source;
    private final Device localDevice;

    private final BorderPane pane;
    private final TreeView<SourceNode> tree = new TreeView<>();

    /**
     * Root session last mirrored into the tree; starting at -1 makes the first refresh rebuild
     * unless the root itself reports -1.
     */
    private long lastSession = -1;

    /**
     * @param source      проект (могут быть подключённые устройства)
     * @param localDevice текущее устройство (по нему считаем, что файл «наш»)
     */
    public DeviceUsageTreePane(Project source, Device localDevice) {
        this.source = source;
        this.localDevice = localDevice;

        // The project root is shown as a visible row, and it is expanded after each rebuild.
        tree.setShowRoot(true);
        tree.setCellFactory(tv -> new UsageTreeCell());

        // Двойной клик на файле открывает его вкладку
        tree.setOnMouseClicked(e -> {
            // Single clicks only change the selection; opening needs a second click.
            if (e.getClickCount() == 2) {
                @SuppressWarnings("unchecked")
                TreeItem<SourceNode> item = (TreeItem<SourceNode>) tree.getSelectionModel()
                        .getSelectedItem();
                // A double click on empty space can leave no selected item, or an item without a
                // value.
                if (item == null || item.getValue() == null)
                    return;
                SourceNode node = item.getValue();
                // Folders are not opened; the cast below relies on every non-folder node being a
                // ProjectItem with an id.
                if (node instanceof FolderSource)
                    return;
                MainWindow.getInstance()
                        .getTabPaneManager()
                        .getTabPaneSeed()
                        .openSource(((ProjectItem) node).getId());
            }
        });

        pane = new BorderPane();
        pane.setTop(buildHeader());
        pane.setCenter(tree);
        pane.setBottom(buildFooter());
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        RootFolderSource root = source.getRoot();
        // With no root there is nothing to mirror, and lastSession stays as it was, so the next
        // tick tries again.
        if (root == null)
            return;

        long session = root.getSession();
        // The session marks the root's version: an equal value means the tree already shows this
        // state.
        if (session == lastSession)
            return;
        lastSession = session;

        // The mirror is built here, outside runLater; only attaching it to the live TreeView is
        // posted to the JavaFX application thread.
        TreeItem<SourceNode> rootItem = buildTreeItem(root);
        Platform.runLater(() -> {
            tree.setRoot(rootItem);
            if (rootItem != null)
                rootItem.setExpanded(true);
        });
    }

    /**
     * Рекурсивно строит зеркало проекта в виде TreeItem
     * для папок добавляем их детей, для файлов — лист.
     */
    private TreeItem<SourceNode> buildTreeItem(SourceNode node) {
        // Recursion depth equals the folder nesting depth. Each rebuild creates new items, so any
        // expand or collapse the user made is replaced by the all-expanded state.
        TreeItem<SourceNode> item = new TreeItem<>(node);
        if (node instanceof FolderSource folder) {
            // Children keep the order returned by getChilds.
            for (SourceNode child : folder.getChilds()) {
                item.getChildren().add(buildTreeItem(child));
            }
            item.setExpanded(true);
        }
        return item;
    }

    private static void openNode(SourceNode node) {
        if (node == null || node instanceof FolderSource)
            return;

        MainWindow.getInstance()
                .getTabPaneManager()
                .getTabPaneSeed()
                .openSource(((ProjectItem) node).getId());
    }

    private HBox buildHeader() {
        Label title = new Label();
        title.textProperty().bind(headerText);
        title.setStyle("-fx-font-weight: bold;");

        Button attach = new Button();
        attach.textProperty().bind(attachText);
        attach.setOnAction(e -> {
            // Without a selection the button does nothing; folders are passed to the dialog as
            // well as files.
            TreeItem<SourceNode> item = tree.getSelectionModel().getSelectedItem();
            if (item == null || item.getValue() == null)
                return;
            SourceNode node = item.getValue();
            AttachDeviceDialog.attachDevice(source, node);
        });

        // Spacing of 12 px between title and button; the padding is 8 px top and bottom and 12 px
        // left and right.
        HBox hbox = new HBox(12, title, attach);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setPadding(new Insets(8, 12, 8, 12));
        return hbox;
    }

    private Label buildFooter() {
        Label footer = new Label();
        footer.textProperty().bind(legendText);
        footer.getStyleClass().add("tc-text-tertiary");
        footer.setStyle("-fx-font-size: 10px; -fx-padding: 6 12;");
        return footer;
    }

    /** Ячейка дерева: точка перед локальными файлами, остальные — приглушённым стилем. */
    private final class UsageTreeCell extends TreeCell<SourceNode> {
        @Override
        protected void updateItem(SourceNode node, boolean empty) {
            // super.updateItem must run first so the cell's item and empty flags are current.
            // Cells are reused, so an empty cell must clear both text and graphic, or it keeps
            // showing a previous node.
            super.updateItem(node, empty);

            if (empty || node == null) {
                setText(null);
                setGraphic(null);
                return;
            }

            // A null device id counts as not local. longValue() compares numbers, not Long
            // objects; for example, device id 7 with local id 7 gets the dot.
            Long deviceId = node.getDeviceId();
            boolean isLocalFile = deviceId != null &&
                    deviceId.longValue() == localDevice.getLocalId();

            // A new Label and HBox are created on every update, so style classes never accumulate
            // across reuses.
            Label label = new Label(node.getTitle());
            HBox box = new HBox(8);
            box.setAlignment(Pos.CENTER_LEFT);

            if (isLocalFile) {
                // Маленькая точка перед именем
                Circle dot = new Circle(5);
                dot.getStyleClass().add("tc-dot-success");
                box.getChildren().addAll(dot, label);
                label.getStyleClass().add("tc-text-primary");
            } else {
                box.getChildren().add(label);
                label.getStyleClass().add("tc-text-disabled");
            }
            // Text stays null because the title is drawn by the label inside the graphic; setting
            // both would show it twice.
            setText(null);
            setGraphic(box);
        }
    }

    @Override
    public BorderPane getPane() {
        return pane;
    }
}

/*
 * Renders each SourceNode row of a project tree and gives every row a context menu. updateItem
 * chooses between a sensor rendering, used when the row's TreeItem is a SensorTreeItem, and a
 * source rendering. The source rendering shows the title, a child count for folders, a folder icon
 * or a stored thumbnail, and a clickable marker when the node is linked to a known device.
 * Thumbnails are decoded from PNG bytes held in the project's thumbnail store and drawn onto one
 * canvas that the cell keeps for its whole life. The context menu records where it was requested,
 * so the info popup can open at that scene position.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.controls.CellSize;
import com.dradara.desktop.dialogs.AttachDeviceDialog;
import com.dradara.desktop.icon.Icon;
import com.dradara.desktop.icon.IconFactory;
import com.dradara.desktop.notify.TooltipManager;
import com.dradara.desktop.renderlog.TimelineActions;
import com.dradara.desktop.ui.support.DesktopUtils;
import com.dradara.image.ImageCodec;
import com.dradara.project.Project;
import com.dradara.desktop.model.ThumbnailModel;
import com.dradara.sensor.Device;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.awt.image.BufferedImage;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * JavaFX reuses cells across rows, so each update has to rewrite the text, style and graphic for
 * the item now shown. A stale value from the previous row would otherwise stay visible.
 */
public final class ProjectTreeCell extends TreeCell<SourceNode> {

    /**
     * Wraps the canvas so it can be set as the cell graphic. The same pane and canvas are redrawn
     * for every file item this cell shows.
     */
    private final StackPane thumbnailPane = new StackPane();
    private final Canvas thumbnailCanvas = new Canvas();

    /**
     * The canvas size follows these two properties. They start at the SMALL cell size, and nothing
     * in this class changes them.
     */
    private final DoubleProperty cellWidth = new SimpleDoubleProperty(CellSize.SMALL.getWidth());
    private final DoubleProperty cellHeight = new SimpleDoubleProperty(CellSize.SMALL.getHeight());

    /**
     * Used for thumbnail and device lookups and handed to the attach-device dialog and to timeline
     * actions.
     */
    private final Project project;

    /**
     * Scene coordinates of the last context-menu request. They stay NaN until the first request,
     * and while they are NaN the info action shows its popup without an explicit position.
     */
    private double menuSceneX = Double.NaN;
    private double menuSceneY = Double.NaN;

    /**
     * Resource-bundle keys passed to localize; sensorTitle picks one of the SENSOR_* keys from the
     * sensor's type string.
     */
    public static final String SOURCE_INFO_MENU = "Menu.Tools.Source.Info";
    public static final String SENSOR_PREFIX = "ProjectBrowser.sensor";
    public static final String SENSOR_DISTANCE = "ProjectBrowser.sensor.distance";
    public static final String SENSOR_SPEED = "ProjectBrowser.sensor.speed";
    public static final String SENSOR_GEO = "ProjectBrowser.sensor.geo";
    public static final String SENSOR_ELEVATION = "ProjectBrowser.sensor.elevation";
    public static final String SENSOR_SLOPE = "ProjectBrowser.sensor.slope";
    public static final String SENSOR_WHEEL = "ProjectBrowser.sensor.wheel";
    public static final String SENSOR_CADENCE = "ProjectBrowser.sensor.cadenc";
    public static final String SENSOR_METEO = "ProjectBrowser.sensor.meteo";
    public static final String SENSOR_GA = "ProjectBrowser.sensor.ga";
    public static final String SENSOR_WATT = "ProjectBrowser.sensor.watt";
    public static final String SENSOR_PRESSURE = "ProjectBrowser.sensor.pressure";
    public static final String SENSOR_TEMPERATURE = "ProjectBrowser.sensor.temperature";
    public static final String SENSOR_TILT = "ProjectBrowser.sensor.tilt";
    public static final String SENSOR_ELECTRIC = "ProjectBrowser.sensor.electric";

    /**
     * The INFO_* keys label the lines of the popup text built by itemInfoText. Each localized
     * label is followed directly by its value, so any separator must come from the bundle text
     * itself.
     */
    public static final String INFO_PREFIX = "ProjectBrowser.Info";
    public static final String INFO_TYPE = "ProjectBrowser.Info.type";
    public static final String INFO_START_UTC = "ProjectBrowser.Info.startUtc";
    public static final String INFO_DURATION = "ProjectBrowser.Info.duration";
    public static final String INFO_DEVICE_HEADER = "ProjectBrowser.Info.deviceHeader";
    public static final String INFO_DEVICE_NAME = "ProjectBrowser.Info.deviceName";
    public static final String INFO_DEVICE_TZ = "ProjectBrowser.Info.deviceTz";
    public static final String INFO_DEVICE_OFFSET = "ProjectBrowser.Info.deviceOffset";
    public static final String INFO_DEVICE_NONE = "ProjectBrowser.Info.deviceNone";

    /**
     * Builds the thumbnail graphic and the context menu once per cell. Only the menu actions and
     * the showing rule read the current item, so one menu serves every row the cell displays.
     */
    public ProjectTreeCell(final Project project) {
        this.project = project;

        // Configure thumbnail canvas
        thumbnailCanvas.widthProperty().bind(cellWidth);
        // Binding the canvas to the size properties keeps it sized to the cell size, with no
        // explicit resize needed.
        thumbnailCanvas.heightProperty().bind(cellHeight);
        thumbnailCanvas.setStyle("-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 4, 0, 1, 1);");
        thumbnailPane.getChildren().add(thumbnailCanvas);
        // The pane's preferred size tracks the canvas, so layout reserves the full thumbnail area.
        thumbnailPane.prefWidthProperty().bind(thumbnailCanvas.widthProperty());
        thumbnailPane.prefHeightProperty().bind(thumbnailCanvas.heightProperty());

        // This handler runs when the menu is requested. It stores the pointer position that the
        // sourceInfo action reads later.
        setOnContextMenuRequested(e -> {
            menuSceneX = e.getSceneX();
            menuSceneY = e.getSceneY();
        });

        // The item is read when the action fires, not when the menu is built, so the popup
        // describes the row the cell shows at that moment.
        MenuItem sourceInfo = new MenuItem(localize(SOURCE_INFO_MENU));
        sourceInfo.setOnAction(e -> {
            SourceNode item = getItem();
            if (item == null) {
                return;
            }
            // Both coordinates must be numbers to position the popup; otherwise TooltipManager
            // places it relative to the cell.
            if (!Double.isNaN(menuSceneX) && !Double.isNaN(menuSceneY)) {
                TooltipManager.getInstance().showAt(this, menuSceneX, menuSceneY, item.getTitle(), itemInfoText(item));
            } else {
                TooltipManager.getInstance().show(this, item.getTitle(), itemInfoText(item));
            }
        });
    
        MenuItem attachDeviceItem = new MenuItem(localize("Menu.Tools.Source.AttachDevice"));
        attachDeviceItem.setOnAction(e -> {
            SourceNode item = getItem();
            if (item == null) {
                return;
            }
            // The dialog gets both the project and the node, so any device link it makes applies
            // to this node within this project.
            AttachDeviceDialog.attachDevice(project, item);
        });
    
        // --- Timeline (per-item) ---
        MenuItem createTimelineItem = new MenuItem(localize("ProjectBrowser.Menu.createTimeline"));
        createTimelineItem.setOnAction(e -> {
            SourceNode item = getItem();
            if (item == null) {
                return;
            }
            // A new TimelineActions is made on each click, with a callback that does nothing, so
            // the cell takes no action on the result.
            TimelineActions timelineActions = new TimelineActions(project, updated -> { });
             timelineActions.openItemTimeline(item);
        });
    
        ContextMenu m = new ContextMenu(sourceInfo, attachDeviceItem, createTimelineItem);
        
        // The disabled state is recomputed each time the menu opens, because by then the cell may
        // show a different tree item. Sensor rows and empty cells cannot create a timeline.
        m.setOnShowing(e -> {
            // disabilita per Sensor o quando non c’è item
            createTimelineItem.setDisable(getTreeItem() instanceof SensorTreeItem || getItem() == null);
        });
        setContextMenu(m);
    }

    /**
     * Looks the key up in the MainWindow singleton's localized resources, so that window instance
     * must exist before a cell is built or a sensor title is made.
     */
    private static String localize(final String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }

    /**
     * Builds a new, separate menu with the same three actions and the same showing rule as the
     * constructor; each call returns fresh MenuItems.
     */
    private ContextMenu buildContextMenu() {
        MenuItem sourceInfo = new MenuItem(localize(SOURCE_INFO_MENU));
        sourceInfo.setOnAction(e -> {
            SourceNode item = getItem();
            if (item == null) {
                return;
            }
            if (!Double.isNaN(menuSceneX) && !Double.isNaN(menuSceneY)) {
                TooltipManager.getInstance().showAt(this, menuSceneX, menuSceneY, item.getTitle(), itemInfoText(item));
            } else {
                TooltipManager.getInstance().show(this, item.getTitle(), itemInfoText(item));
            }
        });
    
        MenuItem attachDeviceItem = new MenuItem(localize("Menu.Tools.Source.AttachDevice"));
        attachDeviceItem.setOnAction(e -> {
            SourceNode item = getItem();
            if (item == null) {
                return;
            }
            AttachDeviceDialog.attachDevice(project, item);
        });
    
        // --- Timeline (per-item) ---
        MenuItem createTimelineItem = new MenuItem(localize("ProjectBrowser.Menu.createTimeline"));
        createTimelineItem.setOnAction(e -> {
            SourceNode item = getItem();
            if (item == null) return;
            TimelineActions timelineActions = new TimelineActions(project, updated -> { });
             timelineActions.openItemTimeline(item);
        });
    
        ContextMenu m = new ContextMenu(sourceInfo, attachDeviceItem, createTimelineItem);
        m.setOnShowing(e -> {
            createTimelineItem.setDisable(getTreeItem() instanceof SensorTreeItem || getItem() == null);
        });
        return m;
    }

    public final Project getProject() {
        return project;
    }

    /**
     * Repeats the steps of updateItem and goes through super.updateItem, so the cell's item and
     * empty state stay consistent; the project is read through getProject.
     */
    private void refreshItem(final SourceNode item, final boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            return;
        }

        TreeItem<SourceNode> treeItem = getTreeItem();
        // Sensor rows take their text and glyph from the wrapped Sensor and skip the folder,
        // thumbnail and device steps.
        if (treeItem instanceof SensorTreeItem s) {
            applySensorCell(s.getSensor());
            return;
        }

        String text = item.getTitle();
        if (item instanceof FolderSource) {
            ObservableList<TreeItem<SourceNode>> children = getTreeItem().getChildren();
            // The count comes from the tree's children, not from the source. For example, a folder
            // titled Run with 3 child items shows "Run (3)", and an empty folder shows just "Run".
            text += children.isEmpty() ? "" : String.format(" (%s)", children.size());
        }
        setText(text);
        // The old graphic is cleared before the new one is worked out, and the final graphic is
        // set once at the end.
        setGraphic(null);
        setStyle("-fx-font-weight: normal; -fx-font-family: arial");

        Node icon = null;
        if (item instanceof FolderSource) {
            if (getTreeItem().isExpanded()) {
                icon = IconFactory.createIcon(Icon.FOLDER_OPEN, 16);
            } else {
                icon = IconFactory.createIcon(Icon.FOLDER, 16);
            }
        }

        // A thumbnail is drawn only when the store has an entry with non-null image data that
        // decodes. Otherwise a file row keeps whatever icon it already has, which may be none.
        if (item instanceof FileSource sourceFile) {
            ThumbnailModel thumbnail = getProject().getThumbnailDb().getThumbnailByEntity(sourceFile);

            BufferedImage image = null;
            if (thumbnail != null && !thumbnail.getImageDataAttr().isNull()) {
                byte[] png = thumbnail.getImageDataAttr().get();
                image = ImageCodec.fromPng(png);
            }
            if (image != null) {
                WritableImage fxImage = SwingFXUtils.toFXImage(image, null);
                DesktopUtils.drawImageToCanvas(thumbnailCanvas, fxImage);
                // An icon already chosen wins; the thumbnail pane is used only when no other icon
                // is set.
                icon = (icon == null ? thumbnailPane : icon);
            }
        }

        // The marker is added only when the device id resolves through the project's device
        // manager. An id with no matching device adds nothing.
        Long did = item.getDeviceId();
        if (did != null) {
            Device dev = project.getDeviceManager().findDeviceByLocalId(did);
            if (dev != null) {
                Circle marker = new Circle(4, Color.web("#5BBE6E"));
                marker.setStyle("-fx-cursor: hand;");
                // Consuming the click keeps it on the marker before the marker opens a tab for the
                // device, passing the device's local id and this node.
                marker.setOnMouseClicked(e -> {
                    e.consume();
                    MainWindow.getInstance().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId(), item);
                });
                // With both a thumbnail and a marker, the result is an HBox holding both; with
                // only the marker, the marker alone.
                icon = joinNodes(icon, marker);
            }
        }
        setGraphic(icon);
    }

    /**
     * Sensor rows use the same plain Arial style as source rows and a text glyph in place of an
     * icon.
     */
    private void applySensorCell(final Sensor s) {
        setText(sensorTitle(s));
        setStyle("-fx-font-weight: normal; -fx-font-family: arial;");
        setGraphic(sensorIcon(s));
    }

    /**
     * Maps the type string to a bundle key; an unknown type is shown as its raw string. A switch
     * on a String needs a non-null type. Example: type speed with channel rear gives the localized
     * speed label plus " / rear", while type foo with a blank channel gives just "foo".
     */
    private static String sensorTitle(final Sensor s) {
        String key = null;
        switch (s.getType()) {
            case "distance":
                key = SENSOR_DISTANCE;
                break;
            case "speed":
                key = SENSOR_SPEED;
                break;
            case "geo":
                key = SENSOR_GEO;
                break;
            case "elevation":
                key = SENSOR_ELEVATION;
                break;
            case "slope":
                key = SENSOR_SLOPE;
                break;
            case "wheel":
                key = SENSOR_WHEEL;
                break;
            case "cadenc":
                key = SENSOR_CADENCE;
                break;
            case "meteo":
                key = SENSOR_METEO;
                break;
            case "ga":
                key = SENSOR_GA;
                break;
            case "watt":
                key = SENSOR_WATT;
                break;
            case "pressure":
                key = SENSOR_PRESSURE;
                break;
            case "temperature":
                key = SENSOR_TEMPERATURE;
                break;
            case "tilt":
                key = SENSOR_TILT;
                break;
            case "electric":
                key = SENSOR_ELECTRIC;
                break;
            default:
                break;
        }

        String base = (key == null ? s.getType() : localize(key));
        String ck = s.getChannelKey();
        if (ck != null && !ck.isBlank()) base = base + " / " + ck;
        return base;
    }

    /**
     * Uses the same type strings as sensorTitle, so a new type needs a case in both methods. Types
     * not listed get a bullet.
     */
    private static Node sensorIcon(final Sensor s) {
        String glyph;
        switch (s.getType()) {
            case "distance":
                glyph = "\uD83D\uDCCF";
                break;
            case "speed":
                glyph = "⏩";
                break;
            case "geo":
                glyph =  "\uD83C\uDF10";
                break;
            case "elevation":
                glyph = "⛰";
                break;
            case "slope":
                glyph =  "\uD83D\uDCD0";
                break;
            case "wheel":
                glyph =  "\uD83D\uDD18";
                break;
            case "cadenc":
                glyph =  "\uD83D\uDD01";
                break;
            case "meteo":
                glyph =  "\uD83C\uDF21";
                break;
            case "ga":
                glyph = "\uD83E\uDDED";
                break;
            case "watt":
                glyph =  "⚡";
                break;
            case "pressure":
                glyph = "P";
                break;
            case "temperature":
                glyph = "T";
                break;
            case "tilt":
                glyph = "∠";
                break;
            case "electric":
                glyph = "E";
                break;
            default:
                glyph = "•";
                break;
        }
        // The glyph is shown as text in a 14-point label, so it renders in the current font.
        Label dot = new Label(glyph);
        dot.setStyle("-fx-font-size: 14;");
        return dot;
    }

    /**
     * Pallino verde cliccabile se il SourceNode è associato a un Device.
     */
    private Node deviceMarker(final SourceNode item) {
        // Returns null when there is no device id or it does not resolve, so the result can be
        // passed straight to joinNodes.
        Long did = item.getDeviceId();
        if (did == null) return null;

        Device dev = project.getDeviceManager().findDeviceByLocalId(did);
        if (dev == null) return null;

        Circle marker = new Circle(4, Color.web("#5BBE6E"));
        marker.setStyle("-fx-cursor: hand;");
        marker.setOnMouseClicked(e -> {
            e.consume();
            MainWindow.getInstance().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId(), item);
        });
        return marker;
    }

    /**
     * Builds the multi-line popup text: type, UTC start, duration, then a device section. Zero or
     * negative times show a dash.
     */
    private String itemInfoText(final SourceNode item) {
        StringBuilder sb = new StringBuilder();

        sb.append(localize(INFO_TYPE))
                .append(item.getType() == null ? "—" : item.getType().name())
                .append('\n');

        long start = item.getStartTime();
        long duration = item.getDuration();
        sb.append(localize(INFO_START_UTC)).append(start <= 0 ? "—" : toUtcIso(start)).append('\n');
        sb.append(localize(INFO_DURATION)).append(duration <= 0 ? "—" : toHhMmSsMmm(duration)).append('\n');

        // When a device id is set but no device matches it, neither the device block nor the
        // "none" line is added.
        Long did = item.getDeviceId();
        if (did != null) {
            Device dev = project.getDeviceManager().findDeviceByLocalId(did);
            if (dev != null) {
                sb.append('\n');
                sb.append(localize(INFO_DEVICE_HEADER)).append('\n');
                // Reads the device's title, time-zone id and offset through their get accessors at
                // the moment the popup is built.
                sb.append(localize(INFO_DEVICE_NAME)).append(dev.getTitle().get()).append('\n');
                sb.append(localize(INFO_DEVICE_TZ)).append(dev.getSetupTime().getTimeZoneId().get()).append('\n');
                sb.append(localize(INFO_DEVICE_OFFSET)).append(dev.getSetupTime().getOffset().get()).append('\n');
            }
        } else {
            sb.append('\n').append(localize(INFO_DEVICE_NONE)).append('\n');
        }

        return sb.toString();
    }

    /**
     * Formats in UTC without a zone suffix; a fraction is printed only when non-zero. For example,
     * 1000 ms gives 1970-01-01T00:00:01 and 1500 ms gives 1970-01-01T00:00:01.5.
     */
    private static String toUtcIso(final long epochMs) {
        if (epochMs <= 0) return "—";
        ZonedDateTime z = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZoneId.of("UTC"));
        return DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(z);
    }

    /**
     * Hours are not wrapped at 24. For example, 3723456 ms gives totalSeconds 3723, which yields 1
     * hour, 2 minutes, 3 seconds and 456 ms, shown as "01:02:03.456"; 90000000 ms gives
     * "25:00:00.000".
     */
    private static String toHhMmSsMmm(final long ms) {
        if (ms <= 0) return "—";
        long totalSeconds = ms / 1000L;
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long s = (totalSeconds % 60L);
        long r = ms % 1000L;
        return String.format("%02d:%02d:%02d.%03d", h, m, s, r);
    }

    /**
     * Returns whichever node is non-null, or null if both are. When both are present it lays them
     * out left to right with 8 pixels between them.
     */
    private static Node joinNodes(final Node a, final Node b) {
        if (a == null && b == null) {
            return null;
        }
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        HBox box = new HBox(8, a, b);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    @Override
    protected final void updateItem(final SourceNode item, final boolean empty) {
        // Called first so the cell's item and empty flags are updated before the branches below
        // read getItem and getTreeItem.
        super.updateItem(item, empty);

        // Empty or null rows clear both text and graphic, so a reused cell does not keep the
        // previous row's content.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            return;
        }

        TreeItem<SourceNode> treeItem = getTreeItem();
        // A SensorTreeItem wraps a Sensor, so these rows are rendered from the sensor rather than
        // from the SourceNode item.
        if (treeItem instanceof SensorTreeItem s) {
            applySensorCell(s.getSensor());
            return;
        }

        String text = item.getTitle();
        if (item instanceof FolderSource) {
            ObservableList<TreeItem<SourceNode>> children = getTreeItem().getChildren();
            // Children are read from the TreeItem, so the count matches what the tree holds when
            // the row is updated.
            text += children.isEmpty() ? "" : String.format(" (%s)", children.size());
        }
        setText(text);
        setGraphic(null);
        setStyle("-fx-font-weight: normal; -fx-font-family: arial");

        Node icon = null;
        if (item instanceof FolderSource) {
            // The expanded state is read at update time, so the open or closed folder icon changes
            // only when the cell is updated again.
            if (getTreeItem().isExpanded()) {
                icon = IconFactory.createIcon(Icon.FOLDER_OPEN, 16);
            } else {
                icon = IconFactory.createIcon(Icon.FOLDER, 16);
            }
        }

        if (item instanceof FileSource sourceFile) {
            // Reads from the project's thumbnail store on every update of a file row, then decodes
            // the stored PNG bytes.
            ThumbnailModel thumbnail = project.getThumbnailDb().getThumbnailByEntity(sourceFile);

            BufferedImage image = null;
            if (thumbnail != null && !thumbnail.getImageDataAttr().isNull()) {
                byte[] png = thumbnail.getImageDataAttr().get();
                image = ImageCodec.fromPng(png);
            }
            if (image != null) {
                WritableImage fxImage = SwingFXUtils.toFXImage(image, null);
                // The canvas is shared by this cell across items, so each drawing replaces the
                // previous thumbnail.
                DesktopUtils.drawImageToCanvas(thumbnailCanvas, fxImage);
                icon = (icon == null ? thumbnailPane : icon);
            }
        }

        Long did = item.getDeviceId();
        if (did != null) {
            Device dev = project.getDeviceManager().findDeviceByLocalId(did);
            if (dev != null) {
                Circle marker = new Circle(4, Color.web("#5BBE6E"));
                marker.setStyle("-fx-cursor: hand;");
                // The marker's handler captures this row's item and device. A marker made for an
                // earlier row is dropped when the graphic is replaced at the end of the method.
                marker.setOnMouseClicked(e -> {
                    e.consume();
                    MainWindow.getInstance().getTabPaneManager().getTabPaneSeed().openDevice(dev.getLocalId(), item);
                });
                icon = joinNodes(icon, marker);
            }
        }
        // May set null when the row has no folder icon, thumbnail or linked device, leaving only
        // the text.
        setGraphic(icon);
    }
}

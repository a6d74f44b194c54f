/*
 * Shows the project as a tree and opens what the user picks. Enter or a double click on a sensor
 * row opens that sensor's table, and on any other row opens the selected source. A context menu
 * offers open, edit data and create timeline, and enables these items each time it shows according
 * to the selected row. refreshIntervalMillis reports 500 ms, and each onRefresh redraws the tree.
 * The menu actions read the selection through the tree's getSourceSelected, while the keyboard and
 * mouse path uses the selected tree item's value from getSelectedSource.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.app.ProjectPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.menu.MenuUtils;
import com.dradara.desktop.menu.model.ActionEntry;
import com.dradara.desktop.menu.model.MenuFactory;
import com.dradara.desktop.projectbrowser.ProjectTreeView;
import com.dradara.desktop.projectbrowser.SensorTreeItem;
import com.dradara.desktop.renderlog.TimelineActions;
import com.dradara.desktop.ui.support.DesktopUtils;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectBrowser extends ProjectPage<Node> implements SubPage<Node>
{
    private static final Logger LOG = LoggerFactory.getLogger(ProjectBrowser.class);
    public static final String PAGE_ID = "ProjectBrowser";

    private final ReadOnlyStringProperty title = localizedProperty("ProjectBrowser.title");

    private final BorderPane root;

    final ProjectTreeView tree;

    private final StringProperty filterText = new SimpleStringProperty();
    /**
     * The default predicate accepts every string.
     */
    private final ObjectProperty<Predicate<String>> filter = new SimpleObjectProperty<>(e -> true);

    public ProjectBrowser()
    {
        tree = new ProjectTreeView(getDradara());
        // Enter is consumed after opening, so the key press goes no further.
        tree.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER)
            {
                openSelected();
                e.consume();
            }
        });
        // An event filter runs in the capture phase, so the double press is consumed before the
        // tree's cells receive it; opening is left to the click handler below.
        tree.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getClickCount() == 2)
            {
                e.consume();
            }
        });
        // Any click count above one opens the selection, so a triple click opens it again.
        tree.setOnMouseClicked(e -> {
            if (e.getClickCount() > 1)
            {
                openSelected();
                e.consume();
            }
        });
        tree.setFocusTraversable(false);

        // Items are found again by their keys, which are the same strings the Menu2 entries were
        // built from.
        ContextMenu menu = buildContextMenu(Menu2.OPEN_ACTION, Menu2.EDIT_DATA_ACTION, Menu2.CREATE_TIMELINE_ACTION);
        MenuUtils.setItemAction(menu, Menu2.OPEN_KEY, e -> openSource(tree.getSourceSelected()));
        // Folders and empty selections are ignored when the action runs, matching the disabled
        // state set in onShowing.
        MenuUtils.setItemAction(menu, Menu2.EDIT_DATA_KEY, e -> {
            ProjectItem item = tree.getSourceSelected();
            if (item == null || item instanceof FolderSource)
                return;
            this.getDradara().getTabPaneManager().getTabPaneSeed().showDbSourceEditor(item.getId());
        });
        MenuUtils.setItemAction(menu, Menu2.CREATE_TIMELINE_KEY, e -> {
            SourceNode item = tree.getSourceSelected();
            if (item == null)
                return;
            // The timeline callback does nothing with its result.
            new TimelineActions(getDradara().getProject(), result -> {}).openItemTimeline(item);
        });
        // Enablement is recomputed each time the menu opens: on a sensor row all three items are
        // off, on a folder only create timeline is on, and on any other source all three are on.
        menu.setOnShowing(e -> {
            boolean on_sensor = tree.getSelectionModel().getSelectedItem() instanceof SensorTreeItem;
            SourceNode selected = tree.getSourceSelected();
            MenuUtils.setItemsEnabled(menu, !on_sensor && selected != null && !(selected instanceof FolderSource), Menu2.OPEN_KEY, Menu2.EDIT_DATA_KEY);
            MenuUtils.setItemsEnabled(menu, !on_sensor && selected != null, Menu2.CREATE_TIMELINE_KEY);
        });
        tree.setContextMenu(menu);

        root = new BorderPane();
        root.setFocusTraversable(false);
        root.setCenter(tree);
    }

    @Override
    public String getPageName()
    {
        return PAGE_ID;
    }

    @Override
    public ReadOnlyStringProperty titleProperty()
    {
        return title;
    }

    /**
     * Builds a new context menu wired the same way as the constructor's, without installing it on
     * the tree.
     */
    private ContextMenu reset()
    {
        ContextMenu menu = buildContextMenu(Menu2.OPEN_ACTION, Menu2.EDIT_DATA_ACTION, Menu2.CREATE_TIMELINE_ACTION);
        MenuUtils.setItemAction(menu, Menu2.OPEN_KEY, e -> openSource(tree.getSourceSelected()));
        MenuUtils.setItemAction(menu, Menu2.EDIT_DATA_KEY, e -> {
            ProjectItem item = tree.getSourceSelected();
            if (item == null || item instanceof FolderSource)
                return;
            this.getDradara().getTabPaneManager().getTabPaneSeed().showDbSourceEditor(item.getId());
        });
        MenuUtils.setItemAction(menu, Menu2.CREATE_TIMELINE_KEY, e -> {
            SourceNode item = tree.getSourceSelected();
            if (item == null)
                return;
            new TimelineActions(getDradara().getProject(), result -> {}).openItemTimeline(item);
        });
        menu.setOnShowing(e -> {
            boolean on_sensor = tree.getSelectionModel().getSelectedItem() instanceof SensorTreeItem;
            SourceNode selected = tree.getSourceSelected();
            MenuUtils.setItemsEnabled(menu, !on_sensor && selected != null && !(selected instanceof FolderSource), Menu2.OPEN_KEY, Menu2.EDIT_DATA_KEY);
            MenuUtils.setItemsEnabled(menu, !on_sensor && selected != null, Menu2.CREATE_TIMELINE_KEY);
        });
        return menu;
    }

    private void openSelected()
    {
        TreeItem<?> item = tree.getSelectionModel().getSelectedItem();
        // A sensor row opens the sensor table keyed by the sensor's type and its source's id; the
        // source must be a ProjectItem, or the cast throws ClassCastException.
        if (item instanceof SensorTreeItem stItem)
        {
            Sensor sensor = stItem.getSensor();
            this.getDradara().getTabPaneManager().getTabPaneSeed().openDbSensorTable(sensor.getType(), ((ProjectItem)sensor.getSource()).getId());
        }
        else
            openSource(getSelectedSource());
    }

    /**
     * Returns null when no project is loaded.
     */
    public Path getProjectPath()
    {
        if (getProject() == null)
            return null;
        return getProject().getDirectory();
    }

    @Override
    public Pane getPane()
    {
        return root;
    }

    /**
     * Returns null when no row is selected.
     */
    public SourceNode getSelectedSource()
    {
        TreeItem<SourceNode> item = tree.getSelectionModel().getSelectedItem();
        if (item == null)
            return null;

        return item.getValue();
    }

    /**
     * A null item is ignored; any other item must be a ProjectItem, since its id is read through a
     * cast.
     */
    public static void openSource(SourceNode item)
    {
        if (item == null)
            return;

        getDradara().getTabPaneManager().getTabPaneSeed().openSource(((ProjectItem)item).getId());
    }

    /**
     * The action opens the supplied path in the system file manager and is disabled whenever the
     * supplier returns null; the binding re-evaluates only when the tree selection changes.
     */
    private Action createFileAction(String title, Supplier<Path> pathSupplier)
    {
        Action action = new Action(title, e -> {
            Path path = pathSupplier.get();
            if (path == null)
                return;
            DesktopUtils.openInFileManager(path.toFile());
        });
        action.disabledProperty().bind(Bindings.createBooleanBinding(() -> pathSupplier.get() == null, tree.getSelectionModel().selectedItemProperty()));
        return action;
    }


    @Override
    protected final long refreshIntervalMillis()
    {
        return 500L;
    }

    /**
     * Menu keys are built under the page id, so OPEN_KEY is ProjectBrowser.Menu.open; each
     * ActionEntry is made from the same key string that MenuUtils later uses to find its item.
     */
    public static final class Menu2 extends MenuFactory
    {
        protected static final String MENU_PREFIX = 	PAGE_ID + ".Menu";

        public static final String OPEN_KEY = 	MENU_PREFIX + ".open";
        public static final ActionEntry OPEN_ACTION = keyEntry(OPEN_KEY);

        public static final String EDIT_DATA_KEY = 	MENU_PREFIX + ".editData";
        public static final ActionEntry EDIT_DATA_ACTION = keyEntry(EDIT_DATA_KEY);

        public static final String CREATE_TIMELINE_KEY = 	MENU_PREFIX + ".createTimeline";
        public static final ActionEntry CREATE_TIMELINE_ACTION = keyEntry(CREATE_TIMELINE_KEY);
    }

    @Override
    public final void onRefresh()
    {
        tree.refresh();
    }
}

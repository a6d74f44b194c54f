/*
 * Drives each side panel of the desktop window against a project from Desk.open and checks what
 * the panel visibly does: the project tree, the property sheet, the layers tree, the task tables,
 * the indicator list, the device list and the time card. Most steps are wrapped in fx calls, and
 * the wanted end state is given to until, so a check passes only once the panel has caught up.
 * Panels are reached through Desk.panel by page id or name, and their controls through style-class
 * lookups, so the tests depend on the style classes and node order those panels use. The helpers
 * openEditor, helloIndicator and dialog are shared setup for tests that need an open source
 * editor, the example plugin's indicator or a shown dialog.
 */
package com.dradara.desktop.panels;

import static com.dradara.desktop.panels.Desk.fx;
import static com.dradara.desktop.panels.Desk.until;
import static org.junit.jupiter.api.Assertions.*;

import com.dradara.clip.ClipInfo;
import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.desktop.controls.PropertyListPane;
import com.dradara.desktop.devicelist.DeviceListPage;
import com.dradara.desktop.devicelist.IndicatorsPanel;
import com.dradara.desktop.devicelist.MixelBrowserPage;
import com.dradara.desktop.devicelist.ProjectBrowser;
import com.dradara.desktop.devicelist.PropertiesPage;
import com.dradara.desktop.devicelist.TaskListPanel;
import com.dradara.desktop.devicelist.TimeHarvestPage;
import com.dradara.desktop.editor.field.figure.ContainerLayer;
import com.dradara.desktop.editor.field.figure.MixelLayer;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.indicatorpanel.IndicatorItem;
import com.dradara.desktop.projectbrowser.ProjectTreeView;
import com.dradara.desktop.renderlog.SourceEditorPage;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.timezone.title.MixelTreeView;
import com.dradara.plugin.indicator.PluginRegistryTest;
import com.dradara.project.Project;
import com.dradara.sdk.SourceType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Each side panel, opened as the View menu opens it, doing its job on a project made here. */
class SidePanelsTest {

    @Test
    void projectBrowserShowsTheSourcesAndOpensOne() throws Exception {
        Project project = Desk.open();
        ProjectBrowser browser = Desk.panel(ProjectBrowser.PAGE_ID);
        ProjectTreeView tree = (ProjectTreeView) browser.getPane().lookup(".tree-view");
        // The condition holds only when the tree shows this project's root with exactly one child,
        // which the next line expects to be titled clip.
        until(() -> tree.getRoot() != null && tree.getRoot().getValue() == project.getRoot()
                && tree.getRoot().getChildren().size() == 1);
        assertEquals("clip", tree.getRoot().getChildren().get(0).getValue().getTitle());
        // the expanded folders are kept in the project's settings
        assertTrue(project.getSettings().findString("folders_expanded").isPresent());

        // After the project's video source is opened from the browser, the window's selected page
        // is expected to be a SourceEditorPage.
        fx(() -> { ProjectBrowser.openSource(Desk.video(project)); return null; });
        assertTrue(fx(Desk.window()::getPageSeedSelected) instanceof SourceEditorPage);
    }

    @Test
    void propertiesShowTheSelectedPagesProperties() throws Exception {
        PropertiesPage page = Desk.panel(PropertiesPage.PAGE_ID);
        // the layers panel, when shown, takes the same editors
        fx(() -> Desk.window().getTabPaneManager().removePage(MixelBrowserPage.PAGE_NAME));
        // The editor is opened only after the layers tab is gone, which leaves the property sheet
        // as the panel showing the mixel's editors.
        openEditor();
        // the mixel's title is edited in a text field of the panel's property sheet
        until(() -> ((ScrollPane) page.getPane()).getContent() instanceof PropertyListPane list
                && list.lookupAll(".text-field").stream().anyMatch(f -> "clip".equals(((TextField) f).getText())));
    }

    @Test
    void layersListTheIndicatorsAddedToTheMixelMoveAndDeleteThem() throws Exception {
        SourceEditorPage editor = openEditor();
        var hello = helloIndicator();
        MixelBrowserPage layers = Desk.panel(MixelBrowserPage.PAGE_NAME);
        MixelTreeView tree = (MixelTreeView) layers.getPane().lookup(".tree-view");
        // The steps below read the tree's root, so the test goes on only once it is set.
        until(() -> tree.getRoot() != null);
        // a tree moved on to another mixel no longer follows this one
        MixelTreeView other = fx(() -> {
            // The view is pointed first at the editor's mixel manager and then at a fresh
            // MixelLayer over the same source, so its root should not react to the indicators
            // added below.
            MixelTreeView view = new MixelTreeView();
            view.setMixel(editor.getMixelManager());
            view.setMixel(new MixelLayer(new MixelTitleKeys(), new ClipInfo(new ClipState(editor.getMixel().getPlayer().getSource(), false))));
            return view;
        });
        // Kept to check at the end that the second view's root is still this same object after the
        // editor's mixel changed.
        var otherRoot = other.getRoot();

        // a new indicator goes under the selected unit; the mixel's row is selected for both
        for (int i = 0; i < 2; i++) {
            fx(() -> { tree.getSelectionModel().select(0); Desk.window().createIndicator(hello); return null; });
        }
        // Two passes of the loop give the two children; first is the one at index 0 before the
        // move.
        until(() -> tree.getRoot().getChildren().size() == 2);
        assertSame(otherRoot, other.getRoot());
        var first = tree.getRoot().getChildren().get(0).getValue();
        assertTrue(first.getUnit() instanceof IndicatorNode);
        // its editor shows the visibility group once, and the layout group after the indicator's fields
        var layer = (ContainerLayer<?>) first;
        List<ValueEditor> shown = new ArrayList<>();
        // Every editor of every group of every group list of the layer is gathered, so a display
        // shown in two groups would be counted twice.
        layer.forEach(groups -> groups.forEach(group -> shown.addAll(List.of(group.getDisplays()))));
        // The visibility editor must appear exactly once in that list, while the position editor
        // only needs to be present.
        assertEquals(1, Collections.frequency(shown, layer.getVisibleDisplay().getValues()[0]));
        assertTrue(shown.contains(layer.getPositionInParentDisplay().getValues()[0]));
        // Moving the first unit down one step should leave it at index 1.
        fx(() -> { editor.getMixelManager().moveDown(first); return null; });
        until(() -> tree.getRoot().getChildren().get(1).getValue() == first);

        // the panel's delete button removes the unit selected in its tree
        fx(() -> {
            // Row 1 holds first after the move; the second node matching .button in the panel is
            // taken as the delete button, so the test depends on the order of the panel's buttons.
            tree.getSelectionModel().select(tree.getRoot().getChildren().get(1));
            ((Button) List.copyOf(layers.getPane().lookupAll(".button")).get(1)).fire();
            return null;
        });
        // One child left, and it not being first, shows that the selected unit was the one
        // removed.
        until(() -> tree.getRoot().getChildren().size() == 1 && tree.getRoot().getChildren().get(0).getValue() != first);
    }

    @Test
    void tasksShowRunningTasksStopOneAndClearTheFinished() throws Exception {
        Desk.open();
        TaskListPanel panel = Desk.panel(TaskListPanel.PAGE_NAME);
        // The task spins until a stop is requested, so it stays in the active table until the
        // panel's stop button is used.
        Task task = new Task(this) {
            @Override
            protected Status execute() {
                while (!isStopRequested()) {
                    Thread.onSpinWait();
                }
                return Status.FINISH_OK;
            }
        };
        Desk.window().getProcessorTask().addTask(task);
        var tables = fx(() -> List.copyOf(panel.getPane().lookupAll(".table-view")));
        // The first .table-view found in the panel is taken as the active tasks and the second as
        // the finished ones.
        TableView<?> active = (TableView<?>) tables.get(0), recent = (TableView<?>) tables.get(1);
        until(() -> active.getItems().contains(task));

        // The first .button-ghost inside the active table is taken as the row's stop button.
        fx(() -> { ((Button) active.lookup(".button-ghost")).fire(); return null; });
        until(() -> recent.getItems().contains(task) && active.getItems().isEmpty());
        // The status is expected to be FINISH_ABORT even though execute returns FINISH_OK once
        // stopped.
        assertEquals(Task.Status.FINISH_ABORT, task.getStatus());

        // Of the panel's ghost buttons, the first whose parent is an HBox is taken as the clear
        // button, which keeps it apart from the stop button inside the table.
        fx(() -> { ((Button) panel.getPane().lookupAll(".button-ghost").stream()
                .filter(b -> b.getParent() instanceof HBox).findFirst().orElseThrow()).fire(); return null; });
        until(() -> recent.getItems().isEmpty());
    }

    @Test
    void indicatorsKeepSearchAndFavouritesAndFollowThePlugins() throws Exception {
        Desk.open();
        IndicatorsPanel panel = Desk.panel(IndicatorsPanel.PAGE_NAME);
        var hello = helloIndicator();
        @SuppressWarnings("unchecked")
        ListView<IndicatorItem> list = (ListView<IndicatorItem>) panel.getPane().lookup(".indicators-list");
        // The test goes on only once the list holds this very indicator object, compared by
        // identity.
        until(() -> list.getItems().stream().anyMatch(i -> i.getIndicatorWrap() == hello));

        var model = Desk.window().getIndicatorsModel();
        // Marking hello as favourite must store its uid in the app settings and move it to the top
        // of the list.
        fx(() -> { model.toggleFavorite(hello.getUID()); return null; });
        assertTrue(AppSettings.indicatorsPanelProperty().get().contains(hello.getUID()));
        assertSame(hello, fx(() -> list.getItems().get(0).getIndicatorWrap()));
        // the row's star follows the favourite while its display mode stays the same
        until(() -> list.lookupAll(".label").stream().anyMatch(l -> "★".equals(((Labeled) l).getText())));
        // Toggling again takes the favourite off, leaving the shared setting as it was for later
        // tests.
        fx(() -> { model.toggleFavorite(hello.getUID()); return null; });

        TextField search = (TextField) panel.getPane().lookup(".text-field");
        // A text matching no indicator must empty the list, and clearing the field must fill it
        // again.
        fx(() -> { search.setText("no such indicator"); return null; });
        until(() -> list.getItems().isEmpty());
        fx(() -> { search.clear(); return null; });
        until(() -> !list.getItems().isEmpty());
    }

    @Test
    void devicesAreCreatedAndDeletedThroughTheirDialogs() throws Exception {
        Project project = Desk.open();
        DeviceListPage page = Desk.panel(DeviceListPage.PAGE_NAME);
        Node pane = page.getPane();

        // Item 1 of the bottom toolbar is taken as the create button; it is fired through
        // Platform.runLater, which returns at once, so this thread can go on to find the dialog it
        // opens.
        Platform.runLater(((Button) ((ToolBar) ((BorderPane) pane).getBottom()).getItems().get(1))::fire);
        DialogPane create = dialog();
        // The name is typed with spaces around it, while the check below looks for GoPro without
        // them.
        fx(() -> {
            ((TextField) create.lookup(".text-field")).setText(" GoPro ");
            ((Button) create.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // An icon button appears in the list once a device row exists, and that button is fired
        // later to delete it.
        until(() -> pane.lookup(".tc-icon-btn") != null);
        var devices = project.getDeviceProfileFacade().getDevicesOfType(SourceType.VIDEO);
        assertTrue(devices.stream().anyMatch(d -> d.getTitle().get().equals("GoPro")));

        // Fired through runLater again, since the delete confirmation is a dialog the test has to
        // reach through dialog().
        Platform.runLater(((Button) fx(() -> pane.lookup(".tc-icon-btn")))::fire);
        DialogPane delete = dialog();
        fx(() -> { ((Button) delete.lookupButton(ButtonType.YES)).fire(); return null; });
        // The icon button vanishing, and no video device titled GoPro remaining, show that the
        // deletion went through.
        until(() -> pane.lookup(".tc-icon-btn") == null);
        assertTrue(project.getDeviceProfileFacade().getDevicesOfType(SourceType.VIDEO).stream()
                .noneMatch(d -> d.getTitle().get().equals("GoPro")));
    }

    @Test
    void timeShowsTheCorrectionChainOfTheSelectedSource() throws Exception {
        openEditor();
        Project project = Desk.window().getProject();
        // A video device named Camera is made and linked to the project's video, so the time
        // panel's card for the clip should carry its name.
        var camera = project.getDeviceManager().createDevice("Camera", SourceType.VIDEO);
        project.getDeviceManager().linkSource(Desk.video(project), camera);
        TimeHarvestPage page = Desk.panel(TimeHarvestPage.PAGE_NAME);
        // the card of the clip's step names the device whose correction applies
        until(() -> page.getPane().lookupAll(".label").stream()
                .anyMatch(l -> ((Labeled) l).getText().equals("📱 Camera")));
    }

    /**
     * Opens the project and its video source in the tab pane, then returns the selected page,
     * which must be a SourceEditorPage or the cast fails.
     */
    private static SourceEditorPage openEditor() throws Exception {
        Project project = Desk.open();
        fx(() -> { Desk.window().getTabPaneManager().getTabPaneSeed().openSource(Desk.video(project).getId()); return null; });
        return (SourceEditorPage) fx(Desk.window()::getPageSeedSelected);
    }

    /**
     * Returns the first indicator of the plugin with uid com.example.hello, building and loading
     * the example plugin only when that uid is not yet found, so later calls reuse the loaded one.
     */
    private static com.dradara.plugin.indicator.IndicatorWrap helloIndicator() throws Exception {
        var plugins = Desk.window().getPlagins();
        if (plugins.findByUid("com.example.hello") == null) {
            // The jar goes in a fresh temporary directory, whose path is added as a plugin dir
            // before the rescan.
            Path jar = PluginRegistryTest.buildExampleJar(java.nio.file.Files.createTempDirectory("plugins").resolve("hello.jar"));
            plugins.addPluginDirs(List.of(jar.getParent()));
            plugins.rescan();
        }
        return plugins.findByUid("com.example.hello").iterator().next();
    }

    /** Waits for a dialog to show and returns its pane. */
    private static DialogPane dialog() throws Exception {
        // The wait and the lookup use the same test, a showing window whose scene root is a
        // DialogPane, and the first such window's pane is returned.
        until(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane));
        return fx(() -> (DialogPane) Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .findFirst().orElseThrow().getScene().getRoot());
    }
}

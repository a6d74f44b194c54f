/*
 * Drives the main window through the File menu from start to finish. It creates a project in a
 * temporary projects folder, closes it, reopens it from the recent list in a second window, and
 * saves a renamed device from its editor page. After each menu click the test polls until the
 * window's project or the page's save flag changes, so it never assumes the action has already
 * finished. The checks read the file on disk to prove that creating and saving wrote it.
 */
package com.dradara.desktop;

import static com.dradara.desktop.DesktopFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.app.Saveable;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.project.Project;
import com.dradara.sdk.SourceType;
import com.dradara.sensor.Device;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: File › New project, Close, Open recent, and Save on a page that can. */
class ProjectFileTest {

    @TempDir
    Path dir;

    @Test
    void newCloseAndOpenRecent() throws Exception {
        DesktopFx.toolkit();
        // The projects folder is set before the window starts, so the new project named "demo" is
        // written to dir/demo.vtproj, which is checked below.
        AppSettings.projectsPathProperty().set(dir.toString());
        MainWindow w = DesktopFx.start();
        DesktopFx.click(DesktopFx.menuItem(w, "Menu.File.Project.Create"));
        DialogPane dialog = DesktopFx.dialog();
        // The first node with the text-field style class in the dialog is taken as the project
        // name field.
        fx(() -> { ((TextField) dialog.lookup(".text-field")).setText("demo"); return null; });
        DesktopFx.press(dialog, ButtonType.OK);
        DesktopFx.waitFor(() -> w.getProject() != null);
        // The project file name is the typed name plus the .vtproj extension.
        Path file = dir.resolve("demo.vtproj");
        assertTrue(Files.isRegularFile(file));
        assertTrue(fx(() -> w.getStage().getTitle()).contains("demo"));

        DesktopFx.click(DesktopFx.menuItem(w, "Menu.File.Project.Close"));
        DesktopFx.waitFor(() -> w.getProject() == null);
        // The first window is closed before a second one starts. The second window can then reach
        // the project only through the recent-projects menu, so this proves the recent list
        // outlives the window that filled it.
        fx(() -> { w.close(); return null; });

        MainWindow again = DesktopFx.start();
        assertNull(again.getProject());
        Menu recent = (Menu) DesktopFx.menuItem(again, "Menu.File.Project.RecentOpen");
        // The first recent entry is expected to be the demo project that was just closed.
        DesktopFx.click(fx(() -> recent.getItems().getFirst()));
        DesktopFx.waitFor(() -> again.getProject() != null);
        assertEquals(file, again.getProject().getFile());

        // File › Save on a page that can: a device editor whose device was renamed
        Device cam = again.getProject().getDeviceManager().createDevice("Cam", SourceType.VIDEO);
        fx(() -> { again.getTabPaneManager().getTabPaneSeed().openDevice(cam.getLocalId()); cam.getTitle().set("Cam 2"); return null; });
        // Renaming the device marks its editor page as needing a save. The wait makes sure that
        // page is selected and dirty before Save is clicked, because the Save menu acts on the
        // selected page.
        DesktopFx.waitFor(() -> again.getPageSeedSelected() instanceof Saveable page && page.needToSaveProperty().get());
        DesktopFx.click(DesktopFx.menuItem(again, "Menu.File.Save"));
        DesktopFx.waitFor(() -> !((Saveable) again.getPageSeedSelected()).needToSaveProperty().get());
        // A new Project instance reads the file from disk, so the assertion sees what Save wrote
        // rather than the in-memory device.
        assertEquals("Cam 2", new Project(file.toString()).getDeviceManager().findDeviceByLocalId(cam.getLocalId()).getTitle().get());
        fx(() -> { again.close(); return null; });
    }
}

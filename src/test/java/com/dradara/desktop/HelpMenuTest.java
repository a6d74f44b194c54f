/*
 * Starts a main window with the welcome window on and counts welcome windows at start and after
 * Help › Welcome. It then runs Help › Check updates twice against a local HTTP server serving a
 * version string, and finally quits through File › Quit. Helpers open the menu item, wait for the
 * dialog, read its text, press a button and wait for the dialog to close.
 */
package com.dradara.desktop;

import static com.dradara.desktop.DesktopFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.sun.net.httpserver.HttpServer;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import stubs.UpdateServerStub;

/** Job 4: the welcome window at start and from Help; Help › Check updates against the stand-in; File › Quit. */
class HelpMenuTest {

    /** Welcome windows showing; call on the FX thread. */
    static long welcomes() {
        String title = MainWindow.getInstance().getLocalizedString("NewWelcome.title");
        // Windows are matched by their localized title; the cast assumes every window is a Stage.
        return Window.getWindows().stream().filter(s -> title.equals(((Stage) s).getTitle())).count();
    }

    /** Help › Check updates against a stand-in serving the version; returns the dialog's text. */
    static String checkUpdates(MainWindow w, String served, ButtonType answer) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the update URL.
        HttpServer server = UpdateServerStub.start(0, served);
        try {
            AppSettings.updateUrlProperty().set("http://127.0.0.1:" + server.getAddress().getPort() + "/VERSION");
            DesktopFx.click(DesktopFx.menuItem(w, "Menu.Help.CheckUpdates"));
            DialogPane dialog = DesktopFx.dialog();
            String text = fx(dialog::getContentText);
            Window window = fx(() -> dialog.getScene().getWindow());
            DesktopFx.press(dialog, answer);
            // Waiting for the close keeps the next `dialog()` call from finding this dialog again.
            DesktopFx.waitFor(() -> !window.isShowing());
            return text;
        } finally {
            // The server stops even when a step above throws.
            server.stop(0);
        }
    }

    @Test
    void welcomeUpdatesAndQuit() throws Exception {
        DesktopFx.toolkit();
        // Turned on before start so the welcome shows at launch, then off again so later starts in
        // this JVM skip it.
        AppSettings.showStartupMessageProperty().set(true);
        MainWindow w = DesktopFx.start();
        AppSettings.showStartupMessageProperty().set(false);
        assertEquals(1, fx(HelpMenuTest::welcomes));
        DesktopFx.click(DesktopFx.menuItem(w, "Menu.Help.Welcome"));
        // Help › Welcome opens a second window beside the first, so the count reaches 2.
        DesktopFx.waitFor(() -> welcomes() == 2);

        // A served version of 99.1.0 is newer, and its number appears in the dialog; CANCEL
        // declines it.
        assertTrue(checkUpdates(w, "99.1.0", ButtonType.CANCEL).contains("99.1.0"));
        String current = MainWindow.getVersion().toString();
        // Serving the running version also yields a dialog naming it, closed with OK.
        assertTrue(checkUpdates(w, current, ButtonType.OK).contains(current));

        DesktopFx.click(DesktopFx.menuItem(w, "Menu.File.Quit"));
        DesktopFx.waitFor(() -> !w.getStage().isShowing());
        // Quitting stores the panel layout in the settings.
        assertFalse(AppSettings.harvestPanelsProperty().get().isEmpty());
        // The window list is copied first because closing stages changes `Window.getWindows()`;
        // closing them leaves a clean toolkit for other tests.
        fx(() -> { Window.getWindows().stream().map(s -> (Stage) s).toList().forEach(Stage::close); return null; });
    }
}

/*
 * Starts a main window from an empty panel layout and checks the splash, the menu order and the
 * default panel sides. It removes a panel, closes, and starts again to see that the saved layout
 * is restored. Help › Reset panels then brings back the defaults.
 */
package com.dradara.desktop;

import static com.dradara.desktop.DesktopFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.harvest.panels.HarvestPanelManager;
import com.dradara.desktop.harvest.panels.HarvestPanelManager.Position;
import com.dradara.desktop.settings4.AppSettings;

import java.util.List;

import javafx.scene.control.Menu;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Job 1: the program starts behind its splash to the main window; the panel layout is kept and reset. */
class MainWindowTest {

    /** The splash is the one utility window. */
    static boolean isSplash(Window w) {
        return w instanceof Stage s && s.getStyle() == StageStyle.UTILITY;
    }

    @Test
    void startsBehindSplashAndKeepsThePanelLayout() throws Exception {
        DesktopFx.toolkit();
        // An empty layout makes the first start use the default panel positions.
        AppSettings.harvestPanelsProperty().set("");
        MainWindow first = fx(() -> {
            MainWindow w = new MainWindow(new Stage(), null);
            w.start();
            // Checked inside the same FX task as `start()`, so the splash is seen before later FX
            // work can close it.
            assertTrue(Window.getWindows().stream().anyMatch(MainWindowTest::isSplash));
            return w;
        });
        DesktopFx.waitFor(() -> first.getStage().isShowing());
        assertEquals(List.of("Menu.File", "Menu.View", "Menu.Tools", "Menu.Help"),
                fx(() -> DesktopFx.menuBar(first).getMenus().stream().map(Menu::getId).toList()));
        // Once the main window shows, the splash must be gone.
        assertTrue(fx(() -> Window.getWindows().stream().noneMatch(MainWindowTest::isSplash)));
        HarvestPanelManager panels = first.getTabPaneManager();
        assertEquals(Position.LEFT, fx(() -> panels.findPosition("ProjectBrowser")));
        assertEquals(Position.RIGHT, fx(() -> panels.findPosition("MixelBrowser")));

        // Removing the browser and then closing saves a layout without it, which the second start
        // must restore.
        fx(() -> panels.removePage("MixelBrowser"));
        fx(() -> { first.close(); return null; });
        MainWindow second = DesktopFx.start();
        HarvestPanelManager restored = second.getTabPaneManager();
        assertNull(fx(() -> restored.findPosition("MixelBrowser")));
        // Panels kept in the layout return to their saved side.
        assertEquals(Position.LEFT, fx(() -> restored.findPosition("IndicatorsPanel")));

        Menu help = (Menu) DesktopFx.menuItem(second, "Menu.Help");
        // Relies on Reset panels being the last Help item.
        DesktopFx.click(help.getItems().getLast()); // Help › Reset panels
        // The reset puts the removed browser back on the right.
        DesktopFx.waitFor(() -> restored.findPosition("MixelBrowser") == Position.RIGHT);
        fx(() -> { second.close(); return null; });
    }
}

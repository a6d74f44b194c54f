/*
 * Clicks each entry of the View menu twice and checks that its side panel's presence flips and
 * then returns to where it started. It then sets a theme and an accent through ThemeManager. The
 * checks look for the matching stylesheets on the main scene, the theme-light pseudo-class on the
 * root, and the stored theme id in settings.
 */
package com.dradara.desktop;

import static com.dradara.desktop.DesktopFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.harvest.panels.HarvestPanelManager;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.theme.ThemeManager;

import java.util.List;

import javafx.css.PseudoClass;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;

import org.junit.jupiter.api.Test;

/** Job 5: each View menu entry shows and hides its side panel; the chosen theme and accent apply. */
class ViewMenuTest {

    @Test
    void viewEntriesToggleTheirPanelsAndThemeApplies() throws Exception {
        MainWindow w = DesktopFx.start();
        HarvestPanelManager panels = w.getTabPaneManager();
        // Every View menu item is cast to CheckMenuItem, so any other kind of item would make this
        // line throw.
        List<CheckMenuItem> entries = fx(() -> ((Menu) DesktopFx.menuItem(w, "Menu.View")).getItems().stream()
                .map(i -> (CheckMenuItem) i).toList());
        assertEquals(6, entries.size());
        for (CheckMenuItem entry : entries) {
            // The entry's user data is the panel id, and the panel counts as shown when
            // findPosition returns a position for it.
            String id = (String) entry.getUserData();
            boolean shown = fx(() -> panels.findPosition(id) != null);
            // The first click must flip the panel's state and the second must restore it. This
            // leaves the layout as it was found, so every entry starts from the same state.
            DesktopFx.click(entry);
            DesktopFx.waitFor(() -> (panels.findPosition(id) != null) != shown);
            DesktopFx.click(entry);
            DesktopFx.waitFor(() -> (panels.findPosition(id) != null) == shown);
        }

        fx(() -> { ThemeManager.getInstance().setTheme("ivory-light"); ThemeManager.getInstance().setAccent("green"); return null; });
        // The stylesheet list is copied on the FX thread so the test thread can search it safely.
        List<String> sheets = fx(() -> List.copyOf(w.getStage().getScene().getStylesheets()));
        assertTrue(sheets.stream().anyMatch(s -> s.endsWith("theme-ivory-light.css")), sheets.toString());
        assertTrue(sheets.stream().anyMatch(s -> s.endsWith("accent-green.css")), sheets.toString());
        // A light theme is expected to also set the theme-light pseudo-class on the scene root,
        // and the chosen id is expected to be saved in settings.
        assertTrue(fx(() -> w.getStage().getScene().getRoot().getPseudoClassStates().contains(PseudoClass.getPseudoClass("theme-light"))));
        assertEquals("ivory-light", AppSettings.themeIdProperty().get());
        fx(() -> { w.close(); return null; });
    }
}

/*
 * Opens Tools › Settings at the units category in a running main window and finds the distance and
 * speed combo boxes by their positions in the pane. It switches both to imperial and then to
 * metric. After each switch it formats the same raw values and checks only the unit suffix, with
 * no restart in between.
 */
package com.dradara.desktop;

import static com.dradara.desktop.DesktopFx.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings3.SettingsDialog;
import com.dradara.desktop.settings3.UnitsSettingsPane;
import com.dradara.units.distance.Distance;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.speed.Speed;
import com.dradara.units.speed.SpeedSystem;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Tools › Settings › Units: the choice changes how the SDK shows speeds and distances, without a restart. */
class UnitsSettingsTest {

    @Test
    @SuppressWarnings("unchecked")
    void unitsPaneChoiceReachesFormattedValues() throws Exception {
        MainWindow w = DesktopFx.start();
        UnitsSettingsPane pane = fx(() -> {
            // The dialog is opened on the FX thread and found among the open windows as a
            // SettingsDialog. The units pane is the content of the ScrollPane at the centre of the
            // dialog.
            SettingsDialog.showSettingsAtCategory(w.getStage(), "units");
            Stage dialog = (Stage) Window.getWindows().stream().filter(SettingsDialog.class::isInstance).findFirst().orElseThrow();
            return (UnitsSettingsPane) ((ScrollPane) ((BorderPane) dialog.getScene().getRoot()).getCenter()).getContent();
        });
        // Each row of the pane is an HBox whose second child is the combo box. Row 0 holds
        // distance and row 1 holds speed.
        ComboBox<DistanceSystem> distance = (ComboBox<DistanceSystem>) ((HBox) pane.getChildren().get(0)).getChildren().get(1);
        ComboBox<SpeedSystem> speed = (ComboBox<SpeedSystem>) ((HBox) pane.getChildren().get(1)).getChildren().get(1);

        // The formatted strings are checked right after the values are set, which proves the
        // formatting follows the choice at once.
        fx(() -> { distance.setValue(DistanceSystem.IMPERIAL); speed.setValue(SpeedSystem.MPH); return null; });
        // The same raw values are used under both systems, and only the unit suffix is compared,
        // so the numeric conversion itself is not checked here. Each value is also the failure
        // message, which shows what was actually produced.
        assertTrue(Speed.pretty(36_000_000).endsWith("mph"), Speed.pretty(36_000_000));
        assertTrue(Distance.pretty(12_500_000L).endsWith("mi"), Distance.pretty(12_500_000L));

        fx(() -> { distance.setValue(DistanceSystem.METRIC); speed.setValue(SpeedSystem.KMH); return null; });
        assertTrue(Speed.pretty(36_000_000).endsWith("km/h"), Speed.pretty(36_000_000));
        assertTrue(Distance.pretty(12_500_000L).endsWith("km"), Distance.pretty(12_500_000L));
        fx(() -> { w.close(); return null; });
    }
}

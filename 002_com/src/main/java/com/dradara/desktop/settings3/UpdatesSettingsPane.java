/*
 * Builds the update settings page: a checkbox two-way bound to
 * AppSettings.checkForUpdatesAtStartupProperty(), so toggling it changes that setting immediately,
 * and below it a button that calls refreshCommonActions on the shared MainWindow.
 */
package com.dradara.desktop.settings3;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Updates settings page — checkbox + one-shot "Check now" button.
 */
public final class UpdatesSettingsPane extends VBox {

    // ── Translation keys ─────────────────────────────────────────────────────

    private static final String UPDATES_ROOT_KEY = "Settings.Updates";

    /** Label of the check-at-startup checkbox. */
    public static final String CHECK_AT_STARTUP_KEY = UPDATES_ROOT_KEY + ".checkAtStartup";

    /** "Check now" button text. */
    public static final String CHECK_NOW_KEY = UPDATES_ROOT_KEY + ".checkNow";

    // ── State ──────────────────────────────────────────────────────────────────

    private final Translator messages = new Translator();

    public UpdatesSettingsPane() {
        super(16);
        setPadding(new Insets(24));
        setFillWidth(true);

        getChildren().addAll(
                checkAtStartupBox(),
                checkNowRow());
    }

    private CheckBox checkAtStartupBox() {
        CheckBox box = new CheckBox(messages.translate(CHECK_AT_STARTUP_KEY));
        // The binding copies the stored value into the box first and then keeps both in sync; no
        // save step exists on this page.
        box.selectedProperty().bindBidirectional(AppSettings.checkForUpdatesAtStartupProperty());
        return box;
    }

    private HBox checkNowRow() {
        Button btn = new Button(messages.translate(CHECK_NOW_KEY));
        // MainWindow.getInstance() is looked up at click time, not at construction, so the main
        // window must exist whenever the button is pressed.
        btn.setOnAction(_ -> MainWindow.getInstance().refreshCommonActions());

        HBox row = new HBox(btn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}

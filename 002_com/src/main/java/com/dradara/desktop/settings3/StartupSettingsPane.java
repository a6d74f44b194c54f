package com.dradara.desktop.settings3;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/**
 * Startup settings page — shows a checkbox to control whether the
 * startup welcome message is displayed on application launch.
 */
public final class StartupSettingsPane extends VBox {

    // ── Translation keys ─────────────────────────────────────────────────────

    /** Root namespace for Startup settings keys. */
    private static final String STARTUP_ROOT_KEY = "Settings.Startup";

    /** Label of the welcome-message checkbox. */
    public static final String SHOW_WELCOME_KEY = STARTUP_ROOT_KEY + ".showWelcome";

    // ── State ──────────────────────────────────────────────────────────────────

    private final Translator messages = new Translator();

    public StartupSettingsPane() {
        super(16);
        setPadding(new Insets(24));
        setFillWidth(true);

        CheckBox showWelcome = new CheckBox(messages.translate(SHOW_WELCOME_KEY));
        // The bidirectional binding writes the setting as soon as the box is toggled. The checkbox
        // also starts from, and follows, the current AppSettings value.
        showWelcome.selectedProperty().bindBidirectional(AppSettings.showStartupMessageProperty());
        getChildren().add(showWelcome);
    }
}

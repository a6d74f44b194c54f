/*
 * Shows a small non-modal window with a localized header, a progress bar and a status label while
 * plugins load. The constructor reads the title and header text from the host and builds the
 * window. start then polls the plugin registry every 150 ms. Plugins in the ACTIVE, FAILED or
 * DISABLED phase count as finished, and the label shows the jar file name of the first plugin
 * still LOADING or RELOADING. close stops the polling and closes the window, and can be called
 * from any thread.
 */
package com.dradara.desktop.core;

import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.theme.SceneFactory;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Splash-окно, показывающее ход загрузки плагинов.
 */
public final class SplashScreen {

    /**
     * Localization key prefix of the plugin loading splash.
     */
    public static final String PLUGINS_LOAD_KEY = "Splash.PluginsLoad";

    /**
     * Localization key of the splash title.
     */
    public static final String TITLE_KEY = PLUGINS_LOAD_KEY + ".title";

    /**
     * Localization key of the splash header text.
     */
    public static final String HEADER_KEY = PLUGINS_LOAD_KEY + ".header";

    /**
     * Заголовок окна.
     */
    private final String title;

    /**
     * Localizable header message.
     */
    private final String header;

    /**
     * Polling interval of the progress timeline. Each tick rescans the whole registry, so a
     * shorter delay means more scans.
     */
    private static final Duration FRAME_DELAY = Duration.millis(150);

    /**
     * Non-modal, so the main window stays usable while the splash is visible.
     */
    private final Stage stage;         // окно стиля UTILITY
    private final Label statusLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar();
    /**
     * Null until start runs. close checks for null, so calling it before start only closes the
     * stage.
     */
    private Timeline timeline;

    /**
     * Creates a Stage, which JavaFX requires to happen on the FX application thread. Nothing is
     * shown until start is called.
     */
    public SplashScreen(MainWindow host) {
        this.title = host.getLocalizedString(SplashScreen.TITLE_KEY);
        this.header = host.getLocalizedString(SplashScreen.HEADER_KEY);

        Label headerLabel = new Label(header);
        headerLabel.setStyle("-fx-font-size: 14; -fx-font-weight: bold;");

        statusLabel.setStyle("-fx-text-fill: -fx-text-base-color;");
        progressBar.setPrefWidth(360);

        VBox root = new VBox(12, headerLabel, progressBar, statusLabel);
        root.setAlignment(Pos.CENTER_LEFT);
        root.setPadding(new Insets(20));
        root.setMinWidth(400);

        Scene scene = SceneFactory.create(root);
        this.stage = new Stage(StageStyle.UTILITY);
        this.stage.initModality(Modality.NONE);
        this.stage.setTitle(this.title);
        this.stage.setScene(scene);
        this.stage.setResizable(false);
    }

    /**
     * Displays the splash stage.
     *
     * @param pluginManager le gestionnaire de plugins dont on surveille l'avancement
     */
    public final void start(PluginRegistry pluginManager) {
        // A single keyframe with an indefinite cycle count fires every 150 ms until stopped. The
        // first update lands one delay after start, and until then the bar keeps its default
        // indeterminate state.
        this.timeline = new Timeline(
                new KeyFrame(FRAME_DELAY, event -> {
                    int total = pluginManager.getPluginCount();
                    int loaded = 0;
                    String activeJar = "";
                    for (PluginWrap wrap : pluginManager) {
                        PluginWrap.Phase p = wrap.getPhase();
                        if (p == PluginWrap.Phase.LOADING || p == PluginWrap.Phase.RELOADING) {
                            // Only the first loading plugin that has a jar path is named, even
                            // when several are loading at once.
                            if (activeJar.isEmpty() && wrap.getJarPath() != null) {
                                activeJar = wrap.getJarPath().getFileName().toString();
                            }
                        } else if (p == PluginWrap.Phase.ACTIVE
                                || p == PluginWrap.Phase.FAILED
                                || p == PluginWrap.Phase.DISABLED) {
                            // Phases not listed here are neither counted as finished nor shown as
                            // active.
                            loaded++;
                        }
                    }
                    // The label is cleared when no plugin is loading.
                    statusLabel.setText(activeJar.isEmpty() ? "" : activeJar);
                    // With 3 of 4 plugins finished the bar shows 0.75. With an empty registry it
                    // gets -1, which JavaFX draws as indeterminate.
                    progressBar.setProgress(total > 0 ? (double) loaded / total : -1);
                })
        );
        this.timeline.setCycleCount(Timeline.INDEFINITE);
        this.timeline.play();
        this.stage.show();
    }

    /**
     * Computes the same finished count and active jar name as the timeline tick, in one pass over
     * the registry.
     */
    private void updateStatus(PluginRegistry pluginManager) {
        int total = pluginManager.getPluginCount();
        int loaded = 0;
        String activeJar = "";

        for (PluginWrap wrap : pluginManager) {
            PluginWrap.Phase phase = wrap.getPhase();
            if (phase == PluginWrap.Phase.LOADING || phase == PluginWrap.Phase.RELOADING) {
                if (activeJar.isEmpty() && wrap.getJarPath() != null) {
                    activeJar = wrap.getJarPath().getFileName().toString();
                }
            } else if (phase == PluginWrap.Phase.ACTIVE
                    || phase == PluginWrap.Phase.FAILED
                    || phase == PluginWrap.Phase.DISABLED) {
                loaded++;
            }
        }

        statusLabel.setText(activeJar.isEmpty() ? "" : activeJar);
        progressBar.setProgress(total > 0 ? (double) loaded / total : -1);
    }

    /**
     * Stops the progress updates and closes the splash; may be called from any thread.
     */
    public final void close() {
        // Stage.close must run on the FX thread. From other threads the task is queued with
        // runLater and runs later, not before close returns.
        Runnable task = () -> {
            if (timeline != null) timeline.stop();
            this.stage.close();
        };
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

}

/*
 * Checks for a newer application release as a task. It reads one version line from the configured
 * update address, compares it with the running version and reports through JavaFX dialogs.
 * notifyUser controls the error and up-to-date messages, but a newer release is always offered
 * with a confirm dialog. An exception or blank line while fetching, reading or parsing ends with
 * FINISH_ERROR, and every other path ends with FINISH_OK.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.core.UpdateChecker;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.files.AppVersion;
import com.dradara.desktop.settings4.AppSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

public class UpdateCheckTask extends Task {

    private static final String TITLE_KEY = "Task.UpdateChecker.title";
    private static final String TITLE_LOOKUP_KEY = "Task.UpdateChecker.title";
    private static final String ERROR_KEY = "Task.UpdateChecker.error";
    private static final String ERROR_LOOKUP_KEY = "Task.UpdateChecker.error";
    private static final String NEW_VERSION_KEY = "Task.UpdateChecker.newVersion";
    private static final String NEW_VERSION_LOOKUP_KEY = "Task.UpdateChecker.newVersion";
    private static final String UP_TO_DATE_KEY = "Task.UpdateChecker.upToDate";
    private static final String UP_TO_DATE_LOOKUP_KEY = "Task.UpdateChecker.upToDate";

    private static final String DOWNLOAD_URL = "https://routemate.example/#download";
    /**
     * Used for both the connect timeout and the read timeout, 10 seconds each.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * When false, failures and an up-to-date result stay silent; a newer version is offered either
     * way.
     */
    private final boolean notifyUser;

    public UpdateCheckTask(UpdateChecker updateChecker, boolean notifyUser) {
        super(updateChecker);
        this.notifyUser = notifyUser;
    }

    @Override
    public String getTitle() {
        return MainWindow.getInstance().getLocalizedString(TITLE_LOOKUP_KEY);
    }

    @Override
    protected Status execute() {
        AppVersion remoteVersion;

        try {
            // The address is read from settings on each run, so a changed setting applies to the
            // next check.
            URL url = URI.create(AppSettings.updateUrlProperty().get()).toURL();
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first line is read; it is trimmed and then parsed as the remote
                // version.
                String line = reader.readLine();
                // A missing or blank line counts as an error, with a dialog only when notifyUser
                // is set.
                if (line == null || line.isBlank()) {
                    LOG.warn("Empty version response from server");
                    if (notifyUser) {
                        Platform.runLater(() -> DialogStyler.showError("Routemate",
                                MainWindow.getInstance().getLocalizedString(ERROR_LOOKUP_KEY)));
                    }
                    return Status.FINISH_ERROR;
                }
                remoteVersion = AppVersion.parse(line.trim());
            }
        } catch (Exception e) {
            // Every exception from building the URL through parsing the version lands here and is
            // logged at debug level only.
            LOG.debug("Update check failed (will retry next launch): {}", e.getMessage());
            if (notifyUser) {
                Platform.runLater(() -> DialogStyler.showError("Routemate",
                        MainWindow.getInstance().getLocalizedString(ERROR_LOOKUP_KEY)));
            }
            return Status.FINISH_ERROR;
        }

        AppVersion currentVersion = MainWindow.getVersion();
        LOG.info("Remote version: {}, local version: {}", remoteVersion, currentVersion);

        // With no local version, or with a remote version equal to AppVersion.UNKNOWN, nothing is
        // compared and the task ends quietly with FINISH_OK.
        if (currentVersion == null || remoteVersion == AppVersion.UNKNOWN) {
            return Status.FINISH_OK;
        }

        // A remote version that ORDER places after the local one triggers the offer; an equal or
        // earlier one goes to the up-to-date branch.
        if (AppVersion.ORDER.compare(remoteVersion, currentVersion) > 0) {
            LOG.info("New version available: {} (current: {})", remoteVersion, currentVersion);
            // Dialogs are posted with Platform.runLater so they run on the JavaFX Application
            // Thread; in the message, {0} takes the remote version and {1} the local one.
            Platform.runLater(() -> {
                boolean download = DialogStyler.confirm("Routemate",
                        MainWindow.getInstance().getLocalizedString(NEW_VERSION_LOOKUP_KEY)
                                .replace("{0}", remoteVersion.toString())
                                .replace("{1}", currentVersion.toString()));
                if (download) {
                    MainWindow.showUrl(DOWNLOAD_URL);
                }
            });
        } else {
            if (notifyUser) {
                Platform.runLater(() -> DialogStyler.showInfo("Routemate",
                        MainWindow.getInstance().getLocalizedString(UP_TO_DATE_LOOKUP_KEY)
                                .replace("{0}", currentVersion.toString())));
            }
        }

        return Status.FINISH_OK;
    }
}

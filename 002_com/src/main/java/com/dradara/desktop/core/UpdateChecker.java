/*
 * Queues an UpdateCheckTask on the host's main processor, either once per session at startup when
 * the user setting allows it, or on demand through checkNow. Either way, nothing is queued while a
 * task of that type is already waiting.
 */
package com.dradara.desktop.core;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.tasks.UpdateCheckTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateChecker {
    private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);
    private final MainWindow host;
    /**
     * Set only by the startup path, so manual checks never use up the session's startup check.
     */
    private boolean updateChecked = false;

    private UpdateChecker(MainWindow host) {
        this.host = host;
    }

    static UpdateChecker create(MainWindow host) {
        return new UpdateChecker(host);
    }

    final void checkOnStartup() {
        if (this.updateChecked) {
            LOG.debug("Update already checked this session, skipping");
            return;
        }

        // When the setting is off, the flag stays false, so a later call in the same session
        // checks the setting again.
        if (!AppSettings.checkForUpdatesAtStartupProperty().get()) {
            LOG.debug("Auto update check disabled by user preference");
            return;
        }

        this.updateChecked = true;
        this.runCheck(false);
    }

    final void checkNow() {
        this.runCheck(true);
    }

    /**
     * The manual flag is passed on to the task unchanged.
     */
    private void runCheck(boolean manual) {
        if (this.host.getProcessorMain().hasQueuedType(UpdateCheckTask.class)) {
            LOG.debug("Update check task already in queue, skipping");
            return;
        }

        this.host.getProcessorMain().addTask(new UpdateCheckTask(this, manual));
    }
}

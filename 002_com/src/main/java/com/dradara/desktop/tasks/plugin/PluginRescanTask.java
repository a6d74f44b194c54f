/*
 * Runs a plugin registry rescan as a queued task under a fixed localized title.
 */
package com.dradara.desktop.tasks.plugin;

import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.Task;

public class PluginRescanTask extends Task {

    public static final String TITLE = "Task.PluginsRescan.title";
    private static final String TITLE_KEY = TITLE;


    private final PluginRegistry scanner;


    public PluginRescanTask(Object owner, final PluginRegistry scanner) {
        super(owner);
        this.scanner = scanner;
    }

    @Override
    public String getTitle() {
        return MainWindow.getInstance().getLocalizedString(TITLE_KEY);
    }

    @Override
    protected Status execute() {
        this.scanner.rescan();
        // No outcome is read from the registry, so any rescan that returns without throwing counts
        // as success.
        return Status.FINISH_OK;
    }
}

/*
 * Reloads one plugin as a queued task and reports an error status when the wrapper ends in the
 * FAILED phase.
 */
package com.dradara.desktop.tasks.plugin;

import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.Task;

public class PluginReloadTask extends Task {

    public static final String TITLE = "Task.PluginReload.title";
    private static final String TITLE_KEY = TITLE;


    private final PluginWrap plugin;
    private final String pluginName;


    public PluginReloadTask(Object owner, final PluginWrap plugin) {
        super(owner);
        this.plugin = plugin;
        final String name = plugin.getPlagin() == null ? null : plugin.getPlagin().getUID();
        // Name fallback: the UID when the plugin object and its UID exist, else the jar file name,
        // else "?"; e.g. a null plugin object with jar path /p/x.jar gives "x.jar".
        this.pluginName = name != null ? name : plugin.getJarPath() == null ? "?" : plugin.getJarPath().getFileName().toString();
    }

    @Override
    public String getTitle() {
        // The "{0}" placeholder in the localized template is replaced by the name fixed in the
        // constructor.
        return MainWindow.getInstance().getLocalizedString(TITLE_KEY).replace("{0}", this.pluginName);
    }

    @Override
    protected Status execute() {
        this.plugin.reload();
        // Success is judged only by the phase read after reload returns.
        return this.plugin.getPhase() == PluginWrap.Phase.FAILED ? Status.FINISH_ERROR : Status.FINISH_OK;
    }
}

/*
 * Provides static UI commands on a selected plugin. Each command does nothing when the selection
 * is null. reload queues a PluginReloadTask on the main window's processor, but only for plugins
 * with a jar path. togglePlugin switches between DISABLED and activation and shows a toast.
 * openPluginFolder opens the jar's directory in the system file manager, logging the error and
 * showing a toast if that fails.
 */
package com.dradara.desktop.plugin;

import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.notification.ToastManager;
import com.dradara.desktop.tasks.plugin.PluginReloadTask;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PluginCommands {

    private static final Logger logger = LoggerFactory.getLogger(PluginCommands.class);

    /**
     * Static-only holder; no instances are created.
     */
    private PluginCommands() {
    }

    public static void reload(MainWindow mainWindow, PluginWrap selected) {
        if (selected == null) {
            return;
        }
        // Without a jar path there is nothing to reload from, so a warning toast is shown instead.
        if (selected.getJarPath() == null) {
            ToastManager.getInstance().warn("Reload", "У плагина нет jar — reload недоступен");
            return;
        }
        // The reload is queued as a task rather than run on the caller's thread.
        mainWindow.getProcessorMain()
                .addTask(new PluginReloadTask(mainWindow, selected));
    }

    public static void togglePlugin(PluginWrap selected) {
        if (selected == null) {
            return;
        }
        // Only the DISABLED phase counts as off, so toggling from any other phase disables the
        // plugin.
        if (selected.getPhase() == PluginWrap.Phase.DISABLED) {
            selected.activate();
            ToastManager.getInstance().info("Плагин включён",
                    selected.getPlagin() == null ? "" : selected.getPlagin().getUID());
        } else {
            selected.setPhase(PluginWrap.Phase.DISABLED);
            ToastManager.getInstance().info("Плагин отключён",
                    selected.getPlagin() == null ? "" : selected.getPlagin().getUID());
        }
    }


    public static void openPluginFolder(PluginWrap selected) {
        if (selected == null) {
            return;
        }
        Path jar = selected.getJarPath();
        if (jar == null) {
            return;
        }
        Path dir = jar.getParent();
        // A jar path with no parent directory leaves nothing to open, so the method returns
        // quietly.
        if (dir == null) {
            return;
        }
        try {
            Desktop.getDesktop().open(dir.toFile());
        } catch (IOException e) {
            // Passing e as the final argument makes the logger record the stack trace as well as
            // the message.
            logger.error("Cannot open folder {}: {}", dir, e.getMessage(), e);
            ToastManager.getInstance().error("Не удалось открыть папку", dir.toString());
        }
    }


}

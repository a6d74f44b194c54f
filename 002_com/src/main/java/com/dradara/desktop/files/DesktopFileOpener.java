package com.dradara.desktop.files;

import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.ui.support.DesktopUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands files to the operating system: shows them in the file manager or opens them in their
 * default application.
 */
public final class DesktopFileOpener {

    private static final Logger LOG = LoggerFactory.getLogger(DesktopFileOpener.class);

    private DesktopFileOpener() {
    }

    /**
     * See {@link DesktopUtils#openInFileManager}.
     */
    public static boolean revealInFileManager(Path path) {
        // A null path is passed on as null.
        return DesktopUtils.openInFileManager(path == null ? null : path.toFile());
    }

    /**
     * Opening runs later on the Swing thread; its failures are only logged.
     */
    public static void openFile(Path path) {
        // Checked before queuing, so an unsupported platform gets a dialog rather than a log
        // entry.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            DialogStyler.showError("Open", "Opening files is not supported on this platform");
            return;
        }
        // The caller returns before opening is tried and never learns whether it failed.
        SwingUtilities.invokeLater(() -> {
            try {
                Desktop.getDesktop().open(path.toFile());
            } catch (IOException | IllegalArgumentException e) {
                LOG.error("Unable to open {}", path, e);
            }
        });
    }
}

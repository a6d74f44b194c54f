package com.dradara.desktop.ui.support;

import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.i18n.Localizer;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Color;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopUtils
{
    protected static final Logger logger      = LoggerFactory.getLogger(DesktopUtils.class);

    /**
     * Open the supplied path in the operating system's file manager.
     *
     * @param dir if this is not a directory, but a file, the containing folder will be opened instead
     * @return true on success
     */
    public static boolean openInFileManager(File dir)
    {
        // A null or missing path shows an error and returns false before the desktop API is
        // touched.
        if ((dir == null) || !dir.exists())
        {
            DialogStyler.showError("Open", "File " + dir + " does not exist!");
            return false;
        }

        // Without desktop support the method returns false quietly, with no dialog.
        if (!Desktop.isDesktopSupported())
            return false;

        Desktop desktop = Desktop.getDesktop();

        try
        {
            // Files are revealed in their folder when the platform supports it; this call runs
            // later on the Swing thread, so its failures never reach the catch below.
            if (dir.isFile() && desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR))
            {
                SwingUtilities.invokeLater(() -> desktop.browseFileDirectory(dir));
                return true;
            }

            if (!desktop.isSupported(Desktop.Action.OPEN))
            {
                // The clipboard fallback still returns true, whether or not the user accepted it.
                if (DialogStyler.confirm("Browse directory", "Directory browsing not supported on this platform!\nCopy directory path to clipboard instead?"))
                {
                    ClipboardContent content = new ClipboardContent();
                    content.putString(dir.getAbsolutePath());
                    Clipboard clip = Clipboard.getSystemClipboard();
                    clip.setContent(content);
                }
                return true;
            }

            // For a file, the parent folder is opened instead of the file itself.
            File finalDir = (dir.isDirectory()) ? dir : dir.getParentFile();
            // Opening runs later on the Swing thread, so true means the request was queued, and
            // IOExceptions are only logged.
            SwingUtilities.invokeLater(() ->
            {
                try
                {
                    desktop.open(finalDir);
                }
                catch (IOException e)
                {
                    logger.error(e.getLocalizedMessage(), e);
                    logger.error("Unable to open {}", finalDir.getAbsolutePath());
                }
            });
            return true;
        }
        catch (Exception e)
        {
            // When an exception is caught, browsing the file's folder is tried as a fallback
            // before the error is shown.
            if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR))
            {
                SwingUtilities.invokeLater(() -> desktop.browseFileDirectory(dir));
            }
            else
            {
                DialogStyler.showException("Browse directory", e);
                logger.error(e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Returns a shortened path of the supplied URI: the last two components of its path joined
     * by /, the only component if there is just one, an empty string if there is none, or
     * "No URI" if the URI was null.
     */
    private static String shortUriPath(URI uri)
    {
        if (uri == null) return "No URI";
        // For a path like "/a/b/c.txt", split gives ["", "a", "b", "c.txt"], which yields
        // "b/c.txt"; a path of "/" splits to an empty array.
        String[] parts = uri.getPath().split("/");
        if (parts.length == 0) return "";
        String rv = parts[parts.length - 1];
        if (parts.length == 1) return rv;
        return parts[parts.length - 2] + "/" + rv;
    }

    /**
     * Creates a menu whose items, rebuilt whenever its parent menu is validated, show the supplied
     * URIs. Selecting any of the menu items passes its URI to the supplied onAction.
     */
    private static Menu buildUriMenu(String labelKey, ObservableList<URI> uris, Consumer<URI> onAction)
    {
        Menu rv = MenuBuilder.createMenu(labelKey);

        // The items are rebuilt from the list on every validation, so later changes to the URI
        // list show up the next time the menu opens.
        EventHandler<Event> validation = e ->
        {
            rv.getItems().clear();
            for (URI uri : uris)
            {
                if (uri == null) continue;

                String path = ".../" + shortUriPath(uri);
                MenuItem item = new MenuItem(path);
                // Each item captures its own URI, so an item keeps its original target even if the
                // list changes later.
                item.setOnAction(actionEvent -> onAction.accept(uri));
                rv.getItems().add(item);
            }
        };

        // The handler moves with the menu when it is reparented, and is removed from the old
        // parent only if it is still the one installed there.
        rv.parentMenuProperty().addListener((obs, ov, menu) ->
        {
            if (ov != null && ov.getOnMenuValidation() == validation)
            {
                ov.setOnMenuValidation(null);
            }

            if (menu != null)
            {
                menu.setOnMenuValidation(validation);
            }
        });

        return rv;
    }

    public static void showNoProjectError(String i18nKey)
    {
        DialogStyler.showError(i18nKey, Localizer.get("Dialogs.noProject"));
    }

    /**
     * Clears the canvas and draws an image to it, scaling it to fit the canvas size.
     * The aspect ratio is preserved and the image is centered.
     *
     * @param image Image to be drawn
     * @see #drawImageToCanvas(Canvas, Image)
     */
    private static void fitImageToCanvas(Canvas canvas, Image image)
    {
        GraphicsContext gc = canvas.getGraphicsContext2D();

        double canvasWidth = canvas.getWidth();
        double canvasHeight = canvas.getHeight();

        gc.setFill(Color.TRANSPARENT);
        gc.clearRect(0, 0, canvasWidth, canvasHeight);

        if (image == null)
            return;

        // Calculate scaled dimensions to fit the canvas while preserving aspect ratio
        double canvasToImageWidthRatio = canvasWidth / image.getWidth();
        double canvasToImageHeightRatio = canvasHeight / image.getHeight();
        double canvasToImageRatio = Math.min(canvasToImageWidthRatio, canvasToImageHeightRatio);

        double imageWidth = image.getWidth() * canvasToImageRatio;
        double imageHeight = image.getHeight() * canvasToImageRatio;

        // Center the image on the canvas
        double x = (canvasWidth - imageWidth) / 2;
        double y = (canvasHeight - imageHeight) / 2;

        gc.drawImage(image, x, y, imageWidth, imageHeight);
    }

    /**
     * Clears the canvas and draws an image to it, scaling it to fit the canvas size.
     * The aspect ratio is preserved and the image is centered.
     *
     * @param image Image to be drawn
     */
    public static void drawImageToCanvas(Canvas canvas, Image image)
    {
        GraphicsContext gc = canvas.getGraphicsContext2D();

        double canvasWidth = canvas.getWidth();
        double canvasHeight = canvas.getHeight();

        gc.setFill(Color.TRANSPARENT);
        gc.clearRect(0, 0, canvasWidth, canvasHeight);

        if (image == null)
            return;

        // Calculate scaled dimensions to fit the canvas while preserving aspect ratio
        double canvasToImageWidthRatio = canvasWidth / image.getWidth();
        double canvasToImageHeightRatio = canvasHeight / image.getHeight();
        double canvasToImageRatio = Math.min(canvasToImageWidthRatio, canvasToImageHeightRatio);

        double imageWidth = image.getWidth() * canvasToImageRatio;
        double imageHeight = image.getHeight() * canvasToImageRatio;

        // Center the image on the canvas
        double x = (canvasWidth - imageWidth) / 2;
        double y = (canvasHeight - imageHeight) / 2;

        gc.drawImage(image, x, y, imageWidth, imageHeight);
    }

}

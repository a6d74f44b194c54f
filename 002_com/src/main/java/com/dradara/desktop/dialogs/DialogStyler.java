package com.dradara.desktop.dialogs;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.files2.ThreadUtils;

import java.awt.GraphicsEnvironment;
import java.util.Collection;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal dialogs owned by the main window and styled with its stylesheets. The show methods may
 * be called from any thread; they run on the FX thread and wait for the answer.
 */
public final class DialogStyler {

    private static final Logger LOG = LoggerFactory.getLogger(DialogStyler.class);

    private DialogStyler() {
    }

    /**
     * Sets the main window (or the fallback window) as owner of a dialog not yet shown and gives it
     * that window's stylesheets.
     */
    public static <D extends Dialog<?>> D style(D dialog) {
        // Before the main window exists, the focused or first showing window owns the dialog; with
        // neither, it stays unowned and unstyled.
        Window owner = getPrimaryWindow() != null ? getPrimaryWindow() : getFallbackWindow();
        if (owner != null) {
            // initOwner is allowed only once and only before showing, so an owner set earlier is
            // kept.
            if (dialog.getOwner() == null && !dialog.isShowing()) {
                dialog.initOwner(owner);
            }
            if (owner.getScene() != null) {
                // This copies the list as it is now; stylesheets added to the owner later do not
                // reach the dialog.
                dialog.getDialogPane().getStylesheets().setAll(owner.getScene().getStylesheets());
            }
        }
        return dialog;
    }

    public static void showError(String title, String message) {
        show(Alert.AlertType.ERROR, title, message);
    }

    public static void showInfo(String title, String message) {
        show(Alert.AlertType.INFORMATION, title, message);
    }

    public static void showException(String title, Throwable e) {
        // Logged with the stack trace before the dialog blocks.
        LOG.error(title, e);
        // An exception without a message shows its toString, e.g.
        // "java.lang.NullPointerException".
        show(Alert.AlertType.ERROR, title, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
    }

    /**
     * True only when OK is pressed.
     */
    public static boolean confirm(String title, String message) {
        // Cancel and closing the dialog both give false.
        return show(Alert.AlertType.CONFIRMATION, title, message).filter(ButtonType.OK::equals).isPresent();
    }

    /**
     * Null when cancelled.
     */
    public static String showTextInput(String title, String message, String initialText) {
        // Blocks the calling thread until the dialog is closed.
        return ThreadUtils.runAndWait(() -> {
            TextInputDialog dialog = style(new TextInputDialog(initialText));
            dialog.setTitle(title);
            dialog.setHeaderText(message);
            // OK with an empty field gives "", not null.
            return dialog.showAndWait().orElse(null);
        });
    }

    /**
     * Null when cancelled.
     */
    public static <T> T showChoice(String title, String message, Collection<T> items, T defaultItem) {
        return ThreadUtils.runAndWait(() -> {
            // The default item is preselected, and OK returns the item then selected.
            ChoiceDialog<T> dialog = style(new ChoiceDialog<>(defaultItem, items));
            dialog.setTitle(title);
            dialog.setHeaderText(message);
            return dialog.showAndWait().orElse(null);
        });
    }

    public static boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    /**
     * The main window's stage, null before it exists.
     */
    public static Window getPrimaryWindow() {
        MainWindow main = MainWindow.getInstance();
        return main == null ? null : main.getStage();
    }

    /**
     * The focused window, else the first one showing, else null.
     */
    public static Window getFallbackWindow() {
        Window first = null;
        // A focused window wins even when it comes after a showing one.
        for (Window w : Window.getWindows()) {
            if (w.isFocused()) {
                return w;
            }
            if (first == null && w.isShowing()) {
                first = w;
            }
        }
        return first;
    }

    public static Builder create() {
        return new Builder();
    }

    private static Optional<ButtonType> show(Alert.AlertType type, String title, String message) {
        return ThreadUtils.runAndWait(() -> {
            // The alert type brings its own buttons, e.g. OK and Cancel for a confirmation.
            Alert alert = style(new Alert(type, message));
            alert.setTitle(title);
            // No header, so the message is the only text.
            alert.setHeaderText(null);
            return alert.showAndWait();
        });
    }

    /**
     * An alert with chosen buttons; {@link #showAndWait()} gives the button pressed.
     */
    public static final class Builder {
        private String title;
        private String header;
        private String content;
        /**
         * Without withButtons the alert has OK alone.
         */
        private ButtonType[] buttons = {ButtonType.OK};
        private Node contentNode;

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withHeader(String header) {
            this.header = header;
            return this;
        }

        public Builder withContent(String content) {
            this.content = content;
            return this;
        }

        /** A form or other node as the dialog's content, instead of a text. */
        public Builder withContent(Node content) {
            this.contentNode = content;
            return this;
        }

        public Builder withButtons(ButtonType... buttons) {
            this.buttons = buttons;
            return this;
        }

        public Optional<ButtonType> showAndWait() {
            return ThreadUtils.runAndWait(() -> {
                // Type NONE adds no buttons of its own, so only the given ones are shown.
                Alert alert = style(new Alert(Alert.AlertType.NONE, content, buttons));
                alert.setTitle(title);
                alert.setHeaderText(header);
                if (contentNode != null) {
                    // This replaces the text content, so text from withContent(String) is not
                    // shown when a node is set.
                    alert.getDialogPane().setContent(contentNode);
                }
                return alert.showAndWait();
            });
        }
    }
}

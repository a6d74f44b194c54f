/*
 * Shows short ControlsFX toast notifications, choosing the Notifications method that matches an
 * Alert type. show drops the call with a warning in headless mode. When called off the FX
 * application thread, it posts itself to that thread and returns. buildNotification attaches each
 * toast to the primary window, or to a fallback window. When that window has a scene and the
 * stylesheet resource is found, it adds the custom notification stylesheet to the scene once.
 */
package com.dradara.desktop.dialogs;

import java.net.URL;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Window;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Notifier {

    protected static final Logger LOG = LoggerFactory.getLogger(Notifier.class);

    /**
     * Shows a ControlsFX notification, switching to the FX application thread if needed.
     */
    static void show(final String title, final String message, final Alert.AlertType type) {
        if (DialogStyler.isHeadless()) {
            LOG.warn("Cannot show notifications in headless mode!");
            return;
        }
        if (!Platform.isFxApplicationThread()) {
            // Re-runs with the same arguments on the FX thread, where notification nodes have to
            // be built; the caller does not wait for the notification.
            Platform.runLater(() -> show(title, message, type));
            return;
        }
        // Each alert type selects its matching notification style; NONE and any other value show a
        // plain notification.
        switch (type) {
            case INFORMATION:
                buildNotification()
                        .title(title)
                        .text(message)
                        .showInformation();
                break;
            case WARNING:
                buildNotification()
                        .title(title)
                        .text(message)
                        .showWarning();
                break;
            case ERROR:
                buildNotification()
                        .title(title)
                        .text(message)
                        .showError();
                break;
            case CONFIRMATION:
                buildNotification()
                        .title(title)
                        .text(message)
                        .showConfirm();
                break;
            case NONE:
            default:
                buildNotification()
                        .title(title)
                        .text(message)
                        .show();
        }
    }

    private static Notifications buildNotification() {
        Window anchor = DialogStyler.getPrimaryWindow();
        if (anchor == null) {
            anchor = DialogStyler.getFallbackWindow();
        }

        Notifications n = Notifications.create();

        // When no window is available at all, the notification is returned with no owner and no
        // custom style.
        if (anchor == null) {
            return n;
        }

        Scene scene = anchor.getScene();
        URL css = DialogStyler.class.getClassLoader().getResource("fx/dialogs/notificationscustom.css");
        if (scene != null && css != null) {
            String cssExternalForm = css.toExternalForm();
            // The contains check stops repeated notifications from adding the same stylesheet to
            // the scene again and again.
            if (!scene.getStylesheets().contains(cssExternalForm)) {
                scene.getStylesheets().add(cssExternalForm);
            }
            // The custom style class is set only when the stylesheet could be added to the owner's
            // scene.
            n.styleClass("custom");
        }
        return n.owner(anchor);
    }

}

/*
 * Checks two overlay helpers on one small stage: ToastManager, which stacks warning toasts, and
 * TooltipManager, which shows hint cards beside an anchor node. Eight toasts are posted and only
 * six are expected to stay. Showing the same hint twice opens and then closes its card.
 */
package com.dradara.desktop.pages;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.notification.ToastManager;
import com.dradara.desktop.notify.NotificationCard;
import com.dradara.desktop.notify.TooltipManager;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Toasts stack at most six deep; a hint card opens beside its anchor and a second show on it closes it. */
class NotificationsTest {

    @Test
    void toastsAreCappedAndHintCardsToggle() throws Exception {
        PluginPagesTest.fx(() -> {
            Label anchor = new Label("?");
            StackPane root = new StackPane(new VBox(anchor));
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 400, 300));
            stage.show();
            // attach and install each add a layer to the root StackPane. In this order the toast
            // box becomes child 1 and the overlay becomes child 2, which are the indexes read
            // below.
            ToastManager.getInstance().attach(root);
            TooltipManager.getInstance().install(root);
            // Eight warnings are posted so that two more than the limit of six are dropped.
            for (int i = 0; i < 8; i++) {
                ToastManager.getInstance().warn("Title " + i, "Message");
            }
            VBox toasts = (VBox) root.getChildren().get(1);
            assertEquals(6, toasts.getChildren().size());

            Pane overlay = (Pane) root.getChildren().get(2);
            TooltipManager.getInstance().show(anchor, "Hint", "Text");
            assertInstanceOf(NotificationCard.class, overlay.getChildren().get(0));
            // A second show on the same anchor closes the open card instead of adding another one,
            // leaving the overlay empty.
            TooltipManager.getInstance().show(anchor, "Hint", "Text");
            assertTrue(overlay.getChildren().isEmpty());
            stage.close();
        });
    }
}

package com.dradara.desktop.notify;

import com.dradara.desktop.projectbrowser.ProjectTreeCell;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Singleton that hosts small NotificationCard popups in an app-level overlay
 * container.
 */
public class TooltipManager {

    private static final TooltipManager INSTANCE = new TooltipManager();

    private Pane container;
    private NotificationCard card;
    private javafx.scene.Node anchorNode;
    private javafx.event.EventHandler<javafx.scene.input.MouseEvent> mousePressFilter;
    private javafx.beans.value.ChangeListener<Bounds> boundsListener;
    private javafx.beans.value.ChangeListener<javafx.scene.Scene> sceneListener;
    private javafx.beans.value.ChangeListener<javafx.stage.Window> windowListener;
    private javafx.beans.value.ChangeListener<Boolean> showingListener;
    private javafx.scene.Scene filteredScene;
    private javafx.stage.Window window;
    /**
     * NaN in either coordinate means no click point was given, and the card is placed beside the
     * anchor instead.
     */
    private double anchorX = Double.NaN;
    private double anchorY = Double.NaN;

    private TooltipManager() {
    }

    public static TooltipManager getInstance() {
        return INSTANCE;
    }

    /**
     * Install the overlay container on the root StackPane.
     * Call once after the root is created.
     */
    public final void install(StackPane root) {
        // With pickOnBounds off, the empty area of this pane takes no hits; only the card itself
        // receives mouse events and everything else reaches the app below.
        container = new Pane();
        // Let clicks outside the card fall through to the app; clicks ON the card
        // are handled by the card's own drag handlers (and close button).
        container.setMouseTransparent(false);
        container.setPickOnBounds(false);
        javafx.scene.layout.StackPane.setAlignment(container, javafx.geometry.Pos.TOP_LEFT);
        root.getChildren().add(container);
    }

    /**
     * Show (or toggle) a card anchored to {@code anchor}.
     */
    public final void show(Node anchor, String title, String message) {
        // Runs directly on the FX thread, otherwise it is queued there, since the scene graph may
        // only be changed on that thread.
        Runnable r = () -> showNow(anchor, title, message, Double.NaN, Double.NaN);

        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /**
     * Show (or toggle) a card for a tree cell, placed near the given
     * scene position.
     */
    public final void showAt(ProjectTreeCell anchor, double screenX, double screenY,
                             String title, String message) {
        Runnable r = () -> showNow(anchor, title, message, screenX, screenY);
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    private void showNow(Node anchor, String title, String message,
                        double screenX, double screenY) {
        // Does nothing until install has been called or when no anchor is given.
        if (container == null) return;
        if (anchor == null) return;

        // toggle off if same anchor is already showing
        if (card != null && anchorNode == anchor) {
            hide();
            return;
        }

        // Only one card exists at a time; showing for a new anchor replaces the old card.
        hide(); // dismiss previous

        anchorNode = anchor;
        anchorX = screenX;
        anchorY = screenY;

        card = new NotificationCard(title, message, this::hide);
        container.getChildren().add(card);

        // first compute prefWidth/prefHeight, then position
        card.applyCss();
        card.layout();
        reposition();

        // reposition on anchor resize; re-check visibility every time so the
        // card goes away when the anchor is hidden.
        boundsListener = (obs, oldB, newB) -> {
            if (newB == null || isAnchorHidden()) {
                hide();
                return;
            }
            // After the user drags the card, it stays where it was dropped instead of snapping
            // back next to the anchor.
            if (card != null && !card.isDragged()) reposition();
        };
        anchor.boundsInLocalProperty().addListener(boundsListener);

        // Transform changes do not fire boundsInLocal, so watch
        // localToSceneTransform too and dismiss the card if the anchor is hidden.
        anchor.localToSceneTransformProperty().addListener((obs, o, n) -> {
            if (card == null) return;
            if (isAnchorHidden()) hide();
            else if (!card.isDragged()) reposition();
        });

        // hide or re-watch the window if the anchor's scene changes
        sceneListener = (obs, oldS, newS) -> {
            if (newS == null) {
                hide();
                return;
            }
            // re-attach window-level listeners to the new window
            watchScene(newS);
        };
        anchor.sceneProperty().addListener(sceneListener);

        // set up scene-level listeners for hiding
        if (anchor.getScene() != null) {
            watchScene(anchor.getScene());
        }

        // hide on click outside the card: install a filter on the anchor's scene so we can
        // observe the click BEFORE the target handles it. Clicks inside the card
        // (or on the anchor button itself) are allowed to pass through normally.
        javafx.scene.Scene sc = anchor.getScene();
        if (sc != null) {
            filteredScene = sc;
            // An event filter on the scene sees the press before any target handler. A press on
            // the anchor is let through so the anchor's own handler can toggle the card instead of
            // it closing and reopening.
            mousePressFilter = e -> {
                if (card == null) return;
                javafx.scene.Node target = e.getTarget() instanceof javafx.scene.Node
                        ? (javafx.scene.Node) e.getTarget() : null;
                // If the click is inside the card (close button, drag handle) or on the
                // anchor button that opened it, let it through and keep the card open.
                if (target != null && (isDescendantOf(target, card) || isDescendantOf(target, anchorNode))) {
                    return;
                }
                // Otherwise dismiss the card. Don't consume -- let the click land on
                // whatever is underneath so the user doesn't lose their first click.
                hide();
            };
            sc.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, mousePressFilter);
        }
    }

    private void watchScene(javafx.scene.Scene scene) {
        javafx.stage.Window w = scene.getWindow();
        if (w == null) {
            // window not yet assigned; listen for it
            scene.windowProperty().addListener((obs, oldW, newW) -> {
                if (newW != null) watchWindow(newW);
            });
            return;
        }
        watchWindow(w);
    }

    private void watchWindow(javafx.stage.Window w) {
        // store so hide() can clean up
        this.window = w;
        // hide when the window stops showing
        showingListener = (obs, wasShowing, nowShowing) -> {
            // Closing or hiding the window removes the card.
            if (Boolean.FALSE.equals(nowShowing)) hide();
        };
        w.showingProperty().addListener(showingListener);
        // hide when the window is minimized
        if (w instanceof javafx.stage.Stage) {
            ((javafx.stage.Stage) w).iconifiedProperty().addListener((obs, oldV, newV) -> {
                if (Boolean.TRUE.equals(newV)) hide();
            });
        }
    }

    /**
     * @return true when the anchor is gone from the scene, invisible,
     * or has an empty size in scene coordinates.
     */
    private boolean isAnchorHidden() {
        if (anchorNode == null) return true;
        if (anchorNode.getScene() == null) return true;
        if (!anchorNode.isVisible()) return true;
        javafx.geometry.Bounds b = anchorNode.localToScene(anchorNode.getBoundsInLocal());
        // Scene bounds with zero width or height count as hidden, even if the node is still
        // visible.
        if (b.getWidth() <= 0 || b.getHeight() <= 0) return true;
        return false;
    }

    private static boolean isDescendantOf(javafx.scene.Node node, javafx.scene.Node ancestor) {
        javafx.scene.Node cur = node;
        while (cur != null) {
            if (cur == ancestor) return true;
            cur = cur.getParent();
        }
        return false;
    }

    private void reposition() {
        if (card == null || anchorNode == null || container == null) return;

        Bounds containerScreen = container.localToScene(container.getBoundsInLocal());
        double cardW = card.prefWidth(-1);
        double cardH = card.prefHeight(cardW);

        // Without a scene, MAX_VALUE means the card is never flipped at the right or bottom edge.
        double sceneW = anchorNode.getScene() == null ? Double.MAX_VALUE : anchorNode.getScene().getWidth();
        double sceneH = anchorNode.getScene() == null ? Double.MAX_VALUE : anchorNode.getScene().getHeight();

        double x;
        double y;

        // Example: click at (700, 300), card 360 wide, scene 800 wide: x = 708, and 708 + 360 >
        // 800, so x flips to 700 - 360 - 8 = 332.
        boolean hasStored = !Double.isNaN(anchorX) && !Double.isNaN(anchorY);
        if (hasStored) {
            // place card near the clicked point (scene coordinates)
            x = anchorX + 8;
            y = anchorY + 8;
            // flip left if it would go off the right edge
            if (x + cardW > sceneW) x = anchorX - cardW - 8;
            // flip up if it would go off the bottom
            if (y + cardH > sceneH) y = anchorY - cardH - 8;
        } else {
            // Without a click point, the card goes 6 px right of the anchor, top-aligned with it,
            // and flips to the anchor's left side at the right edge.
            Bounds anchorScene = anchorNode.localToScene(anchorNode.getBoundsInLocal());
            x = anchorScene.getMaxX() + 6;
            y = anchorScene.getMinY();
            // flip to the left if it would go off the right edge
            if (x + cardW > sceneW) x = anchorScene.getMinX() - cardW - 6;
            // pull up if it would go off the bottom
            if (y + cardH > sceneH) y = sceneH - cardH - 6;
        }

        // convert scene coordinates to container-local coordinates
        double localX = x - containerScreen.getMinX();
        double localY = y - containerScreen.getMinY();

        // keep the card from going past the container's top-left corner
        if (localX < 0) localX = 0;
        if (localY < 0) localY = 0;

        card.setLayoutX(localX);
        card.setLayoutY(localY);
    }

    /**
     * Remove the current card and clean up listeners.
     */
    public void hide() {
        // Can be called repeatedly and with nothing showing; every guard checks for null, and all
        // state is reset afterwards.
        if (card != null && container != null) {
            container.getChildren().remove(card);
        }
        if (filteredScene != null && mousePressFilter != null) {
            filteredScene.removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, mousePressFilter);
        }
        if (anchorNode != null && boundsListener != null) {
            anchorNode.boundsInLocalProperty().removeListener(boundsListener);
        }
        if (anchorNode != null && sceneListener != null) {
            anchorNode.sceneProperty().removeListener(sceneListener);
        }
        if (window != null && showingListener != null) {
            window.showingProperty().removeListener(showingListener);
        }
        card = null;
        anchorNode = null;
        mousePressFilter = null;
        boundsListener = null;
        sceneListener = null;
        windowListener = null;
        showingListener = null;
        filteredScene = null;
        window = null;
        // Resetting to NaN keeps a later show() without a click point from reusing the old
        // position.
        anchorX = Double.NaN;
        anchorY = Double.NaN;
    }
}

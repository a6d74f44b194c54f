package com.dradara.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Runs the desktop program's main window in this JVM's JavaFX toolkit, with settings kept apart when it starts first. */
public final class DesktopFx {

    /**
     * Read and written only inside the synchronized toolkit method.
     */
    static boolean started;

    /** Starts the JavaFX toolkit once per JVM, with preferences in a folder of their own and no start-up dialogs. */
    public static synchronized void toolkit() throws Exception {
        if (started) return;
        started = true;
        // Set before anything reads preferences, so settings written by tests stay out of the
        // user's own.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("dradara-prefs").toString());
        CountDownLatch up = new CountDownLatch(1);
        try {
            // Throws IllegalStateException when the toolkit already runs in this JVM; that case is
            // caught below.
            Platform.startup(up::countDown);
            up.await();
        } catch (IllegalStateException alreadyStarted) {
            // another test class started the toolkit
        }
        // Without this, closing the last window would end the toolkit and later tests could not
        // show windows again.
        Platform.setImplicitExit(false);
        // Off so no welcome or update dialog appears while a test waits for the main window.
        AppSettings.showStartupMessageProperty().set(false);
        AppSettings.checkForUpdatesAtStartupProperty().set(false);
    }

    /** Starts a main window as DradaraApp does and waits until it shows. */
    static MainWindow start() throws Exception {
        toolkit();
        MainWindow window = fx(() -> {
            MainWindow w = new MainWindow(new Stage(), null);
            w.start();
            return w;
        });
        // start returns before the window is ready; a panel manager and a showing stage mark the
        // end.
        waitFor(() -> window.getTabPaneManager() != null && window.getStage().isShowing());
        return window;
    }

    /**
     * Runs the call on the FX thread and blocks for its result, so an exception there surfaces
     * here; calling it from the FX thread would wait forever.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get();
    }

    /** Fires the action later on the FX thread, so a modal dialog it opens does not block the test. */
    static void fire(MainWindow window, String key) {
        Platform.runLater(() -> window.getActions().fire(key, new ActionEvent()));
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls the condition on the FX thread every 50 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30_000;
        while (!fx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** The dialog showing, once one shows. */
    static DialogPane dialog() throws Exception {
        // An array so the lambda can hand the pane back.
        DialogPane[] found = new DialogPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane) {
                    found[0] = pane;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void press(DialogPane pane, ButtonType type) {
        // Posted to the FX thread; the caller does not wait for the press to take effect.
        Platform.runLater(() -> ((Button) pane.lookupButton(type)).fire());
    }

    static MenuBar menuBar(MainWindow window) {
        // Relies on the layout: a StackPane root whose first child is a BorderPane with the menu
        // bar on top.
        return (MenuBar) ((BorderPane) ((StackPane) window.getStage().getScene().getRoot()).getChildren().get(0)).getTop();
    }

    /** The menu or menu item with the id (its localization key), searched through the whole menu bar. */
    static MenuItem menuItem(MainWindow window, String id) {
        // Searched breadth first; returns null when no item has the id.
        Deque<MenuItem> todo = new ArrayDeque<>(menuBar(window).getMenus());
        while (!todo.isEmpty()) {
            MenuItem item = todo.pop();
            if (id.equals(item.getId())) return item;
            if (item instanceof Menu menu) todo.addAll(menu.getItems());
        }
        return null;
    }

    static void click(MenuItem item) {
        // Not waited for, so a dialog the item opens can still be found with dialog().
        Platform.runLater(item::fire);
    }
}

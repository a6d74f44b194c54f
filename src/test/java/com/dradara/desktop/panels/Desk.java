package com.dradara.desktop.panels;

import com.dradara.desktop.DesktopFx;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.core.MainWindow;
import com.dradara.project.Project;
import com.dradara.sensor.VideoSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

/** The main window, started once per JVM, and a project with one video to show in it. */
final class Desk {

    /**
     * Synchronized so that concurrent callers start only one window; later calls reuse it for the
     * rest of the JVM.
     */
    static synchronized MainWindow window() throws Exception {
        if (MainWindow.getInstance() == null) {
            // The FX toolkit must be running before fx can queue work on it.
            DesktopFx.toolkit();
            fx(() -> { new MainWindow(new Stage(), null).start(); return null; });
        }
        // The tab pane manager appears after the instance does, so this waits for it.
        if (MainWindow.getInstance().getTabPaneManager() == null) {
            until(() -> MainWindow.getInstance().getTabPaneManager() != null);
        }
        return MainWindow.getInstance();
    }

    /** Opens a new project holding the video "clip" in the window; its folder outlives the test, as the window may still read it. */
    static Project open() throws Exception {
        MainWindow w = window();
        Path dir = Files.createTempDirectory("panels");
        Project project = new Project(dir.resolve("trip.vtproj").toString());
        project.validate();
        // an empty layer template for videos, so that the source editor opens without asking
        Files.writeString(dir.resolve("video.vttp"), "{}");
        var row = new com.dradara.project.model.VideoSource();
        row.getTypeAttr().set("video");
        row.getFolderAttr().set("");
        row.getFileNameAttr().set("clip");
        row.getExtAttr().set("mp4");
        row.getTimeRawAttr().set(1_000L);
        row.getDurationAttr().set(10_000L);
        project.getSourceDb().insert(row);
        var stored = project.getSourceDb().findByFolder(project.getRoot()).get(0);
        project.getRoot().getChilds().add(new VideoSource(project, project.getRoot(), (com.dradara.project.model.VideoSource) stored));
        fx(() -> { w.setProject(project); return null; });
        return project;
    }

    /**
     * The first child of the root; open adds exactly one.
     */
    static VideoSource video(Project project) {
        return (VideoSource) project.getRoot().getChilds().get(0);
    }

    /** Shows the side panel (as the View menu does) and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends SubPage> T panel(String id) throws Exception {
        var m = window().getTabPaneManager();
        return fx(() -> {
            m.activatePage(id);
            var page = m.getLeftWrap().findPage(id);
            // The page sits in the left or the right dock; null when it is in neither.
            return (T) (page != null ? page : m.getRightWrap().findPage(id));
        });
    }

    /**
     * Runs call on the FX thread and waits up to 20 s; its exception comes back wrapped in an
     * ExecutionException. Called from the FX thread, this would block that thread until the
     * timeout.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    /**
     * Polls on the FX thread every 50 ms, up to 200 times, then checks once more before failing.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !fx(done::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        if (!fx(done::getAsBoolean)) {
            throw new AssertionError("timed out");
        }
    }
}

/*
 * Scans the project's folders as a queued task and tracks progress through a listener that the
 * ProjectScanner calls while run() works. The listener writes two counters, and the progress
 * getters return them. When the scan finishes without being cancelled, a JavaFX callback restores
 * the project's open tabs.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.project.Project;
import com.dradara.geoimport.ScanStatus;
import com.dradara.gpx.ProgressListener;
import com.dradara.gpx.ProjectScanner;
import com.dradara.sensor.FolderSource;

import java.io.File;

import javafx.application.Platform;

public final class ScannerTask extends ProjectTask {

    protected static final String PROJECT_KEY4 = "Task.Project.Scanner";
    public static final String TITLE_KEY = PROJECT_KEY4 + ".title";
    private final String title;

    private final ProjectScanner scanner;

    /**
     * Written only by the listener below; the getters return the last values it set.
     */
    private int progressTotal;
    private int progressCurrent;

    public ScannerTask(MainWindow mainWindow, Project project) {
        super(mainWindow, project);

        MainWindow mainWindow1 = MainWindow.getInstance();

        title = mainWindow1.getLocalizedString(TITLE_KEY);

        scanner = new ProjectScanner(project,
                new ProgressListener() {
                    @Override
                    public void setTotal(int total) {
                        // A new total restarts the count, e.g. setTotal(40) after 25 of 30 reports
                        // 0 of 40.
                        progressTotal = total;
                        progressCurrent = 0;
                    }

                    @Override
                    public void setCurrent(int current) {
                        progressCurrent = current;
                    }

                    @Override
                    public void complete() {}
                },
                DradaraApp::isAbortRequested
        );
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getProgressCurrent() {
        return progressCurrent;
    }

    @Override
    public int getProgressTotal() {
        return progressTotal;
    }

    private Status finishStateFor(FolderSource folder) {
        // Scans a single folder rather than the whole project and maps the result the same way as
        // execute.
        ScanStatus status = scanner.scanFolder(folder);
        if (status == ScanStatus.CANCELLED) {
            return Status.FINISH_ABORT;
        }

        return Status.FINISH_OK;
    }

    @Override
    protected Status execute() {
        // A cancelled scan returns before the tab restore is scheduled, so tabs are restored only
        // after a scan that was not cancelled.
        if (scanner.run() == ScanStatus.CANCELLED) {
            return Status.FINISH_ABORT;
        }
        // The project's open tabs find their sources once the scan has built the source tree.
        Platform.runLater(() -> getDradara().getTabPaneManager().getTabPaneSeed().restoreOpenTabs());
        return Status.FINISH_OK;
    }

    /**
     * Extension of a file, as the scanner reads it.
     */
    public static String fileDigest(File file) {
        return ProjectScanner.getExtension(file);
    }
}

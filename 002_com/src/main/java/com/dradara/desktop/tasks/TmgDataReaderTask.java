/*
 * Reads the project's TMG data files as a queued task. The constructor looks up localized titles
 * and builds a TmgFileReader, and execute runs it and maps its result to a task status. While the
 * import runs, the title and progress getters read the reader's current source and line reader.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.project.Project;
import com.dradara.gpx.ProgressListener;
import com.dradara.gpx.TmgFileReader;

public final class TmgDataReaderTask extends ProjectTask {

    protected static final String PROJECT_KEY6 = "Task.Project.TMGDataReader";
    public static final String TITLE_KEY = PROJECT_KEY6 + ".title";
    private final String title;

    public static final String TITLE_SOURCE_KEY = PROJECT_KEY6 + ".titleSource";
    private final String titleSource;

    private final TmgFileReader reader;

    public TmgDataReaderTask(MainWindow mainWindow, Project project) {
        super(mainWindow, project);

        MainWindow mainWindow1 = MainWindow.getInstance();

        title = mainWindow1.getLocalizedString(TITLE_KEY);
        titleSource = mainWindow1.getLocalizedString(TITLE_SOURCE_KEY);

        reader = new TmgFileReader(project, ProgressListener.NO_OP, DradaraApp::isAbortRequested);
    }

    @Override
    public String getTitle() {
        var source = reader.getSourceCurrent();
        if (source == null) {
            return title;
        }
        // titleSource is a pattern filled with the current source's title.
        return String.format(titleSource, source.getTitle());
    }

    @Override
    public int getProgressTotal() {
        var cameraStats = reader.getSourceCurrent();
        if (cameraStats == null) {
            return 0;
        }
        // Total points of the current source, zero when unset; progress is measured against this
        // number.
        return (int) cameraStats.getTotalPoints().getZeroIfNull();
    }

    @Override
    public int getProgressCurrent() {
        var csvReader = reader.getReader();
        if (csvReader == null) {
            return 0;
        }
        // Progress counts the data lines read so far, cast to int, and is zero before a line
        // reader exists.
        return (int) csvReader.getDataLineReadCount();
    }

    @Override
    protected Status execute() {
        // No default branch, so every result of run() must be listed here.
        return switch (reader.run()) {
            case CANCELLED -> Status.FINISH_ABORT;
            case FAILED -> Status.FINISH_ERROR;
            case SUCCESS -> Status.FINISH_OK;
        };
    }

}

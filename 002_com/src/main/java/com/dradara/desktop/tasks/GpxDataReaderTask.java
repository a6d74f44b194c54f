/*
 * Wraps a GPX import of the project as a queued project task. The constructor looks up localized
 * titles and builds the importer, and execute runs it and maps its result to a task status. While
 * the import runs, the title and progress getters read the importer's current source and reader.
 * Titles come from the MainWindow singleton, not from the window passed in.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.project.Project;
import com.dradara.gpx.GpxImporter;
import com.dradara.gpx.ProgressListener;

public final class GpxDataReaderTask extends ProjectTask {

    protected static final String PROJECT_KEY2 = "Task.Project.GPXDataReader";
    public static final String TITLE_KEY = PROJECT_KEY2 + ".title";
    private final String title;

    public static final String TITLE_SOURCE_KEY = PROJECT_KEY2 + ".titleSource";
    private final String titleSource;

    private final GpxImporter reader;

    public GpxDataReaderTask(MainWindow mainWindow, Project project) {
        super(mainWindow, project);

        MainWindow mainWindow1 = MainWindow.getInstance();

        title = mainWindow1.getLocalizedString(TITLE_KEY);
        titleSource = mainWindow1.getLocalizedString(TITLE_SOURCE_KEY);

        reader = new GpxImporter(project, ProgressListener.NO_OP, DradaraApp::isAbortRequested);

    }

    @Override
    public String getTitle() {
        var source = reader.getSourceCurrent();
        if (source == null) {
            return title;
        }
        // titleSource is a format pattern that receives the current source's title.
        return String.format(titleSource, source.getTitle());
    }

    @Override
    public int getProgressTotal() {
        var cameraStats = reader.getSourceCurrent();
        if (cameraStats == null) {
            return 0;
        }
        // Total points of the current source, zero when unset, cast down to int.
        return (int) cameraStats.getTotalPoints().getZeroIfNull();
    }

    @Override
    public int getProgressCurrent() {
        var gpxReader = reader.getReader();
        if (gpxReader == null) {
            return 0;
        }
        // Points read so far by the active reader; zero before a reader exists.
        return (int) gpxReader.getPointCount();
    }


    @Override
    protected Status execute() {

        // The switch has no default branch, so it must list every result that run() can return.
        return switch (reader.run()) {
            case CANCELLED -> Status.FINISH_ABORT;
            case FAILED -> Status.FINISH_ERROR;
            case SUCCESS -> Status.FINISH_OK;
        };
    }
}

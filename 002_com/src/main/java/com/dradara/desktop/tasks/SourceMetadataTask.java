/*
 * Runs a MediaImportTask over the project as a queued task, with no progress reporting of its own,
 * and exposes the source currently being read.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.project.Project;
import com.dradara.geoimport.ScanStatus;
import com.dradara.gpx.MediaImportTask;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.SourceNode;

public final class SourceMetadataTask extends ProjectTask {

    public static final String READING_TITLE = "Читаю метаданные ...";

    private final MediaImportTask reader;

    public SourceMetadataTask(MainWindow mainWindow, Project project) {
        super(mainWindow, project);

        // ProgressListener.NO_OP discards progress reports; abort checks go to
        // DradaraApp.isAbortRequested.
        reader = new MediaImportTask(project, ProgressListener.NO_OP, DradaraApp::isAbortRequested);
    }

    public SourceNode getSourceCurrent(){
        return reader.getSourceCurrent();
    }

    @Override
    public String getTitle() {
        SourceNode source;
        if ((source = getSourceCurrent()) != null) {
            return String.format(READING_TITLE, source.getRelativePath());
        }

        return READING_TITLE;
    }

    @Override
    protected Status execute() {

        // Only CANCELLED maps to FINISH_ABORT; all other results give FINISH_OK.
        if (reader.run() == ScanStatus.CANCELLED) {
            return Status.FINISH_ABORT;
        }

        return Status.FINISH_OK;
    }


}

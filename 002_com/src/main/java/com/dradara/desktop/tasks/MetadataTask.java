/*
 * Runs a SourceParser over the project as a queued task and reports the source being parsed in its
 * title.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.project.Project;
import com.dradara.geoimport.ScanStatus;
import com.dradara.gpx.ProgressListener;
import com.dradara.gpx.SourceParser;
import com.dradara.sensor.SourceNode;

public final class MetadataTask extends ProjectTask {

    /**
     * Pattern whose %s receives the current source's relative path.
     */
    public static final String READING_FORMAT = "Читаю метаданные '%s'...";
    public static final String READING_TITLE = "Читаю метаданные ...";

    private final SourceParser reader;

    public MetadataTask(MainWindow mainWindow, Project project) {
        super(mainWindow, project);

        reader = new SourceParser(project, ProgressListener.NO_OP, DradaraApp::isAbortRequested);

    }

    public SourceNode getSourceCurrent(){
        return reader.getSourceCurrent();
    }

    @Override
    public String getTitle() {
        SourceNode source;
        if ((source = getSourceCurrent()) != null) {
            return String.format(READING_FORMAT, source.getRelativePath());
        }

        return READING_TITLE;
    }

    @Override
    protected Status execute() {

        // Only a cancelled run maps to FINISH_ABORT; every other result finishes as FINISH_OK.
        if (reader.run() == ScanStatus.CANCELLED) {
            return Status.FINISH_ABORT;
        }

        return Status.FINISH_OK;
    }


}

/*
 * Creates thumbnails for the project's files as a queued task. Progress and the current file come
 * straight from the ThumbnailCreator. The title is a fixed localized text until the creator has a
 * current source, and from then on it is a localized pattern filled with that file's path.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.project.Project;
import com.dradara.geoimport.ScanStatus;
import com.dradara.gpx.ProgressListener;
import com.dradara.gpx.ThumbnailCreator;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.SourceNode;

public final class ThumbnailTask extends ProjectTask {

    protected static final String PROJECT_KEY5 = "Task.Project.ThumbnailCreator";
    public static final String TITLE_KEY = PROJECT_KEY5 + ".title";
    private final String titleText;

    public static final String TITLE_SOURCE_KEY = PROJECT_KEY5 + ".titleSource";
    private final String titleSource;

    private final ThumbnailCreator thumbnails;

    public ThumbnailTask(MainWindow mainWindow, Project project) {
        super(mainWindow, project);

        MainWindow mainWindow1 = MainWindow.getInstance();

        // Titles are read from the MainWindow singleton, not from the window passed to the
        // constructor.
        titleText = mainWindow1.getLocalizedString(TITLE_KEY);
        titleSource = mainWindow1.getLocalizedString(TITLE_SOURCE_KEY);

        thumbnails = new ThumbnailCreator(project, ProgressListener.NO_OP, DradaraApp::isAbortRequested);
    }


    public FileSource getCurrentSource(){
        return thumbnails.getCurrentSource();
    }

    @Override
    public int getProgressCurrent(){
        return thumbnails.getProgressCurrent();
    }

    @Override
    public int getProgressTotal(){
        return thumbnails.getProgressTotal();
    }

    @Override
    public String getTitle() {

        SourceNode source;
        if ((source = getCurrentSource()) != null){
            // The pattern gets the source's full path, not a relative one.
            return String.format(titleSource, source.getPath());
        }
        return titleText;
    }

    /**
     * Both submit methods hand work straight to the creator and keep no state in this task.
     */
    private void submitSource(FileSource fileSource) {
        thumbnails.submitSource(fileSource);
    }

    private void submitSourceEntry(FolderSource folderSource){
        thumbnails.submitSourceEntry(folderSource);
    }

    @Override
    protected Status execute() {

        // Only a cancelled run maps to FINISH_ABORT; any other result gives FINISH_OK.
        if (thumbnails.run() == ScanStatus.CANCELLED) {
            return Status.FINISH_ABORT;
        }

        return Status.FINISH_OK;
    }
}

/*
 * Runs a places download as a queued project task, using the vector downloader runnable with the
 * places service as its source. execute runs the downloader on the calling thread and returns only
 * after it ends. The title is fixed when the task is built, while total and progress are read from
 * the downloader each time they are asked for.
 */
package com.dradara.desktop.tasks.osm;

import com.dradara.project.Project;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task;
import com.dradara.osm.OSMPlacesService;
import com.dradara.osm.OSMVectorDownloaderRunnable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmPlacesDownloaderTask  extends ProjectTask {
    protected static final Logger LOG = LoggerFactory.getLogger(OsmPlacesDownloaderTask.class);


    private static final String TASK_KEY = "Task.OSMPlacesDownloader";
    public static final String TITLE_KEY = TASK_KEY+".title";

    private final String title = MainWindow.getInstance().getLocalizedString(TITLE_KEY);

    private final OSMVectorDownloaderRunnable downloader;


    //---[ code ]-------------------------------------------------------------

    public OsmPlacesDownloaderTask (MainWindow mainWindow, Project project)
    {
        super(mainWindow, project);
        // Same runnable type as the vector download task, differing only in the service passed in;
        // the task's stop-request check goes to the runnable as its stop callback.
        downloader = new OSMVectorDownloaderRunnable(OSMPlacesService.instance(), this::isStopRequested);
    }


    @Override	// getTitle
    public  String getTitle()
    {
        return title;
    }
    @Override	// progressTotal
    public  int getProgressTotal()
    {
        return downloader.getTotal();
    }
    @Override	// progressCurrent
    public  int getProgressCurrent()
    {
        return downloader.getProgress();
    }

    @Override	// execute
    protected final Task.Status execute()
    {
        // runnable does the work
        downloader.run();
        // update the status
        if (downloader.wasAborted()) {
            // A downloader that reports an abort maps to FINISH_ABORT; any other end counts as
            // FINISH_OK.
            return Task.Status.FINISH_ABORT;
        }
        return Task.Status.FINISH_OK;
    }
}

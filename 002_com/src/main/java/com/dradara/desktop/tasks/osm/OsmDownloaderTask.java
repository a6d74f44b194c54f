/*
 * Runs a map tile download as a queued project task, using a downloader runnable built on the tile
 * service. The task adds no work of its own: execute runs the downloader directly, progress comes
 * from it, and the final status depends on whether it reports an abort.
 */
package com.dradara.desktop.tasks.osm;

import com.dradara.project.Project;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task;
import com.dradara.osm.OSMDownloaderRunnable;
import com.dradara.osm.OSMTileService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsmDownloaderTask extends ProjectTask {
    protected static final Logger LOG = LoggerFactory.getLogger(OsmDownloaderTask.class);


    private static final String TASK_KEY = "Task.OSMDownloader";
    public static final String TITLE_KEY = TASK_KEY+".title";

    /**
     * Looked up once, when the task is built, from the main window instance.
     */
    private final String title = MainWindow.getInstance().getLocalizedString(TITLE_KEY);

    private final OSMDownloaderRunnable downloader;


    //---[ code ]-------------------------------------------------------------

    public OsmDownloaderTask (MainWindow mainWindow, Project project)
    {
        super(mainWindow, project);
        // The task's own stop-request check is handed to the downloader as a method reference,
        // which gives the runnable a way to see a stop asked of the task.
        downloader = new OSMDownloaderRunnable(OSMTileService.instance(), this::isStopRequested);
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
            return Task.Status.FINISH_ABORT;
        }
        return Task.Status.FINISH_OK;
    }
}

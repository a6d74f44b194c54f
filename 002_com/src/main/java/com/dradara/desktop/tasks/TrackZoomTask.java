/*
 * Builds a track for one geo sensor at one zoom level as a queued task, and queues such tasks
 * through the nested TrackZoomQueue. The queue collects requests, drops duplicates for the same
 * sensor and zoom, and hands all pending tasks over at once through drain. Each task reports
 * progress through a listener that the ZoomTrackBuilder updates while run() works.
 */
package com.dradara.desktop.tasks;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.geoimport.ScanStatus;
import com.dradara.geoimport.SensorRequestHandler;
import com.dradara.gpx.ProgressListener;
import com.dradara.gpx.ZoomTrackBuilder;
import com.dradara.geo.state.ZoomLevel;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;

import java.util.ArrayList;

public final class TrackZoomTask extends ProjectTask {

    protected static final String PROJECT_KEY3 = "Task.Project.TrackZoomCreator";
    public static final String TITLE_KEY = PROJECT_KEY3 + ".title";

    private final ZoomTrackBuilder tracker;
    private final String titleTemplate;
    private final String titleText;

    private int progressTotal;
    private int progressCurrent;

    public TrackZoomTask(TrackZoomQueue trackZoomQueue, GeoSensor sensor, ZoomLevel zoom) {
        // The sensor must also be a ProjectItem here and a Sensor below, or these casts throw
        // ClassCastException; the queue is passed as the task's owner.
        super(trackZoomQueue, ((ProjectItem) sensor).getProject());

        titleTemplate = MainWindow.getInstance().getLocalizedString(TITLE_KEY);
        // The localized template receives the zoom number first and the source title second, e.g.
        // zoom 14 gives format(template, 14, title).
        titleText = String.format(titleTemplate, zoom.getZoom(), ((Sensor) sensor).getSource().getTitle());

        var progressListener = new ProgressListener() {
            @Override
            public void setTotal(int total) {
                // A new total resets the current count to zero.
                progressTotal = total;
                progressCurrent = 0;
            }

            @Override
            public void setCurrent(int current) {
                progressCurrent = current;
            }

            @Override
            public void complete() {}
        };
        tracker = new ZoomTrackBuilder(sensor, zoom, progressListener, DradaraApp::isAbortRequested);
    }

    public GeoSensor getSensor(){
        return tracker.getSensor();
    }

    public ZoomLevel getZoom(){
        return tracker.getZoom();
    }

    public String getKey(){
        return tracker.getKey();
    }

    @Override
    public String getTitle() {
        return titleText;
    }

    @Override
    public int getProgressTotal() {
        return progressTotal;
    }

    @Override
    public int getProgressCurrent() {
        return progressCurrent;
    }

    @Override
    protected Status execute() {
        if (tracker.run() == ScanStatus.CANCELLED) {
            return Status.FINISH_ABORT;
        }

        return Status.FINISH_OK;
    }

    public static class TrackZoomQueue implements SensorRequestHandler {

        /**
         * Pending tasks in request order; request and drain both lock on this list.
         */
        private final ArrayList<TrackZoomTask> requests = new ArrayList<>();

        public int getSize() {
            return requests.size();
        }

        private boolean hasRequests() {
            return !requests.isEmpty();
        }

        @Override
        public void request(GeoSensor sensor, ZoomLevel zoom) {
            synchronized (requests) {
                // Skip a request already queued for the same sensor and zoom level.
                for (TrackZoomTask task : requests) {
                    // Sensors compare by identity and zoom levels by their numeric zoom, so two
                    // ZoomLevel objects with the same number count as one request.
                    if (task.getSensor() == sensor && task.getZoom().getZoom() == zoom.getZoom()) {
                        return;
                    }
                }

                requests.add(new TrackZoomTask(this, sensor, zoom));
            }
        }

        public final TrackZoomTask[] drain(){
            TrackZoomTask[] trackZoomRequests;
            synchronized (requests){
                // Copies and clears under the same lock, so no request can be added between the
                // copy and the clear; an empty queue gives an empty array.
                trackZoomRequests = new TrackZoomTask[requests.size()];
                for (int i = 0; i < trackZoomRequests.length; i++) {
                    trackZoomRequests[i] = requests.get(i);
                }

                requests.clear();
            }

            return trackZoomRequests;
        }
    }
}

/*
 * Hands each task to the base processor, except a ProjectTask whose project is not, by reference,
 * the main window's current project: that task is cancelled and reported as done, so the worker
 * removes its queue entry and does not start it.
 */
package com.dradara.desktop.task.queue;

import com.dradara.desktop.core.MainWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectProcessor extends TaskProcessor {
    protected final static Logger LOG = LoggerFactory.getLogger(ProjectProcessor.class);

    private final MainWindow dradara;

    public ProjectProcessor(MainWindow dradara) {
        super();
        this.dradara = dradara;
    }

    public MainWindow getDradara() {
        return this.dradara;
    }

    @Override
    protected final boolean processTask(Task task) {
        if (!(task instanceof ProjectTask projectTask)) return super.processTask(task);
        // cancel a project task when its project is no longer the active one
        if (getDradara().getProject() != projectTask.getProject()) {
            projectTask.cancel();
            return false;
        }
        return super.processTask(task);
    }

}

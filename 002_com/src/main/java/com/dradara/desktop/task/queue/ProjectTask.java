/*
 * Task tied to one project, fixed at construction; ProjectProcessor cancels it once that project
 * is no longer the main window's current one.
 */
package com.dradara.desktop.task.queue;

import com.dradara.project.Project;

public abstract class ProjectTask extends Task {
    public static final String PROJECT_KEY = "Task.Project";

    private final Project project;

    public ProjectTask(Object owner, Project project) {
        super(owner);
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

}

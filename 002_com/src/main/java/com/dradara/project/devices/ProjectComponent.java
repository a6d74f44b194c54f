/*
 * Base for objects that belong to one project: it keeps the Project passed at construction and
 * returns it, and offers subclasses a shared logger.
 */
package com.dradara.project.devices;

import com.dradara.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectComponent {

    protected static final Logger LOG = LoggerFactory.getLogger(ProjectComponent.class);

    private final Project project;

    public ProjectComponent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

}

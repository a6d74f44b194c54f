/*
 * A MenuPage bound to one Project, which is given at construction, fixed for the page's lifetime
 * and returned by getProject.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

import com.dradara.project.Project;

public abstract class ProjectBoundPage<T extends Node> extends MenuPage<T> implements ProjectHolder {
    private final Project project;

    public ProjectBoundPage(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }
}

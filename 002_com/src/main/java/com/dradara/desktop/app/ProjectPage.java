/*
 * A seed-following page that reads the project from the main window on each getProject call
 * instead of storing it. It keeps a project-change listener registered from construction until
 * dispose, and the listener relays every change to notifyProjectChanged.
 */
package com.dradara.desktop.app;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import com.dradara.project.Project;

public abstract class ProjectPage<T extends Node> extends SeedPage<T> {

    protected ProjectPage() {
        super();
        getDradara().projectProperty().addListener(projectListener);
    }

    private final ChangeListener<Project> projectListener = (observable, oldValue, newValue) ->
            notifyProjectChanged(observable, oldValue, newValue);

    public Project getProject() {
        return getDradara().getProject();
    }


    private void notifyProjectChanged(ObservableValue observable, Project oldValue, Project newValue) {
    }

    private static void reset() {
    }

    private static void cleanup() {

    }

    /**
     * This override is final. It removes the project listener first; SeedPage then removes its
     * seed listener, and MenuPage disposes the page and its children.
     */
    @Override
    public final void dispose() {
        getDradara().projectProperty().removeListener(projectListener);
        super.dispose();
    }
}

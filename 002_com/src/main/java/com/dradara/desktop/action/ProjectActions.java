/*
 * Registers the create, open and close commands for projects on the main window. Create and open
 * follow the same flow: confirm unsaved tabs, ask for a location, build a Project from its
 * absolute path, validate it, and only then set it on the window.
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.commands.AppCommands;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.dialogs.ProjectDialogs;
import com.dradara.project.Project;

import java.io.File;

import lombok.Getter;

@Getter
public final class ProjectActions extends ActionRegistry {
    protected static final String PROJECT_PREFIX = ACTION_PREFIX + ".Project";
    public static final String PROJECT_CREATE_KEY = PROJECT_PREFIX + ".Create";

    private final KeyedAction actionCreate = registerWithShortcut(PROJECT_CREATE_KEY, x -> {
        // Stops before any dialog opens if the unsaved-tabs check returns false.
        if (!AppCommands.checkUnsavedTabs(getDradara())) return;
        File handle = ProjectDialogs.showCreateProjectDialog();
        // A null file leaves the current project unchanged.
        if (handle == null) return;
        Project target = new Project(handle.getAbsolutePath());
        // If validation fails, an error dialog names the path and the previous project stays set.
        if (!target.validate()) {
            DialogStyler.showError("Create project", "Could not create project from " + handle.getAbsolutePath());
            return;
        }
        getDradara().setProject(target);
    }, "shortcut+n");

    public static final String PROJECT_OPEN_KEY = PROJECT_PREFIX + ".Open";

    private final KeyedAction actionOpen = registerWithShortcut(PROJECT_OPEN_KEY, x -> {
        // The same unsaved-tabs check as in create runs first, so open never discards pending
        // edits without that check.
        if (!AppCommands.checkUnsavedTabs(getDradara())) return;

        File handle = ProjectDialogs.chooseProjectToOpen();
        if (handle == null) return;

        Project target = new Project(handle.getAbsolutePath());
        if (!target.validate()) {
            DialogStyler.showError("Open project", "Could not open project from " + handle.getAbsolutePath());
            return;
        }
        getDradara().setProject(target);
    }, "shortcut+o");

    public static final String PROJECT_CLOSE_KEY = PROJECT_PREFIX + ".Close";

    /**
     * Close hands the whole job to AppCommands.closeProject and runs no unsaved-tabs check of its
     * own.
     */
    private final KeyedAction actionClose = register(PROJECT_CLOSE_KEY,
            event -> AppCommands.closeProject(getDradara()));

    public ProjectActions(MainWindow dradara) {
        super(dradara);
    }
}

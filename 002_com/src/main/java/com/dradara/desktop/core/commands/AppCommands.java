/*
 * Static desktop commands that guard project changes behind an unsaved-tab check and set up the
 * user directory. Opening or closing a project first runs checkUnsavedTabs, which may save every
 * unsaved tab, drop their changes or abort; the window's project is replaced only on a true
 * result. Commands return true when their action went through and false when the user cancelled or
 * it failed, with failures shown in an error dialog. The user directory is taken from desktop
 * settings when it exists, otherwise optionally chosen through a dialog and stored back.
 */
package com.dradara.desktop.core.commands;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.ChooserBuilder;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.dialogs.ProjectDialogs;
import com.dradara.desktop.app.Saveable;
import com.dradara.desktop.app.TabHost;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.files.DesktopSettings;
import com.dradara.project.Project;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppCommands {
    protected static final Logger logger = LoggerFactory.getLogger(AppCommands.class);
    
    /**
     * Asks the user how to handle unsaved tabs of the current project.
     * @param window main window
     * @return {@code true} if the caller may go on, {@code false} if cancelled
     */
    public static boolean checkUnsavedTabs(MainWindow window) {
        if(window.getProject() == null) {//if there is not project, no action is required
            return true;
        }
        
        //unsaved tabs
        TabHost tabHost = window.getTabPaneManager().getTabPaneSeed();
        List<Saveable> unsavedSaveableTabs = tabHost.getUnsavedTabs();
        if(!unsavedSaveableTabs.isEmpty()) {
            TabHost.SaveChoice saveChoice = tabHost.promptSaveAll();
            switch(saveChoice) {
                // SAVE saves every unsaved tab in list order before carrying on; DISCARD carries
                // on without saving; any other choice stops the caller.
                case SAVE -> unsavedSaveableTabs.forEach(st -> st.save());
                case DISCARD -> {}
                case CANCEL -> {return false;}
                default -> {return false;}
            }
        }
        
        //if we get here, no more action is required
        
        return true;
    }
    
    //if action successful return true else false
    public static boolean openProject(MainWindow window) {
        if(!checkUnsavedTabs(window)) return false;
        // The create-project dialog serves for opening as well; a null file returns false even
        // though unsaved tabs may already have been saved or discarded.
        File file = ProjectDialogs.showCreateProjectDialog();
        if(file==null) {
            return false;
        }
        Project newProject = new Project(file.getAbsolutePath());
        // A project that fails validate is never set on the window, so the current project stays
        // open.
        if(!newProject.validate()) {
            DialogStyler.showError("Create project", "Could not create project from " + file.getAbsolutePath());
            return false;
        }
        window.setProject(newProject);
        return true;
    }
    
    public static boolean notYetSupported() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static boolean closeProject(MainWindow mainWindow) {
        if(!checkUnsavedTabs(mainWindow)) return false;
        mainWindow.setProject(null);
        return true;
    }

    /**
     * shows reset preferences dialog
     * @return true, if preferences successful reset, otherwise false
     */
    public static boolean resetPreferences() {
        boolean doReset = DialogStyler.confirm("Reset Preferences", "Do you want to reset all custom preferences?\n\nYou may have to restart Dradara to see all changes.");
        if(doReset){
            AppSettings.resetPreferences();
            return true;
        }
        logger.info("Reset preferences command skipped!");
        return false;
    }
    
    /**
     * Returns the stored user path only if it is an existing directory; otherwise returns null
     * when chooseMissing is false, or asks the user to use the default directory, pick another or
     * cancel. Only a successful choice is written to DesktopSettings, so cancelling leaves the old
     * setting as it was.
     */
    private static File resolveUserDirectory(boolean chooseMissing) {
        //first check if path existing
        DesktopSettings dSettings = DesktopSettings.getInstance();
        Path userPath = dSettings.getUserPath();
        if(userPath!=null&&Files.isDirectory(userPath)) {
            return userPath.toFile();
        }
        
        if(!chooseMissing) return null;

        //now check default
        File videDir = AppSettings.getDefaultDradaraUserDirectory().toFile();
        String message;
        if(videDir.exists()) {
            message = videDir.getAbsolutePath() + " already exists.\nDo you want to use this default, or specify another directory?";
        } else {
            message = String.format("Do you want to create a new user directory at\n %s?", videDir.getAbsolutePath());
        }
        ButtonType useDefault = new ButtonType("Use default", ButtonBar.ButtonData.YES);
        ButtonType selectDir = new ButtonType("Choose directory", ButtonBar.ButtonData.NO);
        ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        Optional action = DialogStyler.create()
                .withTitle("Choose user directory")
                .withHeader("No user directory set")
                .withContent(message)
                .withButtons(useDefault, selectDir, cancel)
                .showAndWait();
        // Closing the dialog without pressing a button counts as cancel.
        ButtonType selectedDialogButton = (ButtonType) action.orElse(cancel);
        if(selectedDialogButton==cancel) {
            logger.info("Dialog cancelled - no user directory set");
            return null;
        }
        Path newUserPath;
        if(selectedDialogButton==useDefault) {
            if(!videDir.exists()) {
                // mkdirs also creates missing parents; when it returns false nothing is stored and
                // null is returned.
                if(!videDir.mkdirs()) {
                    DialogStyler.showError("Extension error", "Unable to create directory at \n" + videDir.getAbsolutePath());
                    return null;
                }
            }
            newUserPath = videDir.toPath();
        } else {
            // The chooser is offered the default directory as its starting point.
            File f = ChooserBuilder.chooseDirectory("Set user directory", videDir) ;
            if(f==null) { //user cancelled
                logger.info("No Dradara user directory set!");
                return null;
            }
            newUserPath = f.toPath();
        }
        // The chosen path is stored as is; for the default it was just found to exist or was
        // created.
        dSettings.setUserPath(newUserPath);
        
        return newUserPath.toFile();
    }
    
}

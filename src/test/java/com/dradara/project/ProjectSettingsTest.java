/*
 * Changes two settings and reads them through a second Project on the same file; no save is
 * called, so the setters must store the values themselves.
 */
package com.dradara.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dradara.project.devices.ProjectSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectSettingsTest {

    @Test
    void settingsAreSavedAndReadBack(@TempDir Path dir) {
        ProjectSettings settings = Projects.create(dir).getSettings();
        settings.setTimeZoneId("Europe/Berlin");
        settings.putInt(ProjectSettings.CANVAS_WIDTH_KEY, 1280);

        ProjectSettings again = new Project(dir.resolve("trip.vtproj").toString()).getSettings();
        assertEquals("Europe/Berlin", again.getTimeZoneId());
        assertEquals(1280, again.getCanvasWidth());
    }
}

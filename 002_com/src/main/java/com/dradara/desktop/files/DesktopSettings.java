/*
 * A single shared instance over AppSettings for two folders that are stored as text. The user
 * folder is read and written through AppSettings.userPathProperty. The localization folder has its
 * own preference, which defaults to null. The getters turn the stored text into a Path, giving
 * null when nothing is set.
 */
package com.dradara.desktop.files;

import com.dradara.desktop.settings4.AppSettings;

import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.beans.property.ObjectProperty;

/**
 * Desktop folders kept in the user preferences: the user directory and the directory of
 * localization overrides (none by default).
 */
public final class DesktopSettings {

    private static final DesktopSettings INSTANCE = new DesktopSettings();

    /**
     * Both converters turn blank text into null, so an entry of only spaces counts as no folder.
     */
    private final ObjectProperty<String> localizationDirectory = AppSettings.objectPref("localizationDirectory",
            null, DesktopSettings::blankToNull, DesktopSettings::blankToNull);

    private DesktopSettings() {
    }

    public static DesktopSettings getInstance() {
        return INSTANCE;
    }

    public Path getUserPath() {
        return toPath(AppSettings.userPathProperty().get());
    }

    public void setUserPath(Path path) {
        // Passing a null path clears the stored user folder.
        AppSettings.userPathProperty().set(path == null ? null : path.toString());
    }

    public ObjectProperty<String> localizationDirectoryProperty() {
        return localizationDirectory;
    }

    public Path getLocalizationDirectoryPath() {
        return toPath(localizationDirectory.get());
    }

    private static String blankToNull(String text) {
        return text.isBlank() ? null : text;
    }

    private static Path toPath(String path) {
        // Paths.get throws InvalidPathException for text the file system can't parse as a path.
        return path == null ? null : Paths.get(path);
    }
}

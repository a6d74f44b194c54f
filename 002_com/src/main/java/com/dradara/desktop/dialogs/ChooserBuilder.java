package com.dradara.desktop.dialogs;

import java.io.File;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Builds file and directory choosers; the shown ones are owned by the main window.
 */
public final class ChooserBuilder {

    private ChooserBuilder() {
    }

    public static Builder create() {
        return new Builder();
    }

    /**
     * Appends the filter's first extension unless the file name already ends with one of its
     * extensions ("*.mp4" patterns, any case).
     */
    public static File withExtension(File file, FileChooser.ExtensionFilter filter) {
        String name = file.getName().toLowerCase();
        for (String pattern : filter.getExtensions()) {
            // The leading "*" of a pattern is dropped, so "*.mp4" checks for ".mp4"; both sides
            // are lower-cased, so "Clip.MP4" is kept as it is.
            if (name.endsWith(pattern.substring(1).toLowerCase())) {
                return file;
            }
        }
        // Always the first extension, added to the absolute path: "out" in /tmp with "*.mp4" first
        // becomes "/tmp/out.mp4".
        return new File(file.getAbsolutePath() + filter.getExtensions().get(0).substring(1));
    }

    /**
     * Null when cancelled.
     */
    public static File chooseDirectory(String title, File initial) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(title);
        // A path that is no existing directory is left out, and the dialog uses its own start
        // folder.
        if (initial != null && initial.isDirectory()) {
            chooser.setInitialDirectory(initial);
        }
        // The owner is null until the main window exists; the dialog is then shown unowned.
        return chooser.showDialog(DialogStyler.getPrimaryWindow());
    }

    /**
     * Suggests the initial file's folder and name; the first filter is selected and its
     * extension is added when missing. Null when cancelled.
     */
    public static File chooseSaveFile(String title, File initial, FileChooser.ExtensionFilter[] filters) {
        Builder builder = create().title(title).extensionFilters(filters);
        if (initial != null) {
            // The parent is null for a bare file name; initialDirectory skips it.
            builder.initialDirectory(initial.getParentFile()).initialFileName(initial.getName());
        }
        FileChooser chooser = builder.build();
        File file = chooser.showSaveDialog(DialogStyler.getPrimaryWindow());
        FileChooser.ExtensionFilter selected = chooser.getSelectedExtensionFilter();
        // Without a selected filter the file is returned as typed.
        return file == null || selected == null ? file : withExtension(file, selected);
    }

    public static final class Builder {
        /**
         * One chooser per builder: build() hands out this instance, so later builder calls still
         * change it.
         */
        private final FileChooser chooser = new FileChooser();

        public Builder title(String title) {
            chooser.setTitle(title);
            return this;
        }

        /**
         * Ignored unless it is an existing directory.
         */
        public Builder initialDirectory(File dir) {
            if (dir != null && dir.isDirectory()) {
                chooser.setInitialDirectory(dir);
            }
            return this;
        }

        public Builder initialFileName(String name) {
            chooser.setInitialFileName(name);
            return this;
        }

        public Builder extensionFilters(FileChooser.ExtensionFilter... filters) {
            chooser.getExtensionFilters().setAll(filters);
            // An empty array leaves no filter selected.
            if (filters.length > 0) {
                chooser.setSelectedExtensionFilter(filters[0]);
            }
            return this;
        }

        public FileChooser build() {
            return chooser;
        }
    }
}

package com.dradara.common.template.lookup;

import com.dradara.engine.clip.templates.TemplateSources;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the template of a source, "&lt;type&gt;.vttp" (e.g. "video.vttp"), in the project directory,
 * then in the user's and the bundled template directories.
 */
public final class TemplateLookup {

    public enum Scope {
        /**
         * Order matters here, because locate walks values() and indexes the directory array by
         * ordinal.
         */
        PROJECT, USER, SYSTEM
    }

    /** A template file and the scope whose directory holds it. */
    public record TemplateInfo(File file, Scope scope) {
        public File getFile() {
            return file;
        }

        public Scope getScope() {
            return scope;
        }
    }

    private TemplateLookup() {
    }

    /** The first template of the source, or null when there is none. */
    public static TemplateInfo find(SourceNode source, TemplateSources sources) {
        List<TemplateInfo> found = locate(source, sources);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The templates of the source, project scope first. */
    public static List<TemplateInfo> locate(SourceNode source, TemplateSources sources) {
        // The template name is the lowercase enum name plus the extension. For example, VIDEO
        // gives "video.vttp".
        String name = source.getType().name().toLowerCase() + ".vttp";
        // The source must also be a ProjectItem, otherwise the cast throws ClassCastException.
        Path[] dirs = {((ProjectItem) source).getProject().getDirectory(), sources.userDir(), sources.systemDir()};
        List<TemplateInfo> found = new ArrayList<>();
        for (Scope scope : Scope.values()) {
            Path dir = dirs[scope.ordinal()];
            // A missing or non-directory location is skipped rather than failing.
            File file = dir != null && Files.isDirectory(dir) ? findFile(dir.toFile(), name) : null;
            if (file != null) {
                found.add(new TemplateInfo(file, scope));
            }
        }
        return found;
    }

    /** The file of that name in the directory or, depth first in name order, below it; null if none. */
    public static File findFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        // A direct match wins over any match in subdirectories.
        if (file.isFile()) {
            return file;
        }
        // listFiles gives null on an I/O error or when dir is not a directory, and such a branch
        // yields no match.
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) {
            return null;
        }
        // Sorting makes the search order stable, and with it the result when several
        // subdirectories hold the file.
        Arrays.sort(children);
        for (File child : children) {
            File found = findFile(child, fileName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

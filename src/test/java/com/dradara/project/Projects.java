package com.dradara.project;

import java.nio.file.Path;

import com.dradara.project.model.Source;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.VideoSource;

/** A fresh project in a folder, and a video row with its node under the root. */
final class Projects {

    static Project create(Path dir) {
        Project project = new Project(dir.resolve("trip.vtproj").toString());
        project.validate();
        return project;
    }

    static <T extends Source> T row(T row, String folder, String name, String ext, String type) {
        row.getTypeAttr().set(type);
        row.getFolderAttr().set(folder);
        row.getFileNameAttr().set(name);
        row.getExtAttr().set(ext);
        // Every row gets raw time 1000 and duration 10000.
        row.getTimeRawAttr().set(1_000L);
        row.getDurationAttr().set(10_000L);
        return row;
    }

    /** Inserts the row and returns it as stored, found again among its folder's rows. */
    static Source insert(Project project, FolderSource folder, Source row) {
        project.getSourceDb().insert(row);
        for (Source stored : project.getSourceDb().findByFolder(folder)) {
            // Matched by isSameFile, since the stored row is looked up again rather than taken as
            // the inserted instance.
            if (stored.isSameFile(row)) {
                return stored;
            }
        }
        // Null when no row in the folder matches.
        return null;
    }

    static VideoSource video(Project project) {
        var root = project.getRoot();
        // Folder "" puts the row directly under the root.
        var row = insert(project, root, row(new com.dradara.project.model.VideoSource(), "", "clip", "mp4", "video"));
        var node = new VideoSource(project, root, (com.dradara.project.model.VideoSource) row);
        // The node is attached to the root's children so the project tree holds it.
        root.getChilds().add(node);
        return node;
    }
}

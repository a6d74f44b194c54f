/*
 * Inserts source rows of each kind into a fresh project, turns them into nodes as load does, and
 * checks that edits saved through the type-specific tables survive reopening the project. A second
 * test sorts one folder's nodes with the project browser's order. load relies on the folder row
 * being the first row under the root and on every other row sitting in that folder.
 */
package com.dradara.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import com.dradara.desktop.model.ImageSource;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.project.model.FolderSource;
import com.dradara.project.model.GpxSource;
import com.dradara.project.model.Source;
import com.dradara.project.model.VideoSource;
import com.dradara.sdk.SourceType;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TelemigerSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourcesTest {

    /** The tree of one project: the root, its folder "trip" and the files in it, by type. */
    private static Map<SourceType, SourceNode> load(Project project) {
        var root = project.getRoot();
        // Both tests insert exactly one row under the root, the folder.
        var tripRow = (FolderSource) project.getSourceDb().findByFolder(root).get(0);
        var trip = new com.dradara.sensor.FolderSource(project, root, tripRow);
        root.getChilds().add(trip);
        Map<SourceType, SourceNode> nodes = new HashMap<>();
        for (Source row : project.getSourceDb().findByFolder(trip)) {
            // Picks the node class from the row's model class; an unknown kind fails the test with
            // the row's text.
            SourceNode node = switch (row) {
                case VideoSource v -> new com.dradara.sensor.VideoSource(project, trip, v);
                case ImageSource i -> new ImageSource2(project, trip, i);
                case GpxSource g -> new com.dradara.sensor.GpxSource(project, trip, g);
                case TelemigerSourceModel t -> new TelemigerSource(project, trip, t);
                default -> throw new IllegalStateException(row.toString());
            };
            trip.getChilds().add(node);
            // Keyed by type, so two files of one kind leave only the last in the map; the ordering
            // test reads the folder's children instead.
            nodes.put(node.getType(), node);
        }
        return nodes;
    }

    @Test
    void rowsOfEveryKindAreLoadedAsTheTreeAndReloaded(@TempDir Path dir) {
        Project project = Projects.create(dir);
        var root = project.getRoot();
        // The folder goes through Projects.insert; the files are inserted directly with folder
        // "trip".
        Projects.insert(project, root, Projects.row(new FolderSource(), "", "trip", null, "folder"));
        var db = project.getSourceDb();
        db.insert(Projects.row(new VideoSource(), "trip", "clip", "mp4", "video"));
        db.insert(Projects.row(new ImageSource(), "trip", "photo", "jpg", "image"));
        db.insert(Projects.row(new GpxSource(), "trip", "track", "gpx", "gpx"));
        db.insert(Projects.row(new TelemigerSourceModel(), "trip", "log", "tmg", "telemiger"));

        var nodes = load(project);
        assertEquals(4, nodes.size());
        var video = (com.dradara.sensor.VideoSource) nodes.get(SourceType.VIDEO);
        // Each edit is saved through its own table: the video size through the video table, the
        // point count through the GPX stats.
        video.getImageSize().setWidth(1920);
        project.getVideoSourceDb().saveVideoSource(video);
        var track = (com.dradara.sensor.GpxSource) nodes.get(SourceType.GPX);
        track.getTotalPoints().set(42L);
        db.getGPXSourceDb().saveStats(track);
        // The relative path joins folder and file name with the platform separator.
        assertEquals("trip" + java.io.File.separator + "clip.mp4", video.getRelativePath());
        assertSame(video, project.getChildById(video.getId()));

        // Reopened from the file URI, the project is rebuilt from the stored rows.
        Project reopened = Project.openProject(dir.resolve("trip.vtproj").toUri());
        var again = load(reopened);
        assertEquals(nodes.keySet(), again.keySet());
        assertEquals(1920, ((com.dradara.sensor.VideoSource) again.get(SourceType.VIDEO)).getVideoSize().getWidth());
        assertEquals(42L, ((com.dradara.sensor.GpxSource) again.get(SourceType.GPX)).getTotalPoints().get());
        Source photo = reopened.getSourceById(again.get(SourceType.IMAGE).getId());
        assertEquals("photo", photo.getFileNameAttr().get());
        // Reloading returns the same row object, not a new one.
        assertSame(photo, reopened.getSourceDb().reloadSource(photo));
    }

    /** The project browser lists the files of a folder by title, whatever their kind. */
    @Test
    void filesOfAnyKindAreOrderedByTitle(@TempDir Path dir) {
        Project project = Projects.create(dir);
        Projects.insert(project, project.getRoot(), Projects.row(new FolderSource(), "", "trip", null, "folder"));
        var db = project.getSourceDb();
        db.insert(Projects.row(new VideoSource(), "trip", "B", "mp4", "video"));
        db.insert(Projects.row(new ImageSource(), "trip", "a", "jpg", "image"));
        db.insert(Projects.row(new VideoSource(), "trip", "a", "mov", "video"));
        load(project);
        var trip = (com.dradara.sensor.FolderSource) project.getRoot().getChilds().get(0);
        var items = new java.util.ArrayList<javafx.scene.control.TreeItem<SourceNode>>();
        trip.getChilds().forEach(node -> items.add(new javafx.scene.control.TreeItem<>(node)));
        items.sort(com.dradara.desktop.projectbrowser.TreeNode.NODE_ORDER);
        // Plain code-point order would put "B" (66) before "a" (97); the expected a, a, B shows
        // case is ignored, and both "a" files of different kinds are kept.
        assertEquals(java.util.List.of("a", "a", "B"), items.stream().map(i -> i.getValue().getTitle()).toList());
    }
}

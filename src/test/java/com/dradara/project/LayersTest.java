/*
 * Saves a mixel's JSON and a thumbnail for one video source of a fresh project and finds both
 * again through that source.
 */
package com.dradara.project;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import com.dradara.desktop.model.ThumbnailModel;
import com.dradara.project.model.Mixel;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayersTest {

    @Test
    void mixelJsonAndThumbnailAreStoredAndFound(@TempDir Path dir) {
        Project project = Projects.create(dir);
        var video = Projects.video(project);

        Mixel mixel = new Mixel(video);
        mixel.getDataAttr().set(new JSONObject().put("layers", 2).put("maket", "auto").toString());
        project.getMixelModelDb().save(mixel);
        Mixel found = project.getMixelModelDb().findSource(video);
        assertEquals(2, new JSONObject(found.getDataAttr().get()).getInt("layers"));
        // No mixel of type template was saved, so this lookup finds nothing.
        assertNull(project.getMixelModelDb().findByType(video, "template"));

        ThumbnailModel thumbnail = new ThumbnailModel(video);
        thumbnail.getImageDataAttr().set(new byte[]{1, 2, 3});
        project.getThumbnailDb().saveThumbnail(thumbnail);
        // The bytes come back unchanged and the table holds just this one thumbnail.
        assertArrayEquals(new byte[]{1, 2, 3}, project.getThumbnailDb().getThumbnailByEntity(video).getImageDataAttr().get());
        assertEquals(1, project.getThumbnailDb().getList().size());
    }
}

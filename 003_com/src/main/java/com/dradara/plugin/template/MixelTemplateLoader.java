/*
 * Fills a ClipInfo from a .vttp template, a JSON file read as UTF-8. Thumbnail loading builds a
 * lowercase file name from the id and searches the user directory, then the system directory;
 * source loading walks the candidates returned by TemplateLookup.locate. Both stop at the first
 * file that loadTemplateFile accepts, and that method clears the item after any failure, so the
 * next candidate starts from an empty item.
 */
package com.dradara.plugin.template;

import com.dradara.clip.ClipInfo;
import com.dradara.common.template.lookup.TemplateLookup;
import com.dradara.engine.clip.templates.TemplateSources;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.ProjectItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads {@code .vttp} templates into a {@link ClipInfo}.
 *
 * <p>Candidates are tried in order; the first one that loads wins. A candidate
 * that fails to load clears the item before the next one is tried, so if
 * nothing matches the Mixel stays empty.</p>
 */
public final class MixelTemplateLoader {

    private static final Logger LOG = LoggerFactory.getLogger(MixelTemplateLoader.class);

    private MixelTemplateLoader() {
    }

    public static boolean loadThumbnailTemplate(ClipInfo item, String thumbnailId,
                                                 TemplateSources dirs) {
        // A null argument returns false without logging anything.
        if (item == null || thumbnailId == null || dirs == null) return false;

        // The whole name is lowercased, so id "Main" looks for thumbnail-main.vttp.
        String fileName = ("thumbnail-" + thumbnailId + ".vttp").toLowerCase();
        // The user directory comes first, so a user template wins over a system template of the
        // same name.
        Path[] dirsToSearch = { dirs.userDir(), dirs.systemDir() };
        for (Path dir : dirsToSearch) {
            // Unset or missing directories are skipped rather than failing the search.
            if (dir == null || !java.nio.file.Files.isDirectory(dir)) continue;
            File found = TemplateLookup.findFile(dir.toFile(), fileName);
            if (found != null && loadTemplateFile(item, found)) return true;
        }
        LOG.warn("Thumbnail template '{}' not found.", fileName);
        return false;
    }

    public static boolean loadTemplateForSource(ClipInfo item, SourceNode source, TemplateSources dirs) {
        if (item == null || source == null || dirs == null) return false;

        for (TemplateLookup.TemplateInfo candidate : TemplateLookup.locate(source, dirs)) {
            if (loadTemplateFile(item, candidate.file())) return true;
        }
        LOG.info("No .vttp template found for source {} ({}). Mixel left empty.",
                ((ProjectItem) source).getId(), source.getType());
        return false;
    }

    public static boolean loadTemplateFile(ClipInfo item, File file) {
        try (InputStream input = new FileInputStream(file)) {
            String content = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            item.fromJSONWithMaket(new JSONObject(content), true);
            return true;
        } catch (Exception e) {
            LOG.warn("Template '{}' failed: {}; trying next candidate", file, e.getMessage());
            // Any exception while reading or parsing clears whatever a partial load left in the
            // item before the caller tries the next file.
            item.clearAll();
            return false;
        }
    }
}

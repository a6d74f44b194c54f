package com.dradara.desktop.renderlog;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.dialogs.ChooserBuilder;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.files.DesktopFileOpener;
import com.dradara.preview.PreviewRequest;
import com.dradara.preview.TextSlugs;
import com.dradara.project.Project;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;
import com.dradara.sensor.db.RenderLogDb;
import com.dradara.engine.project.timeline.FcpxmlExporter;
import com.dradara.engine.project.timeline.FileRef;
import com.dradara.engine.project.timeline.OtioExporter;
import com.dradara.engine.project.timeline.TimelineClip;
import com.dradara.engine.project.timeline.TimelineFactory;
import com.dradara.engine.project.timeline.TimelineItem;
import com.dradara.engine.project.timeline.TimelineLink;
import com.dradara.engine.project.timeline.XmemlExporter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongConsumer;

import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timeline operations: open in the editor, rename, duplicate,
 * export to FCPXML, FCP7 xmeml or OTIO, reveal in folder, and delete.
 */
public class TimelineActions {

    /**
     * Shared logger for this class; export failures are written here before the error dialog is
     * shown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TimelineActions.class);

    public static final String PREFIX_KEY = "TimelineActions";

    public static final String CONFIRM_DELETE_TITLE_KEY = "TimelineActions.confirmDelete.title";
    private String confirmDeleteTitle;

    public static final String CONFIRM_DELETE_BODY_KEY = "TimelineActions.confirmDelete.body";
    private String confirmDeleteBody;

    public static final String RENAME_TITLE_KEY = "TimelineActions.rename.title";
    private String renameTitle;

    public static final String RENAME_BODY_KEY = "TimelineActions.rename.body";
    private String renameBody;

    public static final String DUPLICATE_SUFFIX_KEY = "TimelineActions.duplicate.suffix";
    private String duplicateSuffix;

    public static final String EXPORT_TITLE_KEY = "TimelineActions.export.title";
    private String exportTitle;

    public static final String EXPORT_ERROR_TITLE_KEY = "TimelineActions.export.errorTitle";
    private String exportErrorTitle;

    private final Project project;
    private final LongConsumer onChanged;  // called with last modified timeline id

    /**
     * The project supplies every database and directory used here; onChanged gets the id of the
     * timeline that was renamed, created or deleted, so views can refresh.
     */
    public TimelineActions(Project project, LongConsumer onChanged) {
        this.project = project;
        this.onChanged = onChanged;
    }

    public Project getProject() { return project; }

    // ── Open ────────────────────────────────────────────────────────────────────

    /**
     * Builds a timeline for the video item, completes it with matching render-log
     * entries and source links, and opens it in a new tab.
     *
     * @param videoItem the source node of the video item to open timeline for
     */
    public final void openItemTimeline(SourceNode videoItem) {
        if (videoItem == null) return;

        // The new timeline takes the video's name, start and duration but the project canvas size,
        // not the video's own frame size.
        var itemData = TimelineFactory.describe(videoItem);
        int projW = project.getSettings().getCanvasWidth();
        int projH = project.getSettings().getCanvasHeight();
        var item = TimelineItem.create(itemData.getName(), itemData.getStart(), itemData.getDuration(), projW, projH);
        // Starts with no clips and no links, so completeMissingItems fills in everything it finds
        // in the timeline's time range.
        FileRef result = new FileRef(item, java.util.List.of(), java.util.List.of());
        result = completeMissingItems(result);

        Path dir = videoItem.getDirectory();
        // The snapshot opens unsaved, next to the video's directory; nothing is written to the
        // timeline database here.
        MainWindow.getInstance().getTabPaneManager().getTabPaneSeed().openFile(result, dir);
    }
    public void openTimeline(TimelineItem item) {
        if (item == null) return;
        MainWindow.getInstance().getTabPaneManager().getTabPaneSeed().openTimeline(item.getId());
    }

    // ── Rename ───────────────────────────────────────────

    public void renameTimeline(TimelineItem item) {
        if (item == null) return;
        String name = DialogStyler.showTextInput(localize(RENAME_TITLE_KEY), localize(RENAME_BODY_KEY), item.getName());
        // A cancelled dialog (null) and a blank name both leave the timeline untouched and send no
        // change notice.
        if (name == null || name.isBlank()) return;
        project.getTimelineDb().update(item.withName(name));
        onChanged.accept(item.getId());
    }

    public void duplicateTimeline(TimelineItem item) {
        if (item == null) return;
        // Reads clips and links from the stored copy, so unsaved edits in an open editor are not
        // carried into the duplicate.
        var original = project.getTimelineDb().loadSnapshot(item.getId());
        if (original == null) return;

        // The copy gets a fresh id from insert and keeps no export path, so exporting it asks for
        // a new target instead of overwriting the original's file.
        TimelineItem copy = TimelineItem.create(
                item.getName() + localize(DUPLICATE_SUFFIX_KEY),
                item.getStartTime(), item.getDuration(), item.getWidth(), item.getHeight());
        // Inserted first because every copied clip and link must point at the new id.
        long newId = project.getTimelineDb().insert(copy);
        for (var clip : original.getClips()) {
            // Column, enabled flag and timing are copied one by one; any clip field not listed
            // here falls back to create's defaults.
            var clipCopy = TimelineClip.create(newId, clip.getEntryId(), clip.getColumn())
                    .withEnabled(clip.isEnabled())
                    .withTiming(clip.getOffset(), clip.getTrimIn(), clip.getTrimOut(), clip.getSpeed(), clip.getVolume());
            project.getTimelineDb().insertClip(clipCopy);
        }
        for (var link : original.getLinks()) {
            var linkCopy = TimelineLink.create(newId, link.getSourceId())
                    .withEnabled(link.isEnabled()).withRange(link.getRangeStart(), link.getRangeEnd());
            project.getTimelineDb().insertLink(linkCopy);
        }
        onChanged.accept(newId);
    }

    public void deleteTimeline(TimelineItem item) {
        if (item == null) return;
        // Every "{name}" in the localized text is replaced with the timeline name.
        String body = localize(CONFIRM_DELETE_BODY_KEY).replace("{name}", item.getName());
        if (!DialogStyler.confirm(localize(CONFIRM_DELETE_TITLE_KEY), body)) return;
        // The id sent after a delete no longer exists; listeners must not try to reload it.
        project.getTimelineDb().delete(item.getId());
        onChanged.accept(item.getId());
    }

    // ── Doplnenie chybajucich RenderLog poloziek a linkov ───────────

    /**
     * Doplni do snapshotu RenderLog polozky, ktore padaju do casoveho rozsahu timeline, a linky
     * pre videozdroje, ktorych rozsah sa prekryva s timeline.
     * Existujuce riadky nikdy neodstranuje. Novu instanciu vrati iba vtedy, ak sa nieco doplnilo;
     * inak vrati povodnu.  */
    public final FileRef completeMissingItems(FileRef beziany) {
        // Range is half-open [tStart, tEnd): a start of 1000 and duration of 500 cover 1000 up to
        // but not including 1500.
        final long tStart = beziany.getTimeline().getStartTime();
        final long tEnd   = tStart + beziany.getTimeline().getDuration();
        // A zero or negative duration gives an empty range, so the input is returned as is.
        if (beziany.getTimeline().getDuration() <= 0) return beziany; // no duration → nothing to match

        List<TimelineClip> newClips = collectRenderLogItems(beziany, tStart, tEnd);
        List<TimelineLink> newLinks = collectMissingLinks(beziany, tStart, tEnd);

        // Both collectors only ever append, so a size change is enough to tell that something was
        // added.
        boolean clipsChanged = newClips.size() != beziany.getClips().size();
        boolean linksChanged = newLinks.size() != beziany.getLinks().size();
        if (!clipsChanged && !linksChanged) return beziany;

        var updated = beziany;
        if (clipsChanged) updated = updated.withClips(newClips);
        if (linksChanged) updated = updated.withLinks(newLinks);
        return updated;
    }

    /**
     * Vrati kopiu zoznamu klipov timeline doplnenu o RenderLog polozky z casoveho rozsahu timeline,
     * ktore este neboli do timeline pridane.
     * Stlpce pridanych klipov sa priraduju postupne od max(existujuci stlpec) + 1.  */
    private List<TimelineClip> collectRenderLogItems(FileRef beziany, long tStart, long tEnd) {
        RenderLogDb logDb = project.getRenderLogDb();
        // With no render-log database, a copy of the existing clips comes back unchanged and no
        // clip counts as new.
        if (logDb == null) return new ArrayList<>(beziany.getClips());

        List<PreviewRequest> prehlady = logDb.findInRange(tStart, tEnd);
        
        // Entry ids already in the timeline; each render-log entry gets at most one clip.
        Set<Long> uzPriradene = new HashSet<>();
        int maxColumn = 0;
        for (var clip : beziany.getClips()) {
            uzPriradene.add(clip.getEntryId());
            if (clip.getColumn() > maxColumn) maxColumn = clip.getColumn();
        }

        List<TimelineClip> klipy = new ArrayList<>(beziany.getClips());
        // New clips take columns after the highest one in use: with existing columns 1 and 4, the
        // added ones get 5, 6, 7. With no clips, numbering starts at 1.
        int nextColumn = maxColumn + 1;

        // Added in the order findInRange returns them, which sets their columns.
        for (PreviewRequest cas : prehlady) {
            if (uzPriradene.contains(cas.getId())) continue;
            klipy.add(TimelineClip.create(beziany.getTimeline().getId(), cas.getId(), nextColumn));
            nextColumn++;
        }
        return klipy;
    }

    /**
     * Vrati kopiu zoznamu linkov timeline doplnenu o linky na videozdroje, ktorych casovy rozsah
     * sa prekryva s timeline a ktore este nie su linkovane.   */
    private List<TimelineLink> collectMissingLinks(FileRef beziany, long tStart, long tEnd) {
        Set<Long> previouslyPresent = new HashSet<>();
        for (var link : beziany.getLinks()) previouslyPresent.add(link.getSourceId());

        List<TimelineLink> links = new ArrayList<>(beziany.getLinks());
        if (project.getRoot() == null) return links;

        // Walks the whole project tree, not only its top level.
        for (SourceNode child : project.getRoot().getChildsRecurse()) {
            if (!(child instanceof VideoSource)) continue;
            // Video sources already linked are skipped, so existing links keep their enabled flag
            // and range.
            if (previouslyPresent.contains(((ProjectItem) child).getId())) continue; // preserve existing
            long start = child.getDateTime().getStartTimeUtc();
            long duration = child.getDateTime().getRawPeriod().getDuration().get();
            // A source with no start time or no duration cannot be placed in time and gets no
            // link.
            if (start <= 0 || duration <= 0) continue;
            // Overlap test for half-open ranges: a source that ends exactly at tStart, or starts
            // exactly at tEnd, is left out.
            if (start + duration <= tStart || start >= tEnd) continue;
            // New links are created with create's defaults; no range is set on them here.
            links.add(TimelineLink.create(beziany.getTimeline().getId(), ((ProjectItem) child).getId()));
        }
        return links;
    }

    // ── Export FCPXML ──────────────────────────────────────────────────

    /**
     * Asks for a target file and writes the timeline as FCPXML, FCP7 xmeml or OTIO,
     * chosen by the file extension.
     *
     * @return the snapshot carrying the chosen export path, or {@code beziany}
     *         unchanged when the dialog is cancelled
     */
    public final FileRef exportTimeline(FileRef beziany, Path itemsContext) {
        var item = beziany.getTimeline();

        // Suggested initial location.
        File initial;
        // A saved export path takes precedence over the generated file name.
        String storedPath = item.getExportPath();
        if (storedPath != null && !storedPath.isBlank()) {
            initial = new File(storedPath);
        } else {
            String base = TextSlugs.slugify(item.getName());
            // Names that slugify to nothing fall back to "timeline", so the suggestion always has
            // a file name before the extension.
            if (base.isEmpty()) base = "timeline";
            // Without an items context the project directory is used.
            File baseDir = itemsContext != null ? itemsContext.toFile() : project.getDirectory().toFile();
            String suggestedExt = AppSettings.getUserPreferences().get(LAST_EXTENSION_KEY, "fcpxml");
            initial = new File(baseDir, base + "." + suggestedExt);
        }

        // Format dialog order: last-used first, remaining after (persisted in user prefs).
        // Apple FCP (FCPXML) stays the universal default when no history exists.
        var fcpxmlF  = new FileChooser.ExtensionFilter("FCPXML (Apple)",             "*.fcpxml");
        var fcp7F    = new FileChooser.ExtensionFilter("XML (FCP7 xmeml)",           "*.xml");
        var otioF    = new FileChooser.ExtensionFilter("OTIO (OpenTimelineIO)",      "*.otio");
        var defaultF = new FileChooser.ExtensionFilter[] { fcpxmlF, fcp7F, otioF };

        // Resolve last-used extension: prefer one from the suggested path,
        // fall back to the persisted preference.
        String hintExt = extensionOf(initial);
        // The suggested path wins, so a timeline exported before reopens on its own last format;
        // the saved preference applies only when that path has no extension.
        if (hintExt == null) {
            hintExt = AppSettings.getUserPreferences().get(LAST_EXTENSION_KEY, null);
        }

        FileChooser.ExtensionFilter[] filters = defaultF;
        if (hintExt != null) {
            FileChooser.ExtensionFilter matched = null;
            for (var f : defaultF) {
                final String h = hintExt;
                // Filter patterns are "*.ext"; the comparison ignores case.
                if (f.getExtensions().stream().anyMatch(p -> p.equalsIgnoreCase("*." + h))) {
                    matched = f; break;
                }
            }
            if (matched != null) {
                // Same order as defaultF, with the match moved to the front: hint "otio" gives
                // OTIO, FCPXML, FCP7.
                var reordered = new FileChooser.ExtensionFilter[defaultF.length];
                reordered[0] = matched;
                int pos = 1;
                for (var f : defaultF) if (f != matched) reordered[pos++] = f;
                filters = reordered;
            }
        }

        File out = ChooserBuilder.chooseSaveFile(localize(EXPORT_TITLE_KEY), initial, filters);
        // Cancelling returns the input snapshot itself, so callers can test identity to see that
        // nothing happened.
        if (out == null) return beziany;

        // Keep the chosen absolute path on the timeline snapshot.
        String newPath = out.getAbsolutePath();
        // The returned snapshot holds the new path even when writing fails; the caller decides
        // whether to persist it.
        FileRef updated = newPath.equals(storedPath) ? beziany : beziany.withTimeline(item.withExportPath(newPath));

        boolean exportOk = false;
        try {
            writeTimelineFile(updated, out);
            exportOk = true;
        } catch (IOException e) {
            LOG.error("Timeline export failed: {}", e.getMessage(), e);
            // Some IOExceptions have no message; toString at least gives the exception class.
            DialogStyler.showError(localize(EXPORT_ERROR_TITLE_KEY),
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }

        // Remember the extension the user picked so the next export opens the
        // format they last used first.
        if (exportOk) {
            // Stored only after a successful write, so a failed export does not change the format
            // shown first next time.
            String lastExt = extensionOf(out);
            if (lastExt != null) {
                AppSettings.getUserPreferences().put(LAST_EXTENSION_KEY, lastExt);
            }
        }
        return updated;
    }

    // ── Export format sticky defaults ───

    /** Custom user-preferences key storing the last-used export extension (no leading dot). */
    private static final String LAST_EXTENSION_KEY = "timeline.export.lastExtension";

    /**
     * Reorder an extension-filter array so the filter whose extensions contain
     * the lowercase extension derived from {@code file}, or else the last-used
     * one, is placed first.
     */
    private static FileChooser.ExtensionFilter[] filtersForFile(File file, FileChooser.ExtensionFilter... defaultFilters) {
        // Reorders filters the same way exportTimeline does inline.
        String ext = extensionOf(file);
        if (ext == null) {
            // No file extension yet — fall back to last-used persisted extension.
            ext = AppSettings.getUserPreferences().get(LAST_EXTENSION_KEY, null);
        }
        if (ext == null) return defaultFilters;

        final String wanted = ext;
        for (FileChooser.ExtensionFilter f : defaultFilters) {
            boolean match = f.getExtensions().stream()
                    .anyMatch(p -> p.equalsIgnoreCase("*." + wanted));
            if (match) {
                FileChooser.ExtensionFilter[] reordered = new FileChooser.ExtensionFilter[defaultFilters.length];
                reordered[0] = f;
                int idx = 1;
                for (FileChooser.ExtensionFilter other : defaultFilters) {
                    if (other != f) reordered[idx++] = other;
                }
                return reordered;
            }
        }
        return defaultFilters;
    }

    /** Extract lowercase extension (without dot) from a file name, or {@code null}. */
    private static String extensionOf(File file) {
        if (file == null) return null;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "name" and "name." both count as having no extension; ".bashrc" gives "bashrc".
        if (dot < 0 || dot == name.length() - 1) return null;
        // Lowercased so stored preferences and filter matches do not depend on the case of the
        // file name.
        return name.substring(dot + 1).toLowerCase();
    }

    /** Remember {@code file}'s extension as the last-used export format. */
    private static void rememberExtension(File file) {
        String ext = extensionOf(file);
        if (ext == null) return;
        AppSettings.getUserPreferences().put(LAST_EXTENSION_KEY, ext);
    }

    /** Vyhodnoti koncovku {@code outFile} a zapise timeline v zodpovedajucom formate na disk. */
    private void writeTimelineFile(FileRef item, File outFile) throws IOException {
        // The file name alone picks the exporter, not the filter chosen in the dialog; "clip.XML"
        // goes to xmeml.
        String name = outFile.getName().toLowerCase();
        if (name.endsWith(".xml")) {
            XmemlExporter.export(project, item, outFile);
        } else if (name.endsWith(".otio")) {
            OtioExporter.export(project, item, outFile);
        } else {
            // .fcpxml and unknown extensions fall back to the Apple FCP default.
            FcpxmlExporter.export(project, item, outFile);
        }
    }

    /**
     * Zozbiera bez duplicit adresare videozdrojov, na ktore odkazuju zapnute linky timeline.
     */
    private List<Path> collectClipDirectories(FileRef item) {
        // Duplicates are found by absolute path, but the path added to the list is the one the
        // source gave.
        Set<Path> seen = new HashSet<>();
        List<Path> dirs = new ArrayList<>();
        for (TimelineLink link : item.getLinks()) {
            // Disabled links add no directory.
            if (!link.isEnabled()) continue;
            SourceNode src = project.getChildById(link.getSourceId());
            if (src == null || !(src instanceof VideoSource)) continue;
            Path dir = src.getDirectory();
            if (dir == null) continue;
            var abs = dir.toAbsolutePath();
            if (seen.add(abs)) dirs.add(dir);
        }
        return dirs;
    }

    public final void revealInFolder(TimelineItem item) {
        if (item == null) return;
        File target;
        // Reveals the last export file when there is one, otherwise the project directory.
        if (item.getExportPath() != null && !item.getExportPath().isBlank()) {
            target = new File(item.getExportPath());
        } else {
            target = project.getDirectory().toFile();
        }
        DesktopFileOpener.revealInFileManager(target.toPath());
    }

    // ── Utils ────────────────────────────────────────────────────────────────────

    private static String localize(String key) {
        // Requires the main window to exist; a missing key fails in the resource lookup.
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

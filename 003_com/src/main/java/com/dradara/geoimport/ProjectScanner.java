package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.project.model.BaseSource;
import com.dradara.app.core.source.FolderSource;
import com.dradara.app.core.source.GpxSource;
import com.dradara.project.model.ImageEntry;
import com.dradara.project.model.ImageItem;
import com.dradara.project.model.RootFolder;
import com.dradara.app.core.source.SourceCollection;
import com.dradara.project.model.SourceList;
import com.dradara.project.model.TelemigerSource;
import com.dradara.project.model.VideoItem;
import com.dradara.app.core.source.entity.FolderSourceModel;
import com.dradara.app.core.source.entity.GpxSourceModel;
import com.dradara.desktop.model.ImageSource;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.MediaFileList;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.app.core.source.entity.VideoSourceModel;
import com.dradara.app.core.source.entity.type.FileExtensions;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.cydebex.text.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сканирует файлы, которые есть в папке проекта, и вносит информацию в базу
 * данных.
 */
public class ProjectScanner {
    /**
     * Static and shared by every scanner instance, so a path ignored once stays ignored for the
     * life of the process, across projects and repeated runs.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProjectScanner.class);
    private static final String LOG_PREFIX = "Project scanner. ";
    private static final ArrayList<String> ignoredPaths = new ArrayList<>();
    /**
     * Only the first run in the process logs the full "Ready" tree; later runs skip it because
     * this flag is static.
     */
    private static boolean firstRun = true;

    private final Project context;
    private final ImportOptions listener;
    private final Cancellation cancelToken;

    private ProjectScanner(Project context, ImportOptions listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ImportOptions.DEFAULT;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private ProjectScanner(Project context) {
        this(context, ImportOptions.DEFAULT, Cancellation.NONE);
    }

    private ScanStatus run() {
        final ImportOptions l = listener;
        RootFolder root = context.getRootFolder();
        // Assumes the root folder is also a FolderSource; the cast throws ClassCastException
        // otherwise.
        ScanStatus result = scanFolder((FolderSource) root);
        if (firstRun) {
            LOG.info(LOG_PREFIX + "Completed: {}", root.getPath());
            logReady((FolderSource) root);
        }
        // Cleared even when the scan was cancelled, so a cancelled first run still suppresses the
        // "Ready" log on later runs.
        firstRun = false;
        return result;
    }

    /**
     * Cancellation from a nested folder is not passed up; the parent loop keeps going and only
     * stops at its own next check, so this can return SUCCESS for a partly scanned tree.
     */
    private ScanStatus scanFolder(FolderSource folder) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // The exists flag is refreshed on every pass, so a folder deleted from disk keeps its
        // sources but is marked missing; new files are only added for folders that still exist.
        folder.getExistsAttr().set(folder.getPath().toFile().exists());
        if (folder.exists()) {
            addSources(folder);
        }
        for (BaseSource s : folder.getSources()) {
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }
            if (s instanceof FolderSource sub) {
                scanFolder(sub);
            } else if (s instanceof ImageEntry entry) {
                // Images only get their exists flag refreshed here; ThumbnailCreator later skips
                // entries whose flag is false.
                entry.getExistsAttr().set(entry.getPath().toFile().exists());
            }
        }
        return ScanStatus.SUCCESS;
    }

    /**
     * Only a directory named exactly ".cache" is skipped; a plain file with that name is still
     * processed.
     */
    private static boolean isCacheDirectory(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        return ".cache".equals(file.getName());
    }

    /**
     * Sorts in place by abstract path name, so sources are added in a stable order. Throws
     * NullPointerException if listFiles returned null, for example on an I/O error.
     */
    private static File[] sortFiles(File[] files) {
        Arrays.sort(files);
        return files;
    }

    private FolderSourceModel createFolderEntry(File file) {
        if (!file.isDirectory()) {
            return null;
        }

        // Relative names assume the file lies under the project file's parent directory. For root
        // "/p" and file "/p/a/b", name is "a/b" and folder is "a"; the +1 skips the separator.
        String rootPath = context.getProjectFile().getParent();

        String path = file.getPath();
        String name = "";
        if (rootPath.length() < path.length()) {
            name = path.substring(rootPath.length() + 1);
        }
        String parent = file.getParent();
        String folder = "";
        if (rootPath.length() < parent.length()) {
            folder = parent.substring(rootPath.length() + 1);
        }

        FolderSourceModel me = new FolderSourceModel();
        me.getFolder().set(folder);
        me.getFileName().set(name);
        me.getFileExt().set("");
        me.getFileType().set("folder");

        return me;
    }

    private MediaFile createFileEntry(File file) {
        if (!file.isFile()) {
            return null;
        }

        String filename = file.getName();
        int pos = filename.lastIndexOf(".");

        // pos <= 0 treats dotfiles such as ".gpx" and names without a dot as having no extension,
        // so they fall to default and return null.
        String ext = pos <= 0 ? "" : filename.substring(pos + 1);

        MediaFile me;
        switch (ext.toLowerCase()) {
            case "gpx":
                me = new GpxSourceModel();
                break;
            case "mp4":
            case "mov":
                me = new VideoSourceModel();
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
            case "gif":
            case "tif":
            case "tiff":
                me = new ImageSource();
                break;
            case "tmg":
                me = new TelemigerSourceModel();
                break;
            default:
                return null;
        }

        String name = file.getName();
        // Strips ".ext" from the name. For "track.GPX", ext is "GPX" with its case kept, and the
        // name becomes "track".
        name = name.substring(0, name.length() - ext.length() - 1);

        String rootPath = context.getProjectFile().getParent();

        String parent = file.getParent();
        String folder = "";
        if (rootPath.length() < parent.length()) {
            folder = parent.substring(rootPath.length() + 1);
        }

        me.getFolder().set(folder);
        me.getFileName().set(name);
        me.getFileExt().set(ext);
        me.getFileType().set(getFileType(ext));
        return me;
    }

    /**
     * Maps a file extension to its source type name.
     */
    private static String getFileType(String ext) {
        // An empty extension means a folder, matching the "folder" type that folder entries get.
        if (TextUtils.isEmpty(ext)) {
            return "folder";
        }
        String lower = ext.toLowerCase();
        // Returns null when the extension is in none of the FileExtensions lists, even if the
        // switch above accepted it.
        return Arrays.asList(FileExtensions.GPX).contains(lower) ? "gpx"
                : Arrays.asList(FileExtensions.VIDEO).contains(lower) ? "video"
                : Arrays.asList(FileExtensions.IMAGE).contains(lower) ? "image"
                : Arrays.asList(FileExtensions.TELEMIGER).contains(lower) ? "telemiger" : null;
    }

    /**
     * Matches by comparing the full path strings exactly, so a difference in case or separators
     * counts as no match.
     */
    private static MediaFile findExisting(FolderSource folder, MediaFileList en, File file) {
        Path folderPath = folder.getPath();

        for (MediaFile entry : en) {
            Path entryPath = folderPath.resolve(entry.getFullName());
            if (file.toString().equals(entryPath.toFile().toString())) {
                return entry;
            }
        }
        return null;
    }

    private static boolean isIgnored(File file) {
        for (String ignored : ignoredPaths) {
            if (ignored.equals(file.toString())) {
                return true;
            }
        }
        return false;
    }

    private static void addIgnored(File file) {
        ignoredPaths.add(file.toString());
    }

    /**
     * Does the same work as createFolderEntry and createFileEntry combined. Anything that is
     * neither a directory nor a regular file returns null and is then ignored.
     */
    private MediaFile createEntry(File file) {
        MediaFile me;

        if (file.isDirectory()) {
            if (!file.isDirectory()) {
                return null;
            }
            String rootPath = context.getProjectFile().getParent();
            String path = file.getPath();
            String name = "";
            if (rootPath.length() < path.length()) {
                name = path.substring(rootPath.length() + 1);
            }
            String parent = file.getParent();
            String folder = "";
            if (rootPath.length() < parent.length()) {
                folder = parent.substring(rootPath.length() + 1);
            }
            me = new FolderSourceModel();
            me.getFolder().set(folder);
            me.getFileName().set(name);
            me.getFileExt().set("");
            me.getFileType().set("folder");
            return me;
        } else if (file.isFile()) {
            if (!file.isFile()) {
                return null;
            }
            String filename = file.getName();
            int pos = filename.lastIndexOf(".");
            String ext = pos <= 0 ? "" : filename.substring(pos + 1);
            switch (ext.toLowerCase()) {
                case "gpx":
                    me = new GpxSourceModel();
                    break;
                case "mp4":
                case "mov":
                    me = new VideoSourceModel();
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                case "bmp":
                case "gif":
                case "tif":
                case "tiff":
                    me = new ImageSource();
                    break;
                case "tmg":
                    me = new TelemigerSourceModel();
                    break;
                default:
                    return null;
            }
            String name = file.getName();
            name = name.substring(0, name.length() - ext.length() - 1);
            String rootPath = context.getProjectFile().getParent();
            String parent = file.getParent();
            String folder = "";
            if (rootPath.length() < parent.length()) {
                folder = parent.substring(rootPath.length() + 1);
            }
            me.getFolder().set(folder);
            me.getFileName().set(name);
            me.getFileExt().set(ext);
            me.getFileType().set(getFileType(ext));
            return me;
        } else {
            return null;
        }
    }

    private void addSources(FolderSource folder) {
        SourceCollection list = folder.getSources();

        MediaFileList entries = null;
        // Each check below is cheaper than the next: in-memory sources, the ignore list, and only
        // then a DB query.
        File[] files = sortFiles(folder.getPath().toFile().listFiles());
        for (File file : files) {
            if (isCacheDirectory(file)) {
                continue;
            }
            BaseSource source = list.findByFile(file);
            if (source != null) {
                continue;
            }

            if (isIgnored(file)) {
                continue;
            }

            // The folder's DB rows are loaded lazily, at most once, unless an insert happens
            // below.
            if (entries == null) {
                entries = context.getProjectStore().findSourcesByFolder(folder);
            }

            MediaFile entry = findExisting(folder, entries, file);

            if (entry == null) {
                entry = createEntry(file);
                if (entry == null) {
                    addIgnored(file);
                    LOG.info(LOG_PREFIX + "Ignore `{}`", file);
                    continue;
                }
                context.getProjectStore()
                    .addSource(entry);

                // Reloaded after the insert so the entry carries what the store assigned, which is
                // read back through findExisting. If the lookup fails, entry is null and
                // createSource ignores the file.
                entries = context.getProjectStore()
                    .findSourcesByFolder(folder);

                entry = findExisting(folder, entries, file);
                LOG.info(LOG_PREFIX + "Add source in DB ({})", entry);
            }

            BaseSource newSource = createSource(context, folder, entry);
            if (newSource == null) {
                // A file becomes permanently ignored in this process when no source class fits,
                // even if it already has a DB row.
                addIgnored(file);
                LOG.info(LOG_PREFIX + "Ignore `{}`", file);
                continue;
            }

            LOG.info(LOG_PREFIX + "Load source `{}` from folder `{}`",
                    newSource.getRelativePath(), folder.getRelativePath());

            // Registered with the telemetry DAO before it is added to the in-memory list.
            registerSource(newSource);

            ((SourceList) list).add(newSource);
        }
    }

    private void registerSource(BaseSource source) {
        context.getProjectStore().getTelemetryDao().add(source);
    }

    /**
     * Chooses the source class by model type; any model not listed here gives null.
     */
    private static BaseSource createSource(Project context, FolderSource folder, MediaFile entry) {
        if (entry instanceof GpxSourceModel gpxEntry) {
            return new GpxSource(context, folder, gpxEntry);
        }
        if (entry instanceof VideoSourceModel videoEntry) {
            return new VideoItem(context, folder, videoEntry);
        }
        if (entry instanceof ImageSource imageEntry) {
            return new ImageItem(context, folder, imageEntry);
        }
        if (entry instanceof TelemigerSourceModel tmgEntry) {
            return new TelemigerSource(context, folder, tmgEntry);
        }
        if (entry instanceof FolderSourceModel folderEntry) {
            return new FolderSource(context, folder, folderEntry);
        }
        return null;
    }

    private void logReady(FolderSource folder) {
        for (BaseSource source : folder.getSources()) {
            LOG.info(LOG_PREFIX + "Ready: {} (id={})", source.getPath(), source.getId());
            if (source instanceof FolderSource sub) {
                logReady(sub);
            }
        }
    }

    /**
     * Uses the same extension rule as createFileEntry: a leading dot or no dot gives "".
     */
    private static String getExtension(File file) {
        String filename = file.getName();
        int pos = filename.lastIndexOf(".");
        return pos <= 0 ? "" : filename.substring(pos + 1);
    }

}

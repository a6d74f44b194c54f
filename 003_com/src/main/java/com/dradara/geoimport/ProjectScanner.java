/*
 * Brings the project's in-memory source tree into line with the files on disk and with the source
 * database. run starts at the root folder. scanFolder records whether each folder and file still
 * exists, calls addSources for folders that exist and recurses into subfolders. addSources lists
 * the folder on disk and skips the .cache directory, files already in the tree and paths
 * remembered as ignored. Each remaining file is matched to the folder's database rows, gets a new
 * row if none matches, and is wrapped in a tree node whose sensors are loaded before it is added.
 * The ignored-path list and the firstRun flag are static, so all scanners in the JVM share them.
 */
package com.dradara.geoimport;

import com.dradara.project.Project;
import com.dradara.gpx.ProgressListener;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceList;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TelemigerSource;
import com.dradara.sensor.VideoSource;
import com.dradara.project.model.Source;
import com.dradara.desktop.model.ImageSource;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.model.attr.FileExtensionAttr;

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
    private static final Logger LOG = LoggerFactory.getLogger(ProjectScanner.class);
    private static final String LOG_PREFIX = "Project scanner. ";
    /**
     * Holds the full path strings of files that produced no entry or no node, so later scans skip
     * them without trying again. Nothing here removes entries, so such a path stays skipped for
     * the life of the JVM.
     */
    private static final ArrayList<String> ignoredPaths = new ArrayList<>();
    /**
     * Only the first run in the JVM logs the Completed line and the full Ready tree. The flag is
     * cleared after every run, even one that was cancelled.
     */
    private static boolean firstRun = true;

    private final Project context;
    private final ProgressListener listener;
    private final Cancellation cancelToken;

    private ProjectScanner(Project context, ProgressListener listener, Cancellation cancelToken) {
        this.context = context;
        this.listener = listener != null ? listener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    private ProjectScanner(Project context) {
        this(context, ProgressListener.NO_OP, Cancellation.NONE);
    }

    private ScanStatus run() {
        final ProgressListener l = listener;
        RootFolderSource root = context.getRoot();
        ScanStatus result = scanFolder((FolderSource) root);
        if (firstRun) {
            LOG.info(LOG_PREFIX + "Completed: {}", root.getPath());
            logReady((FolderSource) root);
        }
        firstRun = false;
        return result;
    }

    private ScanStatus scanFolder(FolderSource folder) {
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // Existence is refreshed on every scan. A folder deleted on disk keeps its node but is
        // flagged missing and gets no new children, while its existing children are still visited.
        folder.getPathExists().set(folder.getPath().toFile().exists());
        if (folder.getPathExists().get()) {
            addSources(folder);
        }
        for (SourceNode s : folder.getChilds()) {
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }
            if (s instanceof FolderSource sub) {
                // The nested result is dropped; the token check at the next iteration is what
                // stops this level after a cancel.
                scanFolder(sub);
            } else if (s instanceof FileSource entry) {
                // Existing files are only re-flagged for existence here; new files are picked up
                // by addSources on the parent folder.
                entry.getPathExists().set(entry.getPath().toFile().exists());
            }
        }
        return ScanStatus.SUCCESS;
    }

    /**
     * Only a directory named exactly .cache matches; a plain file with that name is not skipped.
     */
    private static boolean isCacheDirectory(File file) {
        if (!file.isDirectory()) {
            return false;
        }
        return ".cache".equals(file.getName());
    }

    private static File[] sortFiles(File[] files) {
        // Sorts in place by File's natural pathname order, so entries are added in the same order
        // on every scan.
        Arrays.sort(files);
        return files;
    }

    /**
     * Paths are stored relative to the directory of the project file. For root /p and directory
     * /p/a/b, name is a/b and folder is a; a directory directly under the root gets an empty
     * folder.
     */
    private com.dradara.project.model.FolderSource createFolderEntry(File file) {
        if (!file.isDirectory()) {
            return null;
        }

        String rootPath = context.getProjectFile().getParent();

        String path = file.getPath();
        String name = "";
        // The length guard leaves the field empty when the path is not longer than the root, which
        // keeps substring from reading past the end.
        if (rootPath.length() < path.length()) {
            name = path.substring(rootPath.length() + 1);
        }
        String parent = file.getParent();
        String folder = "";
        if (rootPath.length() < parent.length()) {
            folder = parent.substring(rootPath.length() + 1);
        }

        com.dradara.project.model.FolderSource me = new com.dradara.project.model.FolderSource();
        me.getFolderAttr().set(folder);
        me.getFileNameAttr().set(name);
        me.getExtAttr().set("");
        me.getTypeAttr().set("folder");

        return me;
    }

    /**
     * Maps the extension, ignoring case, to a model type and fills in the relative folder, base
     * name and extension; an unknown extension gives null. For /p/trips/ride.MP4 under root /p,
     * this gives folder trips, name ride and ext MP4.
     */
    private Source createFileEntry(File file) {
        if (!file.isFile()) {
            return null;
        }

        String filename = file.getName();
        int pos = filename.lastIndexOf(".");

        // pos <= 0 treats a name with no dot, or with only a leading dot such as .hidden, as
        // having no extension; a.b.gpx gives gpx.
        String ext = pos <= 0 ? "" : filename.substring(pos + 1);

        Source me;
        switch (ext.toLowerCase()) {
            case "gpx":
                me = new com.dradara.project.model.GpxSource();
                break;
            case "mp4":
            case "mov":
                me = new com.dradara.project.model.VideoSource();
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
        // Strips the extension and its dot: for ride.MP4, the length 8 - 3 - 1 = 4 leaves ride.
        // This is reached only with a non-empty extension, because the empty case returns null in
        // the switch.
        name = name.substring(0, name.length() - ext.length() - 1);

        String rootPath = context.getProjectFile().getParent();

        String parent = file.getParent();
        String folder = "";
        if (rootPath.length() < parent.length()) {
            folder = parent.substring(rootPath.length() + 1);
        }

        me.getFolderAttr().set(folder);
        me.getFileNameAttr().set(name);
        me.getExtAttr().set(ext);
        me.getTypeAttr().set(getFileType(ext));
        return me;
    }

    /**
     * Maps a file extension to its source type name.
     */
    private static String getFileType(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return "folder";
        }
        String lower = ext.toLowerCase();
        // Returns null when the extension is in none of the FileExtensionAttr lists, even if the
        // switch above accepted it.
        return Arrays.asList(FileExtensionAttr.gpxValues).contains(lower) ? "gpx"
                : Arrays.asList(FileExtensionAttr.videoValues).contains(lower) ? "video"
                : Arrays.asList(FileExtensionAttr.imageValues).contains(lower) ? "image"
                : Arrays.asList(FileExtensionAttr.telemigerValues).contains(lower) ? "telemiger" : null;
    }

    /**
     * Resolves each row's file name against the folder path and compares full path strings
     * exactly, so a difference in case means no match. Returns the first match, or null.
     */
    private static Source findExisting(FolderSource folder, com.dradara.project.model.SourceList en, File file) {
        Path folderPath = folder.getPath();

        for (Source entry : en) {
            Path entryPath = folderPath.resolve(entry.getFileName());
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
     * Builds an entry for a directory or a supported file by the same rules as createFolderEntry
     * and createFileEntry. Anything else, such as a path that no longer exists, gives null.
     */
    private Source createEntry(File file) {
        Source me;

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
            me = new com.dradara.project.model.FolderSource();
            me.getFolderAttr().set(folder);
            me.getFileNameAttr().set(name);
            me.getExtAttr().set("");
            me.getTypeAttr().set("folder");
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
                    me = new com.dradara.project.model.GpxSource();
                    break;
                case "mp4":
                case "mov":
                    me = new com.dradara.project.model.VideoSource();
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
            me.getFolderAttr().set(folder);
            me.getFileNameAttr().set(name);
            me.getExtAttr().set(ext);
            me.getTypeAttr().set(getFileType(ext));
            return me;
        } else {
            return null;
        }
    }

    private void addSources(FolderSource folder) {
        SourceList list = folder.getChilds();

        // The folder's database rows are loaded lazily, at most once unless an insert follows, so
        // a folder whose files are all in the tree causes no query.
        com.dradara.project.model.SourceList entries = null;
        File[] files = folder.getPath().toFile().listFiles();
        // listFiles returns null when the path cannot be read as a directory; the folder is then
        // left unchanged.
        if (files == null) {
            LOG.warn(LOG_PREFIX + "Cannot list `{}`", folder.getPath());
            return;
        }
        files = sortFiles(files);
        for (File file : files) {
            if (isCacheDirectory(file)) {
                continue;
            }
            // A file already in the tree is skipped, which keeps repeated scans from adding
            // duplicates.
            SourceNode source = list.findByFile(file);
            if (source != null) {
                continue;
            }

            if (isIgnored(file)) {
                continue;
            }

            if (entries == null) {
                entries = context.getSourceDb().findByFolder(folder);
            }

            Source entry = findExisting(folder, entries, file);

            // With no row yet, a row is created and inserted, then the folder's rows are reloaded
            // and the file is looked up again, so entry is the row read back from the database. If
            // that lookup misses, entry is null and createSource puts the file on the ignored
            // list.
            if (entry == null) {
                entry = createEntry(file);
                if (entry == null) {
                    addIgnored(file);
                    LOG.info(LOG_PREFIX + "Ignore `{}`", file);
                    continue;
                }
                context.getSourceDb()
                    .insert(entry);

                entries = context.getSourceDb()
                    .findByFolder(folder);

                entry = findExisting(folder, entries, file);
                LOG.info(LOG_PREFIX + "Add source in DB ({})", entry);
            }

            SourceNode newSource = createSource(context, folder, entry);
            if (newSource == null) {
                addIgnored(file);
                LOG.info(LOG_PREFIX + "Ignore `{}`", file);
                continue;
            }

            LOG.info(LOG_PREFIX + "Load source `{}` from folder `{}`",
                    newSource.getRelativePath(), folder.getRelativePath());

            // Sensors are loaded before the node joins the tree.
            registerSource(newSource);

            list.add(newSource);
        }
    }

    private void registerSource(SourceNode source) {
        context.getSourceDb().getSensorsDb().loadSensors(source);
    }

    /**
     * Chooses the tree node class from the entry's runtime type; folder rows become FolderSource
     * nodes, which scanFolder later recurses into. A null entry or an unknown type gives null.
     */
    private static SourceNode createSource(Project context, FolderSource folder, Source entry) {
        if (entry instanceof com.dradara.project.model.GpxSource gpxEntry) {
            return new GpxSource(context, folder, gpxEntry);
        }
        if (entry instanceof com.dradara.project.model.VideoSource videoEntry) {
            return new VideoSource(context, folder, videoEntry);
        }
        if (entry instanceof ImageSource imageEntry) {
            return new ImageSource2(context, folder, imageEntry);
        }
        if (entry instanceof TelemigerSourceModel tmgEntry) {
            return new TelemigerSource(context, folder, tmgEntry);
        }
        if (entry instanceof com.dradara.project.model.FolderSource folderEntry) {
            return new FolderSource(context, folder, folderEntry);
        }
        return null;
    }

    private void logReady(FolderSource folder) {
        for (SourceNode source : folder.getChilds()) {
            LOG.info(LOG_PREFIX + "Ready: {} (id={})", source.getPath(), source.getId());
            if (source instanceof FolderSource sub) {
                logReady(sub);
            }
        }
    }

    private static String getExtension(File file) {
        String filename = file.getName();
        int pos = filename.lastIndexOf(".");
        return pos <= 0 ? "" : filename.substring(pos + 1);
    }

}

/*
 * Gathers the desktop export dialogs: save-file pickers for video, PNG image and template output,
 * and a picker over the project's template files. Each file picker reads a last-used directory
 * from a project setting and builds a JavaFX FileChooser through ChooserBuilder. It then hands
 * showSaveDialog to ThreadUtils.runAndWait and, unless the user cancelled, adds an extension from
 * the selected filter. Finally it writes the chosen file's parent directory back to the same
 * setting through the project's setting database. The template picker walks the project directory
 * for template files and offers them after a default entry, while LayerItem, ExportCodec,
 * ExportJob and TemplateItem hold the values these dialogs and their callers pass around.
 */
package com.dradara.desktop.dialogs;

import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.project.Project;
import com.dradara.project.model.Setting;
import com.dradara.sensor.SourceNode;
import com.dradara.preview.TextSlugs;
import com.dradara.common.template.lookup.TemplateLookup;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.export2.AudioPreset;
import com.dradara.desktop.export2.VideoPreset;
import com.dradara.desktop.files2.ThreadUtils;
import com.dradara.desktop.tasks.ScannerTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.Callable;

import javafx.scene.Scene;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportDialogs {

    protected final static Logger log = LoggerFactory.getLogger(ExportDialogs.class);

    /**
     * Pairs a layer with the name, display title and index it is exported under; file is the only
     * mutable field and stays null until setFile is called.
     */
    public static class LayerItem {

        private final String name;
        private final String title;
        private final Layer layer;
        private final int index;
        private File file;

        public LayerItem(String name, String title, Layer layer, int index) {
            this.name = name;
            this.title = title;
            this.layer = layer;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public Layer getLayer() {
            return layer;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Lists and choice controls that render items via toString show the title rather than the
         * name.
         */
        @Override
        public String toString() {
            return getTitle();
        }

    }

    /**
     * Passes no codec, so the chooser offers both the MOV and MP4 filters, and a file without a
     * selected filter gets ".mp4".
     */
    private static File chooseVideoFile(Project project, Mixel grp, LayerItem layerItem) {
        return chooseVideoFileWithCodec(project, grp, layerItem, null);
    }

    /**
     * Describes one output format: codec is the identifier, title is what toString shows, and
     * extension is kept without a leading dot because chooseVideoFileWithCodec prepends one.
     */
    public static class ExportCodec {

        private final String codec;
        private final String title;
        private final String extension;

        public ExportCodec(String codec, String title, String extension) {
            this.codec = codec;
            this.title = title;
            this.extension = extension;
        }

        public String getCodec() {
            return codec;
        }

        public String getTitle() {
            return title;
        }

        public String getExtension() {
            return extension;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * chooseVideoFileWithCodec compares codecs with ==, so only these two instances narrow the
     * chooser to a single filter; an equal ExportCodec built elsewhere gets both filters.
     */
    public static final ExportCodec MP4_CODEC = new ExportCodec("mp4", "MP4 (H.264)", "mp4");
    public static final ExportCodec MOV_CODEC = new ExportCodec("mov", "MOV (QuickTime QTRLE)", "mov");

    /**
     * Settings for one export run: the layer, time range, codec and frame rate are fixed at
     * construction, while the output file, presets and audio flag can be changed afterwards.
     */
    public static class ExportJob {

        private final LayerItem layerItem;
        private final long startTime;
        private final long endTime;
        private final ExportCodec codec;
        private final double frameRate;
        private File file;
        /**
         * Values a job starts with unless the setters override them: medium video preset, audio
         * copied, audio on.
         */
        private VideoPreset videoPreset = VideoPreset.MEDIUM;
        private AudioPreset audioPreset = AudioPreset.COPY;
        private boolean audioEnabled = true;

        public ExportJob(LayerItem layerItem, long startTime, long endTime, ExportCodec codec, double frameRate) {
            this.layerItem = layerItem;
            this.startTime = startTime;
            this.endTime = endTime;
            this.codec = codec;
            this.frameRate = frameRate;
        }

        public LayerItem getLayerItem() {
            return layerItem;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public ExportCodec getCodec() {
            return codec;
        }

        public double getFrameRate() {
            return frameRate;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        public VideoPreset getVideoPreset() {
            return videoPreset;
        }

        public void setVideoPreset(VideoPreset videoPreset) {
            this.videoPreset = videoPreset;
        }

        public AudioPreset getAudioPreset() {
            return audioPreset;
        }

        public void setAudioPreset(AudioPreset audioPreset) {
            this.audioPreset = audioPreset;
        }

        public final boolean isAudioEnabled() {
            return audioEnabled;
        }

        public void setAudioEnabled(boolean audioEnabled) {
            this.audioEnabled = audioEnabled;
        }
    }

    /**
     * Adds a TemplateItem for every file in dir whose fileDigest result equals "vttp" ignoring
     * case, then recurses into each subdirectory. Entries are sorted by File ordering first, so a
     * directory's own templates appear by name before those of its subdirectories, which are
     * visited depth-first in the same order.
     */
    private static final void collectTemplates(Project project, File dir, ArrayList<TemplateItem> templateItems) {
        // A missing path or a plain file contributes nothing, which also ends the recursion.
        if (!dir.isDirectory() || !dir.exists()) {
            return;
        }
        String path = project.getProjectDirectoryPath();
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile()) {
                if ("vttp".equalsIgnoreCase(ScannerTask.fileDigest(file))) {
                    String name = file.getName();
                    // Drops the last five characters, the length of ".vttp", so "intro.vttp" gives
                    // the name "intro".
                    name = name.substring(0, name.length() - 5);
                    // Relies on file lying under the project directory: the prefix plus one
                    // separator is cut off, so project path /p and file /p/news/intro.vttp give
                    // "news/intro" once the extension is removed.
                    String fpath = file.getAbsolutePath().substring(path.length() + 1);
                    fpath = fpath.substring(0, fpath.length() - 5);
                    TemplateItem item = new TemplateItem(name, fpath, file);
                    templateItems.add(item);
                }
            }
        }
        // Subdirectories are walked in a second pass so their templates never interleave with the
        // current directory's files.
        for (File file : files) {
            if (file.isDirectory()) {
                collectTemplates(project, file, templateItems);
            }
        }

    }

    /**
     * Each key serves both as a resource key for localize and as the setting name that remembers
     * the last directory for one export kind.
     */
    public static final String VIDEO_KEY = "Source.Dialog.Export.Video";
    public static final String VIDEO_TITLE_KEY = "Source.Dialog.Export.Video.title";
    public static final String DIALOG_KEY = "Source.Dialog";
    public static final String EXPORT_KEY = DIALOG_KEY + ".Export";
    public static final String IMAGE_KEY = "Source.Dialog.Export.Image";
    public static final String IMAGE_TITLE_KEY = "Source.Dialog.Export.Image.title";
    public static final String TEMPLATE_KEY = "Source.Dialog.Export.Template";
    public static final String TEMPLATE_TITLE_KEY = "Source.Dialog.Export.Template.title";
    public static final String TEMPLATE_APPLY_KEY = "Source.Dialog.Export.Template.Apply";
    private static final String TEMPLATE_APPLY_DEFAULT_KEY = TEMPLATE_APPLY_KEY + ".default";
    /**
     * Built during class initialization, so these localize calls need MainWindow.getInstance() to
     * return a window with its localized strings before ExportDialogs is first used. This default
     * item has no file.
     */
    public static final TemplateItem DEFAULT_TEMPLATE = new TemplateItem("default", localize(TEMPLATE_APPLY_DEFAULT_KEY), null);
    private static final String TEMPLATE_APPLY_TITLE_KEY = TEMPLATE_APPLY_KEY + ".title";
    private static final String APPLY_TITLE = localize(TEMPLATE_APPLY_TITLE_KEY);
    private static final String TEMPLATE_APPLY_MESSAGE_KEY = TEMPLATE_APPLY_KEY + ".message";
    private static final String APPLY_MESSAGE = localize(TEMPLATE_APPLY_MESSAGE_KEY);

    /**
     * Returns the chosen file with an extension, or null when the dialog is cancelled.
     * initialCodec limits the offered filters and supplies the fallback extension; grp is read
     * only when layerItem is null, to name the file after the group.
     */
    public static File chooseVideoFileWithCodec(Project project, Mixel grp, LayerItem layerItem,
            ExportCodec initialCodec) {
        MainWindow mw = MainWindow.getInstance();
        Scene scene = mw.getStage().getScene();
        FileChooser.ExtensionFilter mp4Filter = new FileChooser.ExtensionFilter("mp4 (*.mp4)", "*.mp4");
        FileChooser.ExtensionFilter movFilter = new FileChooser.ExtensionFilter("QuickTime (*.mov)", "*.mov");
        JFileChooser fc = new JFileChooser();
        String home = fc.getFileSystemView().getDefaultDirectory().toString();
        // The home directory is the value used when the setting does not exist yet.
        Setting setting = project.getSettings().getOrCreateSetting(VIDEO_KEY, home);
        String dir = setting.getValue();
        // A remembered directory that has since been removed falls back to home.
        if (!new File(dir).exists()) {
            dir = home;
        }
        File initialDir = new File(dir);
        String name;
        if (layerItem != null) {
            Layer layer = layerItem.getLayer();
            Optional<String> fileOpt = layer == null ? Optional.empty()
                    : project.getSettings().getLayerExportFilePath(layer.getUid());
            String savedFile = fileOpt.orElse(null);
            // A previously saved export path for this layer wins: its existing parent becomes the
            // start directory and its last extension is dropped, so "/out/clip.final.mov" starts
            // in /out with name "clip.final"; dot > 0 keeps a name like ".mov" whole.
            if (savedFile != null && !savedFile.isEmpty()) {
                File savedF = new File(savedFile);
                if (savedF.getParentFile() != null && savedF.getParentFile().exists()) {
                    initialDir = savedF.getParentFile();
                }
                String fname = savedF.getName();
                int dot = fname.lastIndexOf('.');
                name = dot > 0 ? fname.substring(0, dot) : fname;
            } else {
                // Without a saved path the name comes from the layer title, or the item title when
                // there is no layer, else the layer's short name, then gets slugified; an empty
                // slug becomes "layer".
                String layerTitle = layer == null ? layerItem.getTitle() : layer.getTitle().get();
                name = layerTitle != null && !layerTitle.isEmpty() ? layerTitle
                        : layer == null ? "layer" : layer.getShortName();
                name = TextSlugs.slugify(name);
                if (name.isEmpty()) {
                    name = "layer";
                }
            }
        } else {
            name = grp.getName().get();
        }
        ChooserBuilder.Builder builder = ChooserBuilder
                .create()
                .title(localize(VIDEO_TITLE_KEY))
                .initialDirectory(initialDir);
        // Offers MOV alone, MP4 alone, or both with MOV listed first when no known codec is given.
        if (initialCodec != null && initialCodec == MOV_CODEC) {
            builder = builder.initialFileName(name).extensionFilters(movFilter);
        } else if (initialCodec != null && initialCodec == MP4_CODEC) {
            builder = builder.initialFileName(name).extensionFilters(mp4Filter);
        } else {
            builder = builder.initialFileName(name).extensionFilters(movFilter, mp4Filter);
        }
        FileChooser fileChooser = builder.build();
        Callable<File> dialog = () -> {
            return fileChooser.showSaveDialog(scene.getWindow());
        };
        // Blocks until the dialog closes and yields the picked file, or null on cancel.
        File file = ThreadUtils.runAndWait(dialog);
        if (file == null) {
            return null;
        }
        // The selected filter decides the extension; with none selected the codec's extension, or
        // mp4, is appended.
        FileChooser.ExtensionFilter ef = fileChooser.getSelectedExtensionFilter();
        if (ef != null) {
            file = ChooserBuilder.withExtension(file, ef);
        } else {
            String ext = initialCodec != null ? initialCodec.getExtension() : "mp4";
            file = new File(file.getAbsoluteFile() + "." + ext);
        }
        // Only the directory is remembered, under VIDEO_KEY, and it is persisted at once; the
        // per-layer export path read above is not updated here.
        setting.setValue(new File(file.getParent()).getAbsolutePath());
        project.getSettingDb().saveSetting(setting);
        return file;
    }

    /**
     * Follows the video picker's flow with a single PNG filter and ".png" as fallback extension;
     * the stored directory is passed to the chooser as read, and the file is named after the
     * group.
     */
    public static File chooseImageFile(Project project, SourceNodeGroup grp) {
        MainWindow mw = MainWindow.getInstance();
        Scene scene = mw.getStage().getScene();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PNG format (*.png)", "*.png");
        JFileChooser fc = new JFileChooser();
        String home = fc.getFileSystemView().getDefaultDirectory().toString();
        Setting setting = project.getSettings().getOrCreateSetting(IMAGE_KEY, home);
        String dir = setting.getValue();
        FileChooser fileChooser = ChooserBuilder
                .create()
                .title(localize(IMAGE_TITLE_KEY))
                .initialDirectory(new File(dir))
                .initialFileName(grp.getName().get())
                .extensionFilters(filter)
                .build();
        Callable<File> dialog = () -> {
            File file = fileChooser.showSaveDialog(scene.getWindow());
            return file;
        };
        File file = ThreadUtils.runAndWait(dialog);
        if (file == null) {
            return null;
        }
        FileChooser.ExtensionFilter ef = fileChooser.getSelectedExtensionFilter();
        if (ef != null) {
            file = ChooserBuilder.withExtension(file, ef);
        } else {
            file = new File(file.getAbsoluteFile() + ".png");
        }
        setting.setValue(new File(file.getParent()).getAbsolutePath());
        project.getSettingDb().saveSetting(setting);
        return file;
    }

    /**
     * Asks for a template target, defaulting to the project directory instead of the user's home.
     */
    public static File chooseTemplateFile(Project project, SourceNodeGroup grp) {
        MainWindow mw = MainWindow.getInstance();
        Scene scene = mw.getStage().getScene();
        // Unlike the other pickers, the fallback directory is the project directory, and ".vttp"
        // is the fallback extension.
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(
                "Dradara Template (*.vttp)",
                "*.vttp");
        String home = project.getProjectDirectoryPath();
        Setting setting = project.getSettings().getOrCreateSetting(TEMPLATE_KEY, home);
        String dir = setting.getValue();
        String name = grp.getName().get();
        FileChooser fileChooser = ChooserBuilder
                .create()
                .title(localize(TEMPLATE_TITLE_KEY))
                .initialDirectory(new File(dir))
                .initialFileName(name)
                .extensionFilters(filter)
                .build();
        Callable<File> dialog = () -> {
            File file = fileChooser.showSaveDialog(scene.getWindow());
            return file;
        };
        File file = ThreadUtils.runAndWait(dialog);
        if (file == null) {
            return null;
        }
        FileChooser.ExtensionFilter ef = fileChooser.getSelectedExtensionFilter();
        if (ef != null) {
            file = ChooserBuilder.withExtension(file, ef);
        } else {
            file = new File(file.getAbsoluteFile() + ".vttp");
        }
        setting.setValue(new File(file.getParent()).getAbsolutePath());
        project.getSettingDb().saveSetting(setting);
        return file;
    }

    /**
     * One entry of the template picker: name identifies it, title is what the list shows, and file
     * is null for the plain default entry.
     */
    public static final class TemplateItem {

        private final String name;
        private final String title;
        private final File file;

        public TemplateItem(String name, String title, File file) {
            this.name = name;
            this.title = title;
            this.file = file;
        }

        public final String getName() {
            return name;
        }

        public final String getTitle() {
            return title;
        }

        public final File getFile() {
            return file;
        }

        @Override
        public final String toString() {
            return getTitle();
        }

    }

    /**
     * Calls the public overload with no node, so the first entry is DEFAULT_TEMPLATE.
     */
    private static TemplateItem listTemplates(Project project) {
        return listTemplates(project, (SourceNode) null);
    }

    /**
     * Shows the template picker for the project's templates. The first entry
     * is the default template; when {@code sourceNode} has a template of its
     * own, that entry carries its file and shows where it is located.
     *
     * @param project    the current project.
     * @param sourceNode the node being exported, may be {@code null}.
     * @return the template chosen in the dialog.
     */
    public static TemplateItem listTemplates(Project project, SourceNode sourceNode) {
        File projectDir = new File(project.getProjectDirectoryPath());
        TemplateItem first = DEFAULT_TEMPLATE;
        // When the lookup finds a template for the node, the first entry keeps the name "default"
        // but carries that file, and its label is the localized default text followed by the scope
        // label in parentheses.
        if (sourceNode != null) {
            TemplateLookup.TemplateInfo ti =
                    TemplateLookup.find(sourceNode, AppSettings.createTemplateSources());
            if (ti != null) {
                String scope = templateLabel(ti, project);
                String label = localize(TEMPLATE_APPLY_DEFAULT_KEY) + " (" + scope + ")";
                first = new TemplateItem("default", label, ti.getFile());
            }
        }
        ArrayList<TemplateItem> items = new ArrayList<>();
        items.add(first);
        // The default entry stays at index zero, ahead of every template found under the project
        // directory, and is also passed as the preselected choice.
        collectTemplates(project, projectDir, items);
        return DialogStyler.showChoice(APPLY_TITLE, APPLY_MESSAGE,
                items, first);
    }

    /**
     * Builds a label of the form {@code <scope>/<relative-path>}, where
     * {@code scope} is {@code project}, {@code user} or {@code system} and
     * the path is relative to that scope's template directory. Falls back to
     * the plain file name.
     */
    private static String templateLabel(TemplateLookup.TemplateInfo ti, Project project) {
        java.nio.file.Path root;
        String scope;
        // Picks the base directory and tag for the template's scope; any other scope uses the bare
        // file name.
        switch (ti.getScope()) {
            case PROJECT:
                root = project.getDirectory();
                scope = "project";
                break;
            case USER:
                root = AppSettings.getUserTemplatesDir();
                scope = "user";
                break;
            case SYSTEM:
                root = AppSettings.getSystemTemplatesDir();
                scope = "system";
                break;
            default:
                return ti.getFile().getName();
        }
        java.nio.file.Path path = ti.getFile().toPath();
        String rel;
        // A scope with no root is labelled by file name only; backslashes become slashes so labels
        // look the same on every platform. For example, user root /u/t and file /u/t/news/a.vttp
        // give "<user>/news/a.vttp".
        if (root != null && path.startsWith(root)) {
            rel = root.relativize(path).toString().replace('\\', '/');
        } else {
            rel = ti.getFile().getName();
        }
        return "<" + scope + ">/" + rel;
    }

    /**
     * Resolves a resource key through the main window's localized strings, so the main window
     * instance must already exist.
     */
    public static String localize(String s) {
        MainWindow mw = MainWindow.getInstance();
        return mw.getLocalized().getString(s);
    }

}

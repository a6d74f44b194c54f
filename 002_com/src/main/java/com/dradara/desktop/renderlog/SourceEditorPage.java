/*
 * Provides the editing page for one video or GPX source: it builds a layer group for the source
 * from JSON saved in the project's mixel store, or from a template when none is stored, and shows
 * it in a canvas driven by a controller and mouse handler. A repeating 50 ms poll, locked on the
 * group, keeps an unsaved-changes flag and refreshes the controller when the child list changes.
 * Saving writes the group back as JSON and resets the baseline the poll compares against. Each
 * export first copies the group through a JSON round trip, so rendering works on a copy while
 * editing goes on. Video and layer exports queue a render task; the image export writes a PNG at
 * once and records it in the render log.
 */
package com.dradara.desktop.renderlog;

import com.dradara.clip.ClipState;
import com.dradara.plugin.template.MixelTemplateLoader;
import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.preview.LayerExportSettings;
import com.dradara.preview.PreviewRequest;
import com.dradara.preview.TextSlugs;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;
import com.dradara.sensor.db.MixelProvider;
import com.dradara.sensor.db.RenderLogDb;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.export2.ExportDialog;
import com.dradara.desktop.export2.VideoPreset;
import com.dradara.desktop.tasks.render.VideoRenderTask;
import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.dialogs.ExportDialogs.ExportCodec;
import com.dradara.desktop.dialogs.ExportDialogs.ExportJob;
import com.dradara.desktop.dialogs.ExportDialogs.LayerItem;
import com.dradara.desktop.dialogs.ExportDialogs.TemplateItem;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.mixel.MixelBrowserLauncher;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.desktop.mixel.MixelTemplateFactory;
import com.dradara.desktop.mixel.MixelMouseHandler;
import com.dradara.desktop.app.Dismissable;
import com.dradara.desktop.app.DisplayHost;
import com.dradara.desktop.app.Executable;
import com.dradara.desktop.app.ForceSaveable;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.Lifecycle;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.app.Restorable;
import com.dradara.desktop.app.SourcedPage;
import com.dradara.desktop.settings4.AppSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.layout.BorderPane;

import javax.imageio.ImageIO;

import org.cydebex.core.state.State;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page bound to one source node, acting as host for its layer group, its canvas and its display
 * controller.
 */
public class SourceEditorPage //
        extends SourcedPage<BorderPane> //
        implements IdentifiedPage<BorderPane>, Executable, Restorable, Dismissable, MixelHost, DisplayHost, //
        ForceSaveable, Lifecycle {

    private static final Logger logger = LoggerFactory.getLogger(SourceEditorPage.class);

    public static final String pageName = "SourceEditor";

    /**
     * Keys are built by appending, so titleKey is "SourceEditor.title" and trackTitleKey is
     * "SourceEditor.title.track".
     */
    public static final String titleKey = pageName + ".title";

    public static final String trackTitleKey = titleKey + ".track";
    private final ReadOnlyStringProperty trackTitle = localizedProperty(trackTitleKey);

    public static final String videoTitleKey = titleKey + ".video";
    private final ReadOnlyStringProperty videoTitle = localizedProperty(videoTitleKey);

    public static final String telemigerTitleKey = titleKey + ".telemiger";
    private final ReadOnlyStringProperty telemigerTitle = localizedProperty(telemigerTitleKey);

    /**
     * Page title; the constructor binds it only for video and GPX sources, so any other source
     * type leaves it unbound.
     */
    private final SimpleStringProperty title = new SimpleStringProperty();

    private final SourceNodeGroup mixel;

    private final BorderPane pane;

    private final DevicePanel mixelCanvas;

    /**
     * Written only on the JavaFX thread through Platform.runLater, while the poll that decides its
     * value runs elsewhere.
     */
    private final BooleanProperty needToSave = new SimpleBooleanProperty(false);

    private final MixelController mixelManager;

    private final ClipState mixelContext;

    /**
     * Group state at the last save, or at the first poll if nothing has been saved since; changes
     * are always measured against this baseline.
     */
    private Mixel.MixelState lastState;
    /**
     * Session value the poll last handled; the change check is skipped while the group reports the
     * same session.
     */
    private long lastSession;
    /**
     * Child list as last seen by the poll, compared by identity to spot added, removed or
     * reordered children.
     */
    private State[] lastChilds = new State[0];

    public SourceEditorPage(SourceNode source) {
        super(source);

        if (source instanceof VideoSource) {
            // The binding depends only on videoTitle, so it recomputes when the localized text
            // changes but not when the source is renamed; a text of "Video: {source}" with source
            // title "ride1" yields "Video: ride1".
            title.bind(Bindings.createStringBinding(() -> videoTitle.get().replace("{source}", source.getTitle()),
                    videoTitle));
        } else if (source instanceof GpxSource) {
            title.bind(Bindings.createStringBinding(() -> trackTitle.get().replace("{source}", source.getTitle()),
                    trackTitle));
        }

        this.mixelContext = new ClipState(source, true);
        // Reads the stored model for this source; a JSON parse failure is only logged and leaves
        // dataJson null, so the group falls back to the template path below.
        com.dradara.project.model.Mixel model = getProject().getMixelModelDb().findSource(source);
        JSONObject dataJson = null;
        if (model != null) {
            try {
                String str = model.getDataAttr().get();
                dataJson = new JSONObject(str);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        SourceNodeGroup mix = new SourceNodeGroup(mixelContext);
        mix.getName().set(source.getTitle());
        mix.getVisibleBackground().set(true);

        // Stored JSON takes priority; only a source with no stored or readable data is set up from
        // a template.
        if (dataJson != null) {
            mix.fromJSON(dataJson);
        } else {
            initMixel(mix);
        }

        this.mixelCanvas = new DevicePanel(getProject(), mix);
        addChildren(this.mixelCanvas);

        this.pane = new BorderPane();
        pane.setCenter(this.mixelCanvas.getPane());

        MixelTitleKeys keyService = new MixelTitleKeys();
        // The controller is refreshed at once so its view of the group matches the loaded children
        // before the first poll.
        this.mixelManager = new MixelController(getProject(), keyService, mix);
        this.mixelManager.refresh();

        new MixelMouseHandler(this.mixelManager, //
                this.mixelCanvas.getMixelCanvasSeed());

        this.mixel = mix;

        MixelBrowserLauncher.showOnce();

        // Poll for unsaved changes and for changes of the child list
        scheduleRepeating(50L, () -> {
            synchronized (mix) {
                updateNeedToSave();

                // The list is copied each tick; a refresh is posted only when its length or any
                // element identity differs from the previous copy.
                State[] newChilds = mix.getChilds().toArray();
                if (!sameChilds(newChilds, lastChilds)) {
                    lastChilds = newChilds;
                    Platform.runLater(mixelManager::refresh);
                }
            }
        });
    }

    /**
     * Performs the same identity check and refresh as the poll, but without taking the lock on the
     * group.
     */
    private void updateChilds() {
        State[] ninf = mixel.getChilds().toArray();
        if (sameChilds(ninf, lastChilds)) {
            return;
        }
        lastChilds = ninf;
        Platform.runLater(mixelManager::refresh);
    }

    /**
     * Element-wise reference comparison: [a, b] vs [a, b] gives true; [a, b] vs [b, a] gives false
     * even though both hold the same objects.
     */
    private static boolean sameChilds(State[] a, State[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public BorderPane getPane() {
        return pane;
    }

    @Override
    public SourceNodeGroup getMixel() {
        return mixel;
    }

    public MixelController getMixelManager() {
        return mixelManager;
    }

    @Override
    public MixelCanvasView getMixelCanvasSeed() {
        return mixelCanvas.getMixelCanvasSeed();
    }

    @Override
    public String getPageId() {
        // The page id is the source's numeric id as text, which requires the source to be a
        // ProjectItem, or the cast fails.
        return String.valueOf(((ProjectItem) getSource()).getId());
    }

    @Override
    public String getPageName() {
        return pageName;
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    @Override
    public DisplayPage getDisplayGroup() {
        // The mixel controller doubles as the page's display group.
        return mixelManager;
    }

    @Override
    public ReadOnlyBooleanProperty needToSaveProperty() {
        return needToSave;
    }

    /**
     * Template setup is delegated to the factory with the group and this page's source.
     */
    private void initMixel(SourceNodeGroup mix) {
        MixelTemplateFactory.reportMissingTemplate(mix, getSource());
    }

    /**
     * The first call only records the baseline and returns. Later calls do nothing until the
     * session changes, then ask for the changes since the baseline and set the flag when they
     * include "saveable". For example, session 7 becoming 8 with a saveable change posts true. The
     * flag is posted only when the value differs.
     */
    private void updateNeedToSave() {
        Mixel mixel = getMixel();
        long session = mixel.getSession();
        if (lastState == null) {
            lastSession = session;
            lastState = mixel.getState();
            return;
        }

        if (lastSession == session) {
            return;
        }

        lastSession = session;

        // The baseline is not advanced here, so an edit that is later undone can clear the flag
        // again on a later poll.
        Mixel.MixelChanges subtract = mixel.getMixelChanges(lastState);

        boolean needToSave = subtract.hasChanged("saveable");

        if (this.needToSave.get() != needToSave) {
            Platform.runLater(() -> this.needToSave.set(needToSave));
        }
    }

    @Override
    public void save() {
        // Holds the group lock so the poll cannot run updateNeedToSave between writing the model
        // and resetting the baseline.
        SourceNodeGroup mix = getMixel();
        synchronized (mix) {
            MixelProvider provider = getProject().getMixelModelDb();
            com.dradara.project.model.Mixel model = provider.findSource(getSource());
            // First save for this source creates a new model for it.
            if (model == null) {
                model = new com.dradara.project.model.Mixel(getSource());
            }

            JSONObject json = mix.toJSON();
            // Stored as JSON indented by two spaces; the constructor reads this same text back
            // with new JSONObject.
            model.getDataAttr().set(json.toString(2));
            provider.save(model);

            this.lastState = mix.getState();
            // Resetting the session to 0 gets the next call past the equal-session early return,
            // unless the group's session is itself 0. The diff is then taken against the state
            // just saved, which clears the flag.
            this.lastSession = 0;

            updateNeedToSave();
        }
    }

    @Override
    public final void forceSave() {
        // Only writes a debug log entry; the group is not written anywhere.
        logger.debug("Save As...");
    }

    @Override
    public final void dismiss() {

        // duplicate(false) plus a JSON round trip gives the render task a group it can use without
        // sharing the edited one; the name is copied separately.
        SourceNodeGroup mix = new SourceNodeGroup(mixelContext.duplicate(false));
        mix.fromJSON(getMixel().toJSON());
        mix.getName().set(getMixel().getName());

        // A null job means the dialog was closed without confirming, and nothing is queued.
        ExportJob job = ExportDialog.showVideoExportDialog(getProject(), mix);
        if (job == null) {
            return;
        }

        File file = ExportDialogs.chooseVideoFileWithCodec(getProject(), mix,
                null, job.getCodec());
        if (file == null) {
            return; // Click cancel
        }
        job.setFile(file);

        int width = mix.getSize().getWidthInt();
        int height = mix.getSize().getHeightInt();
        // Whole-group export: the three layer fields are null, the size is the full group size and
        // the offset is 0,0.
        VideoRenderTask task = new VideoRenderTask(this, getProject(), mix, job.getFile(),
                ((ProjectItem) getSource()).getId(), null, null, null,
                isExportKind(job.getCodec()), width, height, 0, 0);

        // Apply ExportDialog parameters to task
        task.setFrameRate(job.getFrameRate());
        task.setRange(job.getStartTime(), job.getEndTime());
        task.setExportSettings(job);

        getDradara().getProcessorTask().addTask(task);

        // The task list panel is brought forward only when the page's "showTaskListPanel" setting
        // is on.
        if (AppSettings.getBoolean(pageName, "showTaskListPanel")) {
            getDradara().getTabPaneManager().activatePage("TaskListPanel");
        }
    }

    /**
     * Check if codec is the MOV export codec.
     */
    private static boolean isExportKind(ExportCodec codec) {
        return codec != null && codec == ExportDialogs.MOV_CODEC;
    }

    @Override
    public final void restore() {
        // Opens the layer export dialog with no preselected layer.
        exportLayer(null);
    }

    /**
     * The layer's uid, when given, is passed to the dialog as its preset. The user must confirm
     * the dialog, pick a layer and pick a file; any cancel returns before anything is queued.
     */
    public final void exportLayer(Layer layer) {
        // Clone the full mixel
        SourceNodeGroup mix = new SourceNodeGroup(mixelContext.duplicate(false));
        mix.fromJSON(getMixel().toJSON());
        mix.getName().set(getMixel().getName());

        String presetId = layer != null ? layer.getUid() : null;
        ExportJob job = ExportDialog.showExportDialogForLayer(getProject(), mix,
                ExportDialog.ExportScope.LAYER, presetId);
        if (job == null || job.getLayerItem() == null) {
            return; // User cancelled or no layer selected
        }

        File file = ExportDialogs.chooseVideoFileWithCodec(getProject(), mix,
                job.getLayerItem(), job.getCodec());
        if (file == null) {
            return; // Click cancel
        }
        job.setFile(file);

        // The chosen file is stored on both the job and its layer item.
        job.getLayerItem().setFile(file);

        // Save last export path for this layer
        Layer resolvedLayer = job.getLayerItem().getLayer();
        // At this point a file has been chosen but no task is queued and no path is remembered.
        if (resolvedLayer == null) {
            logger.warn("exportLayer: selected layer item has no layer");
            return;
        }
        // Remembered per layer uid; exportLayerWithOptions uses this path when no request path is
        // given.
        getProject().getSettings().setLayerExportFilePath(resolvedLayer.getUid(), file.getAbsolutePath());

        // Remove every layer except the one selected in the dialog
        for (Layer child : mix.getChilds()) {
            if (child != resolvedLayer) {
                mix.getChilds().remove(child);
            }
        }

        // Size is read before the group is shrunk, so the task receives the full canvas size along
        // with the layer's offset.
        int width = mix.getSize().getWidthInt();
        int height = mix.getSize().getHeightInt();

        // Remember the layer position, then move the layer to the origin and fit the mixel to its size
        int x = resolvedLayer.getPositionInParent().getXInt();
        int y = resolvedLayer.getPositionInParent().getYInt();
        // For example, a 300x100 layer at (120, 40) in a 1920x1080 group becomes a 300x100 group
        // with the layer at 0,0; the task gets 1920, 1080, 120, 40.
        resolvedLayer.getPositionInParent().set(0.0, 0.0);
        mix.getSize().set(resolvedLayer.getSize());

        VideoRenderTask task = new VideoRenderTask(this, getProject(), mix, job.getFile(),
                ((ProjectItem) getSource()).getId(), resolvedLayer.getUid(), resolvedLayer.getName().get(),
                resolvedLayer.getDisplayName(),
                isExportKind(job.getCodec()), width, height, x, y);

        task.setFrameRate(job.getFrameRate());

        task.setRange(job.getStartTime(), job.getEndTime());

        // Apply ExportDialog parameters to task
        task.setExportSettings(job);

        getDradara().getProcessorTask().addTask(task);

        if (AppSettings.getBoolean(pageName, "showTaskListPanel")) {
            getDradara().getTabPaneManager().activatePage("TaskListPanel");
        }
    }

    private void exportLayerAuto(Layer layer) {
        exportLayerWithOptions(layer, null);
    }

    /**
     * Export a layer of the clone with parameters from PreviewRequest.
     *
     * @param layer   layer to export
     * @param request preview request with parameters (can be null)
     */
    public final void exportLayerWithOptions(Layer layer, PreviewRequest request) {
        if (layer == null) return;

        // ──── Defaults from project settings ────
        String preset = layer.getName().get();
        LayerExportSettings settings = getProject().getSettings().getRenderDefaults(preset,
                LayerExportSettings.DEFAULT);

        // ──── Apply PreviewRequest (overrides defaults) ────
        VideoPreset.VideoCodec videoCodec;
        if (request != null) {
            // A request always decides the codec through codecFromName. Otherwise the stored codec
            // name must match an enum constant, or QTRLE is used.
            videoCodec = codecFromName(request.getCodec());
        } else {
            try {
                videoCodec = VideoPreset.VideoCodec.valueOf(settings.getCodec());
            } catch (IllegalArgumentException e) {
                videoCodec = VideoPreset.VideoCodec.QTRLE;
            }
        }

        // Only H264 produces .mp4; PRORES and QTRLE both produce .mov.
        String extension = (videoCodec == VideoPreset.VideoCodec.H264) ? "mp4" : "mov";

        boolean withAlpha = request != null ? request.isWithAlpha() : settings.hasAlpha();
        double frameRate = request != null ? request.getFrameRate() : settings.getFps();

        // ──── Resolve output file ────
        File file;
        // Output path order: the request's path, then the path remembered for this layer uid, then
        // a new file in the project's "overlays" folder. Parent folders are created in each case.
        if (request != null && request.getOutputPath() != null) {
            file = new File(request.getOutputPath());
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
        } else {
            String savedPath = getProject().getSettings().getLayerExportFilePath(layer.getUid()).orElse(null);
            if (savedPath != null && !savedPath.isEmpty()) {
                file = new File(savedPath);
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
            } else {
                String title = layer.getTitle().get();
                // The base name is a slug of the title, or of the short name when the title is
                // null or empty, and "layer" when the slug is empty; a QTRLE layer with base b is
                // written to overlays/b.mov.
                String base = title != null && !title.isEmpty()
                        ? TextSlugs.slugify(title)
                        : TextSlugs.slugify(layer.getShortName());
                if (base.isEmpty()) base = "layer";
                File dir = getProject().getDirectory().resolve("overlays").toFile();
                dir.mkdirs();
                file = new File(dir, base + "." + extension);
            }
        }

        // ──── 1. Clone full mixel ────
        SourceNodeGroup mix = new SourceNodeGroup(mixelContext.duplicate(false));
        mix.fromJSON(getMixel().toJSON());
        mix.getName().set(getMixel().getName());

        // ──── 2. Find layer by uid in cloned mixel ────
        String targetUid = layer.getUid();
        Layer foundLayer = null;
        for (Layer child : mix.getChilds()) {
            if (targetUid.equals(child.getUid())) {
                foundLayer = child;
                break;
            }
        }
        if (foundLayer == null) {
            logger.warn("exportLayerWithDefaults: layer uid={} not found in cloned mixel", targetUid);
            return;
        }
        Layer resolvedLayer = foundLayer;

        // ──── 3. Remove other layers ────
        for (Layer child : mix.getChilds()) {
            if (child != resolvedLayer) {
                mix.getChilds().remove(child);
            }
        }

        // As in exportLayer, the full size and the layer offset are taken before the copy is
        // cropped to the layer.
        int width = mix.getSize().getWidthInt();
        int height = mix.getSize().getHeightInt();
        int x = resolvedLayer.getPositionInParent().getXInt();
        int y = resolvedLayer.getPositionInParent().getYInt();

        resolvedLayer.getPositionInParent().set(0.0, 0.0);
        mix.getSize().set(resolvedLayer.getSize());

        // ──── 4. Full duration from player ────
        long startTime = mix.getPlayer().getPeriod().getStartTime();
        long endTime = startTime + mix.getPlayer().getPeriod().getDuration().get();

        // ──── 5. Build ExportJob with params from request/settings ────
        LayerItem item = new LayerItem(resolvedLayer.getKey(),
                layer.getDisplayName(), resolvedLayer, 0);
        item.setFile(file);

        // Maps the codec choice to the dialog-level codec object: MP4 for H264 and MOV for the
        // other two.
        ExportCodec exportCodec = (videoCodec == VideoPreset.VideoCodec.H264)
                ? ExportDialogs.MP4_CODEC
                : ExportDialogs.MOV_CODEC;

        ExportJob job = new ExportJob(item, startTime, endTime, exportCodec, frameRate);
        job.setFile(file);

        // Custom preset with fixed values; the pixel format follows the alpha choice, "rgba" with
        // alpha and "yuv420p" without. Audio is switched off for this export.
        VideoPreset preset2 = new VideoPreset(
                "custom",
                "ExportDialog.videoPreset.custom",
                videoCodec,
                23,
                "medium",
                withAlpha ? "rgba" : "yuv420p"
        );
        job.setVideoPreset(preset2);
        job.setAudioEnabled(false);

        // A request may start the render at a later frame; without one it starts at frame 0.
        long startFrame = request != null ? request.getStartFrame() : 0;

        // ──── 6. Create task and queue ────
        VideoRenderTask task = new VideoRenderTask(this, getProject(), mix, file,
                ((ProjectItem) getSource()).getId(), layer.getUid(), layer.getName().get(),
                layer.getDisplayName(),
                withAlpha, width, height, x, y, startFrame);

        task.setFrameRate(job.getFrameRate());
        task.setRange(job.getStartTime(), job.getEndTime());
        task.setExportSettings(job);

        getDradara().getProcessorTask().addTask(task);

        if (AppSettings.getBoolean(pageName, "showTaskListPanel")) {
            getDradara().getTabPaneManager().activatePage("TaskListPanel");
        }
    }

    /**
     * Convert codec name (from PreviewRequest.getCodec()) to VideoCodec enum.
     */
    private static VideoPreset.VideoCodec codecFromName(String name) {
        if (name == null) return VideoPreset.VideoCodec.QTRLE;
        return switch (name.toLowerCase()) {
            case "prores_4444" -> VideoPreset.VideoCodec.PRORES;
            case "h264" -> VideoPreset.VideoCodec.H264;
            default -> VideoPreset.VideoCodec.QTRLE;
        };
    }

    /**
     * Writes one PNG of the whole group at the editor's current time. The file is chosen first,
     * then a render log row is created before the image is made, and the row is closed with the
     * outcome.
     */
    @Override
    public final void execute() {
        File file = ExportDialogs.chooseImageFile(getProject(), getMixel());
        if (file == null) {
            return;
        }
        JSONObject json = getMixel().toJSON();

        SourceNodeGroup mix = new SourceNodeGroup(mixelContext.duplicate(false));
        mix.getName().set(getMixel().getName());
        mix.fromJSON(json);
        // The snapshot copy hides the background, uses scale 1 and takes the editor's current
        // playback time.
        mix.getVisibleBackground().set(false);
        mix.getScale().set(1d);
        mix.getPlayer().getTime().set(mixelContext.getTime());

        RenderLogDb renderLogDb = getProject().getRenderLogDb();
        int width = mix.getSize().getWidthInt();
        int height = mix.getSize().getHeightInt();

        PreviewRequest jobRequest = PreviewRequest.create(
                ((ProjectItem) getSource()).getId(),
                null,   // layerUid
                null,   // layerName
                null,   // displayName
                file.getAbsolutePath(),
                width,
                height,
                0.0,
                "png",
                true,
                width,
                height,
                0,      // x
                0,      // y
                mixelContext.getTime().get(),
                0L      // startFrame
        );

        // Stays 0 when the project has no render log, and the finish updates below are skipped
        // while the id is not positive.
        long jobId = 0;
        if (renderLogDb != null) {
            jobId = renderLogDb.insert(jobRequest);
        }

        PreviewRequest requestWithId = jobRequest.withId(jobId);
        // The PNG is written from the image makeDefaultName returns for the copy.
        BufferedImage image = mix.makeDefaultName();
        try {
            ImageIO.write(image, "png", file);
            if (renderLogDb != null && jobId > 0) {
                // On success the row records the written file's size; on an IOException it records
                // FAILED with the exception message and no size.
                renderLogDb.updateFinished(requestWithId.withResult(PreviewRequest.RenderStatus.SUCCESS, file.length(), null));
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            if (renderLogDb != null && jobId > 0) {
                renderLogDb.updateFinished(requestWithId.withResult(PreviewRequest.RenderStatus.FAILED, null, e.getMessage()));
            }
        }
    }


    @Override
    public final void exportTemplate() {

        // Writes the group as a template file: a null choice means cancel, and an existing file is
        // deleted before writing.
        File file = ExportDialogs.chooseTemplateFile(getProject(), getMixel());
        if (file == null) {
            // Click cancel
            return;
        }

        if (file.exists()) {
            file.delete();
        }

        // The template content comes from toJSONWithMaket(true), written as JSON indented by two
        // spaces.
        JSONObject json = getMixel().toJSONWithMaket(true);
        String content = json.toString(2);

        try {
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.write(content);
                fileWriter.flush();
                fileWriter.close();
            }
        } catch (Exception e) {
            // A write failure is only logged; the caller is not told about it.
            logger.error("Can`t creating template file {}. {}", file, e);
        }
    }

    /**
     * Replaces the group's content with a chosen template, or with the default template setup. All
     * of it runs under the group lock, so the poll never sees a cleared but unfilled group.
     */
    @Override
    public final void stop() {
        TemplateItem info = ExportDialogs.listTemplates(getProject(), getSource());
        if (info == null) {
            return;
        }

        SourceNodeGroup mix = getMixel();
        synchronized (mix) {
            // Selection is cleared before clearAll and again after the refresh, so the controller
            // does not keep a selection of removed or reloaded items.
            mixelManager.setSelected((UnitItem) null);

            mix.clearAll();

            // Compared by reference: only the exact DEFAULT_TEMPLATE object takes the factory
            // path, and any other item is loaded from its file.
            if (ExportDialogs.DEFAULT_TEMPLATE == info) {
                initMixel(mix);
            } else {
                MixelTemplateLoader.loadTemplateFile(mix, info.getFile());
            }

            mixelManager.refresh();
            mixelManager.setSelected((UnitItem) null);

            // Replaces the remembered session with the current time in milliseconds, so the next
            // poll compares it with the group's session and, unless they match, recomputes the
            // unsaved flag against the last saved baseline.
            lastSession = System.currentTimeMillis();
        }
    }

    @Override
    public final void dispose() {
        // The group's cache is cleared before the base page is disposed.
        getMixel().cleanCache();
        super.dispose();
    }
}

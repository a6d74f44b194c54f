/*
 * Renders a clip to an MP4 or MOV file as a project task, with the container picked from the
 * output file's extension and an exporter that feeds frame progress to the queue. execute clears
 * the target file, builds a PreviewRequest describing the render, runs the exporter and records
 * the outcome in the project's render log when one exists. A positive resume value switches to a
 * re-render that writes a ".partial" file and swaps it over the output only after a successful
 * export. Frame rate, range and export settings are read when execute runs, so their setters must
 * be called before the task is queued. The view offers actions that reopen the export dialog and
 * queue a fresh task.
 */
package com.dradara.desktop.tasks.render;

import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.export.MovExporter;
import com.dradara.desktop.export.Mp4Exporter;
import com.dradara.desktop.export.VideoExporter;
import com.dradara.desktop.export2.ExportActions;
import com.dradara.desktop.export2.ExportDialog;
import com.dradara.desktop.export2.VideoPreset;
import com.dradara.desktop.task.queue.ProjectTask;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.task.queue.TaskProcessor;
import com.dradara.gpx.ProjectScanner;
import com.dradara.layer.Mixel;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.sensor.db.RenderLogDb;

import java.io.File;

import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRenderTask extends ProjectTask {
    protected static final Logger LOG10 = LoggerFactory.getLogger(VideoRenderTask.class);

    public static final String MP4 = "mp4";
    public static final String MOV = "mov";

    private final Mixel clip;
    private final File outputFile;
    private final String codec;

    private final long projectId;
    private final String author;
    private final String comment;
    private final String label;
    private final boolean useHardwareAccel;
    private final int audioBitrate;
    private final int audioChannels;
    private final int videoBitrate;
    private final int quality;
    /**
     * A value above zero puts execute into re-render mode, and the same value becomes the render
     * log id of the request.
     */
    private final long resumeFrame;

    /**
     * Used for both the request and the exporter unless setFrameRate is called before execution.
     */
    private double frameRate = 25.0;

    /**
     * -1 means unset; the range getters then fall back to the clip player's period, while the
     * exporters receive these raw values.
     */
    private long rangeStart = -1L;
    private long rangeEnd = -1L;

    private ExportDialogs.ExportJob exportSettings;

    /**
     * Read once into a local by the progress getters, which return 0 until execute has created the
     * exporter.
     */
    private volatile VideoExporter renderer;
    /**
     * Stays 0 when there is no render log; the final log update is skipped for ids of 0 or below.
     */
    private long renderLogId = 0L;

    /**
     * The file the exporter actually writes: either the output itself or the output path plus
     * ".partial".
     */
    private File tempFile;

    public VideoRenderTask(Object owner, Project project, Mixel clip, File outputFile,
                           long projectId, String author, String comment, String label,
                           boolean useHardwareAccel, int audioBitRate, int audioChannels,
                           int videoBitRate, int quality) {
        // Delegates with resume value 0, so this constructor always yields a normal render.
        this(owner, project, clip, outputFile, projectId, author, comment, label,
                useHardwareAccel, audioBitRate, audioChannels, videoBitRate, quality, 0L);
    }

    public VideoRenderTask(Object owner, Project project, Mixel clip, File outputFile,
                           long projectId, String author, String comment, String label,
                           boolean useHardwareAccel, int audioBitRate, int audioChannels,
                           int videoBitRate, int quality, long resumeFrame) {
        super(owner, project);

        this.clip = clip;
        this.outputFile = outputFile;
        final String fileExt = ProjectScanner.getExtension(outputFile);
        // Only a case-insensitive "mov" extension selects MOV; e.g. "clip.MOV" gives mov, while
        // "clip.avi" gives mp4.
        this.codec = MOV.equalsIgnoreCase(fileExt) ? MOV : MP4;
        this.projectId = projectId;
        this.author = author;
        this.comment = comment;
        this.label = label;
        this.useHardwareAccel = useHardwareAccel;
        this.audioBitrate = audioBitRate;
        this.audioChannels = audioChannels;
        this.videoBitrate = videoBitRate;
        this.quality = quality;
        this.resumeFrame = resumeFrame;
    }

    public Mixel getMixel() {
        return this.clip;
    }

    @Override
    public String getTitle() {
        return this.clip.getName().get();
    }


    @Override
    public int getProgressTotal() {
        final VideoExporter r = this.renderer;
        return r != null ? r.getFrameCount() : 0;
    }

    @Override
    public int getProgressCurrent() {
        final VideoExporter r = this.renderer;
        return r != null ? r.getFrameCurrent() : 0;
    }


    public double getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Either bound can be left at -1; the range getters below then supply the start and duration.
     */
    public final void setRange(long startMs, long endMs) {
        this.rangeStart = startMs;
        this.rangeEnd = endMs;
    }

    public void setExportSettings(ExportDialogs.ExportJob settings) {
        this.exportSettings = settings;
    }


    @Override
    protected final Task.Status execute() {
        final boolean reRender = resumeFrame > 0L;

        if (reRender) {

            // A re-render writes to a temporary file that replaces the output only on success.
            tempFile = new File(outputFile.getAbsolutePath() + ".partial");

            // An existing partial file is removed first; if it cannot be deleted, the task fails
            // before any rendering.
            if (tempFile.exists() && !tempFile.delete()) {
                LOG10.warn("Cannot delete stale temp file: {}", tempFile);
                return Task.Status.FINISH_ERROR;
            }
        } else {

            // A normal render writes straight to the output file, which is deleted first if
            // present.
            tempFile = outputFile;

            // When the existing output cannot be deleted, the task stops with an error before any
            // rendering starts.
            if (tempFile.exists() && !tempFile.delete()) {
                LOG10.debug("File exists, override error: file={}", tempFile);
                return Task.Status.FINISH_ERROR;
            }
        }

        LOG10.debug("Make video has started: file={}, codec={}, reRender={}", tempFile, this.codec, reRender);

        // A null log disables every log update below, but the render still runs.
        final RenderLogDb renderLogDb = this.getProject().getRenderLogDb();

        PreviewRequest request;
        if (reRender) {

            // No new row is inserted here; the existing id is reused so the later success update
            // targets that row.
            this.renderLogId = resumeFrame;
            // The request always records the final output path, not the partial file.
            request = PreviewRequest.create(projectId, author, comment, label, outputFile.getAbsolutePath(),
                    clip.getSize().getWidthInt(), clip.getSize().getHeightInt(),
                    frameRate, videoCodecName(codec, exportSettings),
                    useHardwareAccel, audioBitrate, audioChannels, videoBitrate, quality,
                    getRangeStart(), getRangeDuration()).withId(resumeFrame);

        } else {
            request = PreviewRequest.create(projectId, author, comment, label, outputFile.getAbsolutePath(),
                    clip.getSize().getWidthInt(), clip.getSize().getHeightInt(),
                    frameRate, videoCodecName(codec, exportSettings),
                    useHardwareAccel, audioBitrate, audioChannels, videoBitrate, quality,
                    getRangeStart(), getRangeDuration());
            // insert returns the new row id, which is then attached to the request used for the
            // finish update.
            this.renderLogId = renderLogDb != null ? renderLogDb.insert(request) : 0L;
            request = request.withId(this.renderLogId);
        }

        // Both exporters stop early when isStopRequested turns true; only the MP4 exporter also
        // gets the hook that waits for the main processor.
        this.renderer = MOV.equals(codec)
                ? new MovExporter(clip, tempFile, exportSettings, frameRate, rangeStart, rangeEnd, this::isStopRequested)
                : new Mp4Exporter(clip, tempFile, exportSettings, frameRate, rangeStart, rangeEnd, this::isStopRequested, this::waitForProcessor);

        // The exporter's status is returned unchanged, even when the file swap or the log update
        // fails afterwards.
        final Task.Status status = renderer.export();

        LOG10.debug("Make video has completed: file={}, status={}, frames {} of {}",
                tempFile, status, renderer.getFrameCurrent(), renderer.getFrameCount());

        if (reRender) {

            if (status == Task.Status.FINISH_OK && tempFile.exists()) {

                // Swap order is delete the old output, then rename; if either step fails, the
                // partial file is deleted and the log row is not updated.
                if (outputFile.exists() && !outputFile.delete()) {
                    LOG10.warn("Cannot delete original file before swap: {}", outputFile);
                    tempFile.delete();
                } else if (!tempFile.renameTo(outputFile)) {
                    LOG10.warn("Cannot rename temp to target: {} -> {}", tempFile, outputFile);
                    tempFile.delete();
                } else if (renderLogDb != null) {
                    try {
                        final long size = outputFile.length();
                        renderLogDb.updateFinished(request.withResult(PreviewRequest.RenderStatus.SUCCESS, size, null));
                        // Clears any error stored on the reused row, so it shows only the new
                        // success.
                        renderLogDb.setError(renderLogId, null);
                    } catch (Throwable ex) {
                        LOG10.warn("RenderLog updateFinished (re-render) failed: {}", ex.toString());
                    }
                }
            } else {

                // Covers any status other than FINISH_OK, and also a FINISH_OK export that left no
                // partial file.
                if (tempFile.exists() && !tempFile.delete()) {
                    LOG10.warn("Cannot delete failed temp file: {}", tempFile);
                }
            }

        } else if (renderLogDb != null && renderLogId > 0) {
            try {
                // Size is null when the exporter produced no file, e.g. after an early abort.
                final Long sizeBytes = tempFile.exists() ? tempFile.length() : null;
                final PreviewRequest.RenderStatus rs = toRenderStatus(status);
                // Log failures are caught and only logged, so they never change the task's
                // returned status.
                renderLogDb.updateFinished(request.withResult(rs, sizeBytes, null));
            } catch (Throwable ex) {
                LOG10.warn("RenderLog updateFinished failed: {}", ex.toString());
            }
        }

        return status;
    }

    private void finishRenderLog(RenderLogDb db, PreviewRequest req, Task.Status status) {

        if (status == Task.Status.FINISH_OK && tempFile.exists()) {

            if (outputFile.exists() && !outputFile.delete()) {
                LOG10.warn("Cannot delete original file before swap: {}", outputFile);
                tempFile.delete();
                return;
            }

            if (!tempFile.renameTo(outputFile)) {
                LOG10.warn("Cannot rename temp to target: {} -> {}", tempFile, outputFile);
                tempFile.delete();
                return;
            }

            if (db != null) {
                try {
                    final long size = outputFile.length();
                    db.updateFinished(req.withResult(PreviewRequest.RenderStatus.SUCCESS, size, null));
                    db.setError(renderLogId, null);
                } catch (Throwable ex) {
                    LOG10.warn("RenderLog updateFinished (re-render) failed: {}", ex.toString());
                }
            }

        } else {

            if (tempFile.exists() && !tempFile.delete()) {
                LOG10.warn("Cannot delete failed temp file: {}", tempFile);
            }
        }
    }

    /**
     * FINISH_OK maps to SUCCESS, FINISH_ABORT to CANCELLED, and every other status to FAILED.
     */
    private static PreviewRequest.RenderStatus toRenderStatus(Status status) {
        if (status == Task.Status.FINISH_OK) return PreviewRequest.RenderStatus.SUCCESS;
        else if (status == Task.Status.FINISH_ABORT) return PreviewRequest.RenderStatus.CANCELLED;
        else return PreviewRequest.RenderStatus.FAILED;
    }

    private VideoExporter createExporter() {
        return MOV.equals(codec)
                ? new MovExporter(clip, tempFile, exportSettings, frameRate, rangeStart, rangeEnd, this::isStopRequested)
                : new Mp4Exporter(clip, tempFile, exportSettings, frameRate, rangeStart, rangeEnd, this::isStopRequested, this::waitForProcessor);
    }

    /**
     * Returns at once when the main processor is idle; otherwise it polls every 10 ms until that
     * processor goes idle or a stop is requested. An interrupt restores the thread's interrupt
     * flag and ends the wait.
     */
    private void waitForProcessor() {
        final TaskProcessor processorMain = getDradara().getProcessorMain();
        if (!processorMain.isWorking()) return;

        LOG10.debug("Make video waiting main processor: file={}", outputFile);
        while (processorMain.isWorking() && !isStopRequested()) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @Override
    public final Node getView() {

        // The callback builds a new task rather than changing this one, so a finished task's
        // settings are never altered.
        return ExportActions.createActions(this.outputFile,
                () -> {
                    ExportDialogs.ExportJob job = ExportDialog.showVideoExportDialog(this.getProject(), clip);
                    // Cancelling either the dialog or the file chooser queues nothing.
                    if (job == null) return;
                    final File file = ExportDialogs.chooseVideoFileWithCodec(this.getProject(), this.clip, null, job.getCodec());
                    if (file == null) return;

                    job.setFile(file);

                    // The short constructor means the new task is a normal render. Metadata and
                    // encoding numbers are copied from this task, while frame rate, range and
                    // export settings come from the dialog job.
                    final VideoRenderTask newTask = new VideoRenderTask(getOwner(), getProject(), clip,
                            file, projectId, author, comment, label,
                            useHardwareAccel, audioBitrate, audioChannels, videoBitrate, quality);
                    newTask.setFrameRate(job.getFrameRate());
                    newTask.setRange(job.getStartTime(), job.getEndTime());
                    newTask.setExportSettings(job);
                    // Queued on the task processor, not the main processor that waitForProcessor
                    // watches.
                    getDradara().getProcessorTask().addTask(newTask);
                });
    }

    /**
     * mp4 always gives "h264"; mov gives "prores_4444" only when the job's video preset uses
     * PRORES, and "qtrle" otherwise, including when no job or preset is set.
     */
    private static String videoCodecName(String containerCodec, ExportDialogs.ExportJob job) {
        if (!MOV.equals(containerCodec)) return "h264";
        if (job != null && job.getVideoPreset() != null
                && job.getVideoPreset().getCodec() == VideoPreset.VideoCodec.PRORES) {
            return "prores_4444";
        }
        return "qtrle";
    }

    private long getRangeStart() {
        // An unset start falls back to the start of the clip player's period.
        if (rangeStart >= 0L) return rangeStart;
        return clip.getPlayer().getPeriod().getStartTime();
    }

    private long getRangeDuration() {
        // With both bounds set, the difference is clamped at zero: 2000 to 7000 gives 5000, while
        // 5000 to 3000 gives 0. If only one bound is set, the player's full period duration is
        // used.
        if (rangeStart >= 0L && rangeEnd >= 0L) return Math.max(0L, rangeEnd - rangeStart);
        return clip.getPlayer().getPeriod().getDuration().get();
    }
}

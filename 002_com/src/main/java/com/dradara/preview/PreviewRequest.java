package com.dradara.preview;

import java.io.File;

/**
 * One render of the render log: its id, source and layer, output file and format, size, where the
 * layer sat in its mixel, the time range rendered, whether alpha was asked for, and how it ended.
 */
public record PreviewRequest(long id, long nodeId, String hash, String title, String deviceName, String filePath,
                             int width, int height, double fps, String format, boolean hasAlpha,
                             int mixelWidth, int mixelHeight, int positionX, int positionY,
                             long startTime, long durationMs, RenderStatus status, Long fileSize, String error,
                             long createdAt, Long finishedAt) {

    public enum RenderStatus {
        /**
         * create starts an entry as RUNNING, and withResult sets the status it ended with.
         */
        RUNNING, SUCCESS, FAILED, CANCELLED
    }

    /** A new RUNNING entry, not yet stored (id 0); a null layer uid means the whole mixel. */
    public static PreviewRequest create(long nodeId, String layerUid, String layerName, String displayName,
                                        String filePath, int width, int height, double fps, String codec,
                                        boolean hasAlpha, int mixelWidth, int mixelHeight, int x, int y,
                                        long startTime, long durationMs) {
        // The layer uid is stored in hash, the layer name in title, the display name in deviceName
        // and the codec in format; the getters below map them back.
        return new PreviewRequest(0, nodeId, layerUid, layerName, displayName, filePath, width, height, fps, codec,
                hasAlpha, mixelWidth, mixelHeight, x, y, startTime, durationMs, RenderStatus.RUNNING, null, null,
                System.currentTimeMillis(), null);
    }

    public PreviewRequest withId(long newId) {
        return new PreviewRequest(newId, nodeId, hash, title, deviceName, filePath, width, height, fps, format,
                hasAlpha, mixelWidth, mixelHeight, positionX, positionY, startTime, durationMs, status, fileSize,
                error, createdAt, finishedAt);
    }

    /** The finished entry: its status, output size (null: no file) and error text, finished now. */
    public PreviewRequest withResult(RenderStatus newStatus, Long size, String errorText) {
        // Keeps createdAt and stamps finishedAt with the current time.
        return new PreviewRequest(id, nodeId, hash, title, deviceName, filePath, width, height, fps, format,
                hasAlpha, mixelWidth, mixelHeight, positionX, positionY, startTime, durationMs, newStatus, size,
                errorText, createdAt, System.currentTimeMillis());
    }

    public String fileName() {
        // The file name without directories; null when there is no output path.
        return filePath == null ? null : new File(filePath).getName();
    }

    public String codec() {
        return format;
    }

    public RenderStatus getStatus() {
        return status;
    }

    /**
     * Same value as getId.
     */
    public long getRenderId() {
        return id;
    }

    public long getId() {
        return id;
    }

    /** The render task takes this as the id of the entry it renders again. */
    public long getStartFrame() {
        return id;
    }

    public long getSourceId() {
        return nodeId;
    }

    public String getLayerUid() {
        return hash;
    }

    /**
     * getFilePath, getPath and getOutputPath all return filePath.
     */
    public String getFilePath() {
        return filePath;
    }

    public String getPath() {
        return filePath;
    }

    public String getOutputPath() {
        return filePath;
    }

    /**
     * getFormat, getCodec and codec all return format.
     */
    public String getFormat() {
        return format;
    }

    public String getCodec() {
        return format;
    }

    public double getFrameRate() {
        return fps;
    }

    /**
     * isAlphaRequested and isWithAlpha both return hasAlpha.
     */
    public boolean isAlphaRequested() {
        return hasAlpha;
    }

    public boolean isWithAlpha() {
        return hasAlpha;
    }
}

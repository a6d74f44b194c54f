package com.dradara.preview;

/**
 * One render of the render log: its id, output file and format, whether alpha was asked for, and
 * how it ended.
 */
public record PreviewRequest(long id, String filePath, String format, boolean hasAlpha, RenderStatus status) {

    public enum RenderStatus {
        RUNNING, SUCCESS, FAILED, CANCELLED
    }

    public RenderStatus getStatus() {
        return status;
    }

    public long getRenderId() {
        return id;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFormat() {
        return format;
    }

    public boolean isAlphaRequested() {
        return hasAlpha;
    }
}

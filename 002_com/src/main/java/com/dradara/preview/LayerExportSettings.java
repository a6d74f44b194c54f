package com.dradara.preview;

/**
 * Output settings of a layer export: frame size, frame rate, codec and whether alpha is kept.
 */
public record LayerExportSettings(int width, int height, int fps, String codec, boolean hasAlpha) {

    /** Full HD at 25 fps, QuickTime Animation with alpha. */
    public static final LayerExportSettings DEFAULT = new LayerExportSettings(1920, 1080, 25, "QTRLE", true);

    /**
     * These getters repeat the record accessors; hasAlpha has no get form, only hasAlpha().
     */
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public String getCodec() {
        return codec;
    }
}

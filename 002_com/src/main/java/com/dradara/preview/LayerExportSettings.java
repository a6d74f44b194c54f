package com.dradara.preview;

/**
 * Output settings of a layer export: frame size, frame rate, codec and whether alpha is kept.
 */
public record LayerExportSettings(int width, int height, int fps, String codec, boolean hasAlpha) {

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

/*
 * Packs four colour components into one int and reads them back by shifting and masking. Packing
 * keeps only the low byte of each argument, so out-of-range values wrap rather than fail: a red of
 * 256 packs as 0.
 */
package com.dradara.desktop.files.color;

/**
 * Colours packed into one int as 0xAARRGGBB, components 0..255.
 */
public final class ArgbCodec {

    private ArgbCodec() {
    }

    /**
     * Leaves the alpha byte 0.
     */
    public static int packRgb(int red, int green, int blue) {
        return packArgb(0, red, green, blue);
    }

    public static int packArgb(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }

    public static int alpha(int argb) {
        // The unsigned shift keeps alpha in 0..255 when the top bit is set: 0xFF336699 gives 255,
        // where a signed shift would give -1.
        return argb >>> 24;
    }

    public static int red(int argb) {
        return argb >> 16 & 0xFF;
    }

    public static int green(int argb) {
        return argb >> 8 & 0xFF;
    }

    public static int blue(int argb) {
        return argb & 0xFF;
    }
}

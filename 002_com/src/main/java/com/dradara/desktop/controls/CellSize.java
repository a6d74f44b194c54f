package com.dradara.desktop.controls;

/**
 * Size of the thumbnail drawn in a project tree cell.
 */
public enum CellSize {
    /**
     * 64 × 36 is a 16:9 ratio.
     */
    SMALL(64, 36);

    private final double width;
    private final double height;

    CellSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}

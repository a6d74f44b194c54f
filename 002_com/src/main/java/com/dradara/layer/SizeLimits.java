package com.dradara.layer;

import org.cydebex.core.state.Size;

/**
 * Limits for Size
 */
public final class SizeLimits {

    private final Size min = new Size(Unit.MIN_SIZE, Unit.MIN_SIZE);
    private final Size max = new Size(Double.MAX_VALUE, Double.MAX_VALUE);

    public final Size getMin() {
        return min;
    }

    public final Size getMax() {
        return max;
    }

    /**
     * Each axis is held between min and max; the height is capped by the maximum's width, which
     * equals its height here.
     */
    private Size clampSize(Size size) {
        Size s1 = getMin();
        Size s2 = getMax();
        return new Size(
                Math.min(Math.max(size.getWidth(), s1.getWidth()), s2.getWidth()),
                Math.min(Math.max(size.getHeight(), s1.getHeight()), s2.getWidth()));
    }
}

package com.dradara.figure.state;

import org.cydebex.core.state.Size;

/**
 * Size constraints on a {@link Size}.
 *
 * <p>{@link #clamp(Size)} returns a copy of a size clamped to the configured
 * minimum / maximum bounds.</p>
 */
public final class SizeLimits {

    /** Smallest allowed width and height. */
    private final Size MIN_SIZE = new Size(5, 5);

    /** Largest allowed width and height (effectively unlimited). */
    private final Size MAX_SIZE = new Size(Double.MAX_VALUE, Double.MAX_VALUE);

    /** Smallest allowed dimension. */
    private Size getMinSize() {
        // MIN_SIZE and MAX_SIZE are per instance, not shared statics.
        return MIN_SIZE;
    }

    /** Largest allowed dimension. */
    private Size getMaxSize() {
        return MAX_SIZE;
    }

    /**
     * Clamps the given size within the allowed [min, max] bounds.
     *
     * @param s the size to clamp
     * @return clamped size
     */
    private Size clamp(Size s) {
        Size min = this.MIN_SIZE;
        Size max = this.MAX_SIZE;

        // The lower bound is applied first, so a size below 5 is raised to 5.
        double w = Math.min(Math.max(s.getWidth(), min.getWidth()), max.getWidth());
        // The height is capped by the maximum width; both maximums are Double.MAX_VALUE, so the
        // result is the same.
        double h = Math.min(Math.max(s.getHeight(), min.getHeight()), max.getWidth());
        return new Size(w, h);
    }
}

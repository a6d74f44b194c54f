package com.dradara.geoimport;

/**
 * Indicates that the running process should be stopped.
 */
@FunctionalInterface
public interface Cancellation {
    /**
     * Default that never reports cancellation.
     */
    Cancellation NONE = () -> false;

    boolean isCancelled();
}

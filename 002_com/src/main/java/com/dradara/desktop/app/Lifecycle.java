package com.dradara.desktop.app;

/**
 * Object with start and stop steps.
 */
public interface Lifecycle {
    void start();

    void stop();
}

package com.dradara.desktop.app;

/**
 * Object with export-template and stop steps.
 */
public interface Lifecycle {
    void exportTemplate();

    void stop();
}

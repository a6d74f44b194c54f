package com.dradara.common;

/**
 * Object that holds resources released by {@link #dispose()}.
 */
public interface Titled {
    /**
     * Unlike TitleProvider.dispose, this has no default and must be implemented.
     */
    void dispose();
}

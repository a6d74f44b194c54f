package com.dradara.geoimport;

import com.dradara.sdk.IFileSource;

/**
 * Callback об импорте источника
 */
@FunctionalInterface
public interface ImportListener {
    /**
     * Called after one source has been imported.
     */
    void onSourceImported(IFileSource source);
}

package com.dradara.sdk;

import com.dradara.sdk.data.ISensorList;

/**
 * Источник, который хранится файлом в папке проекта.
 */
public interface IFileSource extends ISource {

    ISensorList getSensorList();

    String getFileName();

    String getExtension();

    /** Путь относительно корня проекта. */
    String getRelativePath();

    long getFileSizeBytes();

    /**
     * This can return false, so callers should not assume the file is present.
     */
    boolean isFileExists();
}

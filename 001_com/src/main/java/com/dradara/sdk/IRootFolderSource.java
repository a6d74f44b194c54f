package com.dradara.sdk;

/**
 * Корневая папка проекта.
 */
public interface IRootFolderSource extends IFolderSource {
}

package com.dradara.sdk;

/**
 * Проект, доступный плагинам.
 */
public interface IProject {

    /** Корневая папка проекта. */
    IRootFolderSource getRoot();

    /** Источник по id, либо {@code null}. */
    ISource find(long id);
}

package com.dradara.sdk;

/**
 * Проект, доступный плагинам.
 */
public interface IProject {

    /** Источник по id, либо {@code null}. */
    ISource find(long id);
}

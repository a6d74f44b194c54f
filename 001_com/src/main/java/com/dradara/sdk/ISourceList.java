package com.dradara.sdk;

/**
 * Упорядоченный список источников.
 */
public interface ISourceList {

    int size();

    /**
     * index runs from 0 to size() - 1.
     */
    ISource get(int index);
}

package com.dradara.sdk;

/**
 * Тип (семейство) источника проекта.
 */
public enum SourceType {
    /**
     * Renaming or reordering constants changes the name() and ordinal() values that callers see.
     */
    FOLDER,
    VIDEO,
    IMAGE,
    GPX,
    TELEMIGER
}

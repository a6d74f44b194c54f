package com.dradara.sdk;

/**
 * Условия отбора источников; {@code null} или пустое условие не фильтрует.
 */
public class SourceFilter {

    private final SourceType sourceType;
    /**
     * Boxed so that null can mean no time condition.
     */
    private final Long atTimeMs;
    private final String[] sensorTypes;
    /**
     * A primitive, so unlike the other conditions it always applies and cannot be left unset.
     */
    private final boolean recurse;

    public SourceFilter(SourceType sourceType, Long atTimeMs, String[] sensorTypes, boolean recurse) {
        this.sourceType = sourceType;
        this.atTimeMs = atTimeMs;
        this.sensorTypes = sensorTypes;
        this.recurse = recurse;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    /** Момент (UTC, мс), который окно источника должно накрывать. */
    public Long getAtTimeMs() {
        return atTimeMs;
    }

    /** Источник подходит, если у него есть сенсор хотя бы одного из типов. */
    public String[] getSensorTypes() {
        return sensorTypes;
    }

    /** Искать ли во вложенных папках. */
    public boolean isRecurse() {
        return recurse;
    }
}

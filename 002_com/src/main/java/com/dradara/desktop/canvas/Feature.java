/*
 * Base for a feature that owns an options group built by the subclass, plus a label and an id from
 * a shared counter that starts at 1 and rises by one per instance.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.StateGroup;

/**
 Возможности/свойства объекта.

 @param <T>
 определение состояний значений
 */
public abstract class Feature<T extends StateGroup> {

    private static int nextFeatureId = 1;

    private final String label;
    private final int featureId;
    /**
     Настройки.
     */
    private final T options;

    private Feature(String label) {
        this.label = label;
        featureId = nextFeatureId++;
        // createOptions runs inside the base constructor, before subclass fields are initialised,
        // so implementations cannot rely on their own fields.
        options = createOptions();
    }

    public String getName() {
        return getClass().getName();
    }

    public int getId() {
        return featureId;
    }

    abstract protected T createOptions();

    public T getOptions() {
        return options;
    }

    abstract public String getTitle();
}

package org.cydebex.core.model;

/**
 * Receives a notice whenever a model it watches changes.
 */
public interface IVersioned {
    /**
     * Увеличение версии после изменения модели.
     *
     */
    public void incrementVersion(Model sender);
}

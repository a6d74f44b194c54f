package com.dradara.sdk.properties;

/**
 * Selects a source candidate for the given selection context.
 */
public interface ISourceSelectionStrategy {

    /**
     * @return id of the selected source, or 0 (none)
     */
    long select(SelectionContext context);
}

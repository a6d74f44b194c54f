/*
 * Immutable pairing of a container snapshot with the changes computed for it; subclasses fix the
 * concrete state and change types through TS and TC.
 */
package org.cydebex.core.state;

public abstract class Frame<TS extends StateContainer.ContainerState, TC extends StateContainer.ContainerChanges> {
    private final TS state;
    private final TC changes;

    public Frame(TS state, TC changes) {
        this.state = state;
        this.changes = changes;
    }

    public TS getState() {
        return state;
    }

    public TC getChanges() {
        return changes;
    }
}

package org.cydebex.core.state;

/**
 * A frame retains the current state and the status changes.
 *
 * @param <TS> a frame state class
 * @param <TC> a changes class
 */
public abstract class Frame<TS extends StateContainer.ContainerState, TC extends StateContainer.ContainerChanges> {

    /**
     * State and changes are fixed at construction and never replaced.
     */
    private final TS mState;
    private final TC mChanges;

    public Frame(TS state, TC changes) {
        super();

        mState = state;
        mChanges = changes;
    }

    /**
     * The current state of the frame.
     *
     * @return frame state data
     */
    public TS getState() {
        return mState;
    }

    /**
     * Changes in the status since the last frame.
     *
     * @return last state changes
     */
    public TC getChanges() {
        return mChanges;
    }
}

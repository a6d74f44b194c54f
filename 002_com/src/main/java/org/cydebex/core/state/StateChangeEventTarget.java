/*
 * Immutable link in the chain of states an event passed through; each new link wraps the previous
 * one, so the newest state comes first.
 */
package org.cydebex.core.state;

public class StateChangeEventTarget {

    private final State mState;
    private final StateChangeEventTarget mTarget;

    public StateChangeEventTarget(State state, StateChangeEventTarget target) {
        this.mState = state;
        this.mTarget = target;
    }

    public StateChangeEventTarget(State state) {
        this(state, null);
    }

    public State getState() {
        return mState;
    }

    public StateChangeEventTarget getTarget() {
        return mTarget;
    }
}

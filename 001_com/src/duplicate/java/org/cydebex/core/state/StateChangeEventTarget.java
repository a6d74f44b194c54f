/*
 * Immutable link in a change event's target chain; each link points to the one created before it,
 * and the chain ends at the state that changed, whose target is null.
 */
package org.cydebex.core.state;

public class StateChangeEventTarget {
    private final State state;
    private final StateChangeEventTarget target;

    public StateChangeEventTarget(State state, StateChangeEventTarget target) {
        this.state = state;
        this.target = target;
    }

    public StateChangeEventTarget(State state) {
        this(state, null);
    }

    public State getState() {
        return state;
    }

    public StateChangeEventTarget getTarget() {
        return target;
    }
}

/*
 * One link in the chain of containers an event has passed through, ordered from nearest to
 * farthest.
 */
package org.cydebex.core.state;

public class StateChangeEventParent {
    private final State state;
    private StateChangeEventParent parent;

    public StateChangeEventParent(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public StateChangeEventParent getParent() {
        return parent;
    }

    /**
     * Replaces any existing link with a new one-element tail.
     */
    void setParent(State parent) {
        this.parent = new StateChangeEventParent(parent);
    }
}

/*
 * One link of the chain of parent states built by StateChangeEvent.setParent; each link points to
 * the next state further up, or holds null at the root.
 */
package org.cydebex.core.state;

public class StateChangeEventParent {

    private final State mState;
    private StateChangeEventParent mParent;

    public StateChangeEventParent(State state) {
        this.mState = state;
    }

    public State getState() {
        return mState;
    }

    public StateChangeEventParent getParent() {
        return mParent;
    }

    void setParent(State state) {
        mParent = new StateChangeEventParent(state);
    }
}

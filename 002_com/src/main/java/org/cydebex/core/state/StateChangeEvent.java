package org.cydebex.core.state;

/**
 * Class that represents event of changing a state
 */
public class StateChangeEvent {

    /**
     * A state where a value was changed
     */
    private final State mState;

    /**
     * A state value that was changed
     */
    private final StateValue mStateValue;

    /**
     * Initial value
     */
    private final Object mOldValue;

    /**
     * Value after change
     */
    private final Object mNewValue;

    /**
     * An sequence of states through a state where a state change event
     * was passed. The sequence begins from the end.
     * For example: var1 -> var2 -> state1 -> state2 -> state3,
     * where a change event was fired on var1, the target is var1.
     */
    private StateChangeEventTarget mTarget;

    /**
     * A sequence of parent states through a state where a state change event
     * was passed. The sequence begins from the very beginning.
     * For example: state3 <- state2 <- state1 <- var2 <- var1,
     * where a change event was fired on var1, the root is state3.
     */
    private StateChangeEventParent mParent;

    /**
     * The target chain starts at the state that produced the change; containers push themselves
     * onto it as the event bubbles up.
     */
    public StateChangeEvent(
            State currState,
            StateValue stateValue,
            Object oldValue,
            Object newValue
    ) {
        this.mState = currState;
        this.mStateValue = stateValue;
        this.mOldValue = oldValue;
        this.mNewValue = newValue;
        this.mTarget = new StateChangeEventTarget(currState);
    }

    public State getState() {
        return mState;
    }

    public StateValue getStateValue() {
        return mStateValue;
    }

    public Object getOldValue() {
        return mOldValue;
    }

    public Object getNewValue() {
        return mNewValue;
    }

    public StateChangeEventTarget getTarget() {
        return mTarget;
    }

    /**
     * Prepends the state, so getTarget returns the outermost container reached so far and the
     * chain leads back toward the source.
     */
    void setTarget(State state) {
        mTarget = new StateChangeEventTarget(state, mTarget);
    }

    public StateChangeEventParent getParent() {
        return mParent;
    }

    /**
     * Walks parent links recursively to the last one; throws if current is null, which is the case
     * before any setParent call.
     */
    public StateChangeEventParent getRoot(StateChangeEventParent current) {
        StateChangeEventParent parent = current.getParent();
        if (parent != null) {
            return getRoot(parent);
        } else {
            return current;
        }
    }

    public StateChangeEventParent getRoot() {
        return getRoot(mParent);
    }

    /**
     * Appends to the far end of the parent chain, so the first container sits at the head and the
     * outermost one at the root.
     */
    void setParent(State state) {
        if (mParent == null) {
            mParent = new StateChangeEventParent(state);
        } else {
            getRoot().setParent(state);
        }
    }


}

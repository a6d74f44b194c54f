/*
 * Describes one value change on a state and records the path it travels upward. The target chain
 * starts at the state that changed and gains a new head at each container it passes. The parent
 * chain lists those containers from the nearest to the farthest.
 */
package org.cydebex.core.state;

public class StateChangeEvent {
    private final State state;
    private final StateValue stateValue;
    private final Object oldValue;
    private final Object newValue;

    private StateChangeEventTarget target;
    private StateChangeEventParent parent;

    public StateChangeEvent(State state, StateValue stateValue, Object oldValue, Object newValue) {
        this.state = state;
        this.stateValue = stateValue;
        this.oldValue = oldValue;
        this.newValue = newValue;

        target = new StateChangeEventTarget(state);
    }

    public State getState() {
        return state;
    }

    public StateValue getStateValue() {
        return stateValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public StateChangeEventTarget getTarget() {
        return target;
    }

    void addTarget(State target) {
        // Prepends: the newest container becomes the head, and walking getTarget from it leads
        // back to the originating state.
        this.target = new StateChangeEventTarget(target, this.target);
    }

    public StateChangeEventParent getParent() {
        return parent;
    }

    public StateChangeEventParent getRoot(StateChangeEventParent parent) {
        // This goes up to the top of the chain.
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        return parent;
    }

    public StateChangeEventParent getRoot() {
        // Before any addParent the parent field is null, and this call throws
        // NullPointerException.
        return getRoot(parent);
    }

    void addParent(State parent) {
        if (this.parent == null) {
            this.parent = new StateChangeEventParent(parent);
        } else {
            // Later parents are appended after the current root, so the chain keeps the order in
            // which the containers were reached.
            getRoot().setParent(parent);
        }
    }
}

/*
 * Adds child states to a State and forwards their change events upward. One shared callback is
 * registered on every child. When a child reports a change, the event records this container as a
 * target and as a parent, then goes through this container's own onStateChanged, which bumps its
 * session and notifies its callbacks, so nested containers pass changes all the way up. Snapshots
 * and comparisons include the child snapshot lists.
 */
package org.cydebex.core.state;

public abstract class StateContainer extends State implements IStateContainer {

    /**
     * One instance serves all children, so removing it by reference detaches exactly the listener
     * that was added.
     */
    private final StateChangeCallback childStateCallback = this::onChildStateChanged;

    private State[] childStates = {};

    protected State[] getChildStates() {
        return childStates;
    }

    public void cleanCache() {
        super.cleanCache();
        // Cleans its own caches first, then each child's; children that are containers recurse
        // into their own children.
        State[] childStates = getChildStates();
        for (State state : childStates) {
            state.cleanCache();
        }
    }

    private void onChildStateChanged(StateChangeEvent event) {
        // Both are recorded before this container's callbacks run, so every listener further up
        // sees this container on the chains.
        event.addTarget(this);
        event.addParent(this);

        onStateChanged(event);
    }

    protected void addChildState(State... newStates) {
        if (childStates.length == 0) {
            // The first call keeps the passed array itself; later calls build a new combined
            // array. Duplicates are not filtered, so a state passed twice appears twice.
            childStates = newStates;
        } else {
            int size = childStates.length + newStates.length;
            State[] list = new State[size];
            System.arraycopy(childStates, 0, list, 0, childStates.length);
            System.arraycopy(newStates, 0, list, childStates.length, newStates.length);
            childStates = list;
        }
        for (State newState : newStates) {
            // Removing before adding keeps a single registration on a child that is added again.
            newState.removeStateChangeCallback(childStateCallback);
            newState.addStateChangeCallback(childStateCallback);
        }
    }

    protected void removeChildState(State... oldStates) {
        for (State oldState : oldStates) {
            int count = 0;
            for (State childState : childStates) {
                if (childState == oldState) {
                    count++;
                }
            }
            // An unknown state stops the whole loop, so later states in the argument list are not
            // removed. Their listeners stay attached.
            if (count == 0) {
                return;
            }

            // Every occurrence of the state is dropped, e.g. [a, b, a] minus a gives [b].
            State[] arr = new State[childStates.length - count];
            int index = 0;
            for (State user : childStates) {
                if (user != oldState) {
                    arr[index++] = user;
                }
            }
            childStates = arr;
            oldState.removeStateChangeCallback(childStateCallback);
        }
    }

    public abstract class ContainerState extends ItemState {
        private final ItemStateList childItemStates;

        protected ContainerState() {
            super();
            // Takes the child array as it is when the snapshot is built.
            childItemStates = new ItemStateList(childStates);
        }

        public StateContainer getOwner() {
            return StateContainer.this;
        }

        public ItemStateList getChildItemStates() {
            return childItemStates;
        }
    }

    public abstract class ContainerChanges extends ItemChanges {

        private final ItemChangesList childChanges;

        protected ContainerChanges(ContainerState currState, ContainerState lastState) {
            super(currState, lastState);
            this.childChanges = new ItemChangesList(currState.getChildItemStates(), lastState.getChildItemStates());
        }

        public StateContainer getOwner() {
            return StateContainer.this;
        }

        public ItemChangesList<ItemChanges> getChildChanges() {
            return childChanges;
        }

        @Override
        public boolean hasChanged() {
            // Reports a change when the base check or any child comparison does.
            return super.hasChanged() || getChildChanges().hasChanged();
        }
    }
}

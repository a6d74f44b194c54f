/*
 * Makes a State hold child States and re-raise their change events as its own. Each child gets the
 * same callback, which retargets the event to this container and calls onStateChanged. That call
 * advances the container's session, so its cached snapshot is rebuilt and its own listeners fire,
 * and nested containers pass changes upward. ContainerState captures the child array when it is
 * created, ContainerChanges pairs the current and last child lists, and cleanCache cascades to
 * every child.
 */
package org.cydebex.core.state;

public abstract class StateContainer extends State implements IStateContainer {

    private State[] mChildStates;

    /**
     * One shared instance is required because removeStateChangeCallback matches callbacks by
     * identity.
     */
    private final StateChangeCallback mChildStateChangedCallback = this::onChildStateChanged;

    public StateContainer() {
        mChildStates = new State[0];
    }

    protected State[] getChildStates() {
        return mChildStates;
    }

    @Override
    public void cleanCache() {
        super.cleanCache();
        for (State childState : getChildStates()) {
            childState.cleanCache();
        }
    }

    private void onChildStateChanged(StateChangeEvent event) {
        // The event is marked with this container before it is re-raised, so listeners of the
        // container see it as the source.
        event.setTarget(this);
        event.setParent(this);
        onStateChanged(event);
    }

    protected void addChildState(State... childStates) {
        if (mChildStates.length == 0) {
            // On the first add the caller's varargs array is stored itself, not copied.
            mChildStates = childStates;
        } else {
            State[] list = new State[mChildStates.length + childStates.length];
            System.arraycopy(mChildStates, 0, list, 0, mChildStates.length);
            System.arraycopy(childStates, 0, list, mChildStates.length, childStates.length);
            mChildStates = list;
        }
        for (State childState : childStates) {
            // Removing before adding keeps the callback registered only once on a child, even when
            // the child is added twice.
            childState.removeStateChangeCallback(mChildStateChangedCallback);
            childState.addStateChangeCallback(mChildStateChangedCallback);
        }
    }

    /**
     * Stops at the first state not present; states listed after it are not removed. Callbacks of
     * removed children are unregistered.
     */
    protected void removeChildState(State... childStates) {
        for (State childState : childStates) {
            int found = 0;
            for (State state1 : mChildStates) {
                if (state1 == childState) {
                    // Every identical copy is counted, so all copies of a child listed more than
                    // once are removed together.
                    found++;
                }
            }
            if (found == 0) {
                return;
            }
            State[] list = new State[mChildStates.length - found];
            int count = 0;
            for (State state1 : mChildStates) {
                if (state1 != childState) {
                    list[count++] = state1;
                }
            }
            mChildStates = list;
            childState.removeStateChangeCallback(mChildStateChangedCallback);
        }
    }


    public abstract class ContainerState extends ItemState {

        private final ItemStateList mChildItemStates;

        protected ContainerState() {
            super();
            // The child array is read at the moment of the snapshot. Children added afterwards
            // appear only in later snapshots.
            mChildItemStates = new ItemStateList(mChildStates);
        }

        @Override
        public StateContainer getOwner() {
            return (StateContainer) super.getOwner();
        }

        public ItemStateList getChildItemStates() {
            return mChildItemStates;
        }
    }

    public abstract class ContainerChanges extends ItemChanges {

        private final ItemChangesList mChildChanges;

        protected ContainerChanges(ContainerState currState, ContainerState lastState) {
            super(currState, lastState);
            // Child snapshots are paired from the current and last container snapshots.
            mChildChanges = new ItemChangesList(currState.getChildItemStates(), lastState.getChildItemStates());
        }

        @Override
        public StateContainer getOwner() {
            return (StateContainer) super.getOwner();
        }

        public ItemChangesList<State.ItemChanges> getChildChanges() {
            return mChildChanges;
        }

        @Override
        public boolean hasChanged() {
            // The container reports a change when any child change list does, even if its own
            // fields are equal.
            return super.hasChanged() || getChildChanges().hasChanged();
        }

    }

}

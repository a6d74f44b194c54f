/*
 * Extends State with an array of child states whose change events are forwarded upward.
 * addChildState registers one shared callback on each child. When a child reports a change, that
 * callback pushes this container onto the event's target and parent chains and hands the event to
 * onStateChanged, which bumps this container's session and notifies its own callbacks. A container
 * snapshot freezes the child array of that moment, and a container diff compares the frozen
 * children of two snapshots.
 */
package org.cydebex.core.state;

/**
 * Класс, упрощающий создание состояния,
 * включающего в себя дочерния состояния {@link State}
 */
public abstract class StateContainer extends State implements IStateContainer {

    private State[] mChildStates = new State[0];

    public StateContainer() {

    }

    protected State[] getChildStates() {
        return mChildStates;
    }

    @Override
    public void cleanCache() {
        // Clears this container's caches first, then each child's, which recurses through nested
        // containers.
        super.cleanCache();
        for (State state : getChildStates()) {
            state.cleanCache();
        }
    }

    private void onChildStateChanged(StateChangeEvent event) {
        event.setTarget(this);
        event.setParent(this);
        onStateChanged(event);
    }

    /**
     * A single instance is kept because removal matches callbacks by identity; a fresh method
     * reference created at removal would not match the one added.
     */
    private final StateChangeCallback mChildStateChangedCallback = this::onChildStateChanged;

    protected void addChildState(State... list) {
        // When there are no children yet, the passed array itself becomes the child array.
        if (mChildStates.length == 0) {
            mChildStates = list;
        } else {
            int len = mChildStates.length;
            State[] newList = new State[len + list.length];
            System.arraycopy(mChildStates, 0, newList, 0, mChildStates.length);
            System.arraycopy(list, 0, newList, len, list.length);
            mChildStates = newList;
        }
        for (State state : list) {
            // Removing first keeps a child registered only once, even if it is added again.
            state.removeStateChangeCallback(mChildStateChangedCallback);
            state.addStateChangeCallback(mChildStateChangedCallback);
        }
    }

    /**
     * The loop stops at the first state that is not a child, so later states in the argument are
     * not removed either; each removed child's callback is unregistered.
     */
    protected void removeChildState(State... list) {
        for (State rState : list) {
            // Counts every copy so that the new array has exactly the right size: removing a from
            // [a, b, a] gives count 2 and the array [b].
            int count = 0;
            for (State chState : mChildStates) {
                if (chState == rState) {
                    count++;
                }
            }

            if (count == 0) {
                return;
            }
            State[] newList = new State[mChildStates.length - count];
            int i = 0;
            for (State chState : mChildStates) {
                if (chState != rState) {
                    newList[i++] = chState;
                }
            }
            mChildStates = newList;
            rState.removeStateChangeCallback(mChildStateChangedCallback);
        }
    }

    /**
     * Состояние, включающее в себя замороженные дочерние состояния.
     */
    public abstract class ContainerState extends ItemState {

        private final ItemStateList mChildItemStates;

        protected ContainerState() {
            super();

            // Runs after super(), so the snapshot takes the children present at the moment it is
            // frozen.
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

    /**
     * Различие между двумя состояниями.
     */
    public abstract class ContainerChanges extends ItemChanges {

        private final ItemChangesList<ItemChanges> mChildChanges;

        protected ContainerChanges(ContainerState currState, ContainerState lastState) {
            super(currState, lastState);

            // Child diffs are built here, at construction, from the two frozen child lists.
            mChildChanges = new ItemChangesList<>(currState.getChildItemStates(), lastState.getChildItemStates());
        }

        @Override
        public StateContainer getOwner() {
            return (StateContainer) super.getOwner();
        }

        public ItemChangesList<ItemChanges> getChildChanges() {
            return mChildChanges;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged() || getChildChanges().hasChanged()) {
                return true;
            }

            return false;
        }
    }

}

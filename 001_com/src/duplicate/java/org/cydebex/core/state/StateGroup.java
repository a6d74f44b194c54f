/*
 * Extends the container with named groups of states, kept alongside the child list. Subclasses
 * define and trim groups by name; defining a group attaches no listener and does not add its
 * states as children. Each snapshot copies every group's list into a GroupStates in definition
 * order. Each comparison pairs the groups by position into GroupChanges, so callers can ask
 * whether a named group changed here or in any nested group container.
 */
package org.cydebex.core.state;

public abstract class StateGroup extends StateContainer {

    private Group[] childGroups = {};

    protected Group[] getChildGroups() {
        return childGroups;
    }

    @Override
    public void cleanCache() {
        // A state that is both a child and a group member has its cache cleaned twice.
        super.cleanCache();
        Group[] groups = getChildGroups();
        for (Group group : groups) {
            State[] list = group.getList();
            for (State state : list) {
                state.cleanCache();
            }
        }
    }

    protected Group getChildGroup(String name) {
        for (Group group : getChildGroups()) {
            // Returns the first group with that name; define merges into an existing group, so
            // names stay unique.
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    protected final void defineChildStateGroup(String name, State... group) {
        Group childGroup = getChildGroup(name);
        if (childGroup == null) {
            // A new group keeps the passed array, while appending to an existing group copies;
            // neither path removes duplicates.
            childGroup = new Group(name, group);
            Group[] cgs = getChildGroups();
            Group[] nGroup = new Group[cgs.length + 1];
            System.arraycopy(cgs, 0, nGroup, 0, cgs.length);
            nGroup[cgs.length] = childGroup;
            childGroups = nGroup;
        } else {
            childGroup.add(group);
        }
    }

    protected final void undefineChildStateGroup(String name, State... group) {
        Group childGroup = getChildGroup(name);
        // An unknown name is ignored.
        if (childGroup != null) {
            childGroup.remove(group);
        }
    }

    public static class Group {
        private final String name;
        private State[] list;

        protected Group(String name, State[] list) {
            this.name = name;
            this.list = list;
        }

        public String getName() {
            return name;
        }

        public State[] getList() {
            return list;
        }

        public void add(State... state) {
            // Concatenates the old entries and then the new ones, so the order follows the calls.
            State[] states = new State[list.length + state.length];

            System.arraycopy(list, 0, states, 0, list.length);
            System.arraycopy(state, 0, states, list.length, state.length);

            this.list = states;
        }

        public void remove(State... state) {
            // Drops every element identical to any argument, e.g. [a, b, c, a] minus (a, c) gives
            // [b]; arguments not in the list have no effect.
            int ix = 0;
            State[] arr = new State[list.length];
            for (State s : list) {
                boolean removed = false;
                for (State s2 : state) {
                    if (s == s2) {
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    arr[ix++] = s;
                }
            }
            // Trims to the kept count; if nothing is kept, the list becomes a zero-length array.
            State[] result = new State[ix];
            if (ix > 0) {
                System.arraycopy(arr, 0, result, 0, ix);
            }
            this.list = result;
        }
    }

    /**
     * Snapshot of one group's list under its name.
     */
    public static class GroupStates {
        private final String name;
        private final ItemStateList list;

        protected GroupStates(String name, State[] list) {
            this.name = name;
            this.list = new ItemStateList(list);
        }

        public String getName() {
            return name;
        }

        public ItemStateList getList() {
            return list;
        }
    }

    /**
     * Comparison of one group's current and last snapshot lists.
     */
    public static class GroupChanges {
        private final String name;
        private final ItemChangesList<ItemChanges> list;

        protected GroupChanges(String name, ItemStateList currList, ItemStateList lastList) {
            this.name = name;
            this.list = new ItemChangesList(currList, lastList);
        }

        public String getName() {
            return name;
        }

        public ItemChangesList getList() {
            return list;
        }

        public boolean hasChanged() {
            return list.hasChanged();
        }
    }

    public abstract class StateGroupState extends ContainerState {

        private final GroupStates[] groupStates;

        protected StateGroupState() {
            super();
            Group[] groups = getChildGroups();
            groupStates = new GroupStates[groups.length];
            // Order follows definition order, which StateGroupChanges relies on when it pairs
            // groups by position.
            for (int i = 0; i < groups.length; i++) {
                Group group = groups[i];
                groupStates[i] = new GroupStates(group.getName(), group.list);
            }
        }

        public StateGroup getOwner() {
            return StateGroup.this;
        }

    }

    public abstract class StateGroupChanges extends ContainerChanges {

        private final GroupChanges[] groupChanges;
        private final boolean changed;

        protected StateGroupChanges(StateGroupState currState, StateGroupState lastState) {
            super(currState, lastState);
            boolean changed = false;

            // Groups are matched by position; a group missing from the last state is compared
            // against an empty list.
            groupChanges = new GroupChanges[currState.groupStates.length];
            for (int i = 0; i < groupChanges.length; i++) {
                GroupStates currSt = currState.groupStates[i];
                // Groups present only in the last snapshot, beyond the current count, are not
                // compared.
                ItemStateList lastList = i < lastState.groupStates.length
                        ? lastState.groupStates[i].list : new ItemStateList(new State[0]);
                groupChanges[i] = new GroupChanges(currSt.name, currSt.list, lastList);
                if (groupChanges[i].hasChanged()) {
                    changed = true;
                }
            }

            // The overall flag is computed once here, so hasChanged does not recheck the groups
            // later.
            this.changed = changed;
        }

        public boolean hasChanged(String name) {

            // Only the first group with the name is checked here; if it shows no change, nested
            // group containers among the child comparisons are searched recursively.
            GroupChanges gChanges = null;
            for (GroupChanges item : groupChanges) {
                if (item.name.equals(name)) {
                    gChanges = item;
                    break;
                }
            }
            if (gChanges != null && gChanges.hasChanged()) {
                return true;
            }

            for (ItemChanges itemChanges : getChildChanges()) {
                if (itemChanges instanceof StateGroupChanges) {
                    StateGroupChanges childChanges = (StateGroupChanges) itemChanges;
                    if (childChanges.hasChanged(name)) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean hasChanged() {
            // Uses the flag computed in the constructor first, then falls back to the container
            // and child checks.
            return changed || super.hasChanged();
        }

        public StateGroup getOwner() {
            return StateGroup.this;
        }
    }
}

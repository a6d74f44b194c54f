/*
 * Extends StateContainer with named groups of child states, kept in a separate array in order of
 * definition. A snapshot freezes each group's member list when it is built. A diff pairs the
 * groups of two snapshots by position and reports, per group name, whether members changed, also
 * looking into nested group diffs. Defining a group registers no change callbacks on its members,
 * so their events reach this container only if they are also added through addChildState.
 */
package org.cydebex.core.state;

/**
 * Класс, упрощающий создание состояния, включающего в себя дочерние
 * состояния {@link State} разбитые на группы.
 */
public abstract class StateGroup extends StateContainer {

    /**
     * Группа дочерних состояний
     */
    public static class Group {
        private final String mName;
        private State[] mList;

        protected Group(String name, State[] list) {
            this.mName = name;
            this.mList = list;
        }

        public String getName() {
            return mName;
        }

        public State[] getList() {
            return mList;
        }

        /**
         * Appends without checking for duplicates, so a state passed twice appears twice.
         */
        public void add(State... list) {
            State[] newList = new State[mList.length + list.length];
            System.arraycopy(mList, 0, newList, 0, mList.length);
            System.arraycopy(list, 0, newList, mList.length, list.length);
            mList = newList;
        }

        /**
         * Removes every occurrence of each listed state, compared by identity, and keeps the order
         * of the rest: removing b from [a, b, c, b] yields [a, c].
         */
        public void remove(State... list) {
            State[] newList = new State[mList.length];
            int i = 0;
            for (State chState : mList) {
                boolean removed = false;
                for (State state : list) {
                    if (chState == state) {
                        removed = true;
                        break;
                    }
                }
                if (!removed) {
                    newList[i++] = chState;
                }
            }
            // Trims the working array to the i states that were kept.
            State[] lastList = new State[i];
            if (i > 0) {
                System.arraycopy(newList, 0, lastList, 0, i);
            }
            mList = lastList;
        }
    }

    /**
     * Groups are only ever appended, which keeps their positions stable for the positional pairing
     * in StateGroupChanges.
     */
    private Group[] mChildGroups = new Group[0];

    protected Group[] getChildGroups() {
        return mChildGroups;
    }

    @Override
    public void cleanCache() {
        // After the container and its children are cleaned, cleans each group member; a state that
        // is both a child and a group member is cleaned twice.
        super.cleanCache();
        for (Group group : getChildGroups()) {
            for (State state : group.getList()) {
                state.cleanCache();
            }
        }
    }

    /**
     * Linear search by name; returns null when no group has that name.
     */
    protected Group getChildGroup(String name) {
        for (Group group : getChildGroups()) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Задание дочерние группы со списком состояний
     *
     * @param name группы
     * @param list состояний
     */
    protected final void defineChildStateGroup(String name, State... list) {
        Group group = getChildGroup(name);
        // A new name creates a group that keeps the passed array; an existing name appends the
        // states to that group.
        if (group == null) {
            group = new Group(name, list);
            Group[] newList = new Group[getChildGroups().length + 1];
            System.arraycopy(getChildGroups(), 0, newList, 0, getChildGroups().length);
            newList[getChildGroups().length] = group;

            mChildGroups = newList;
        } else {
            group.add(list);
        }
    }

    protected final void undefineChildStateGroup(String name, State... list) {
        Group group = getChildGroup(name);
        // An unknown name is ignored; a group emptied this way stays defined with an empty list.
        if (group != null) {
            group.remove(list);
        }
    }

    // =========================================================================

    /**
     * Группа дочерних состояний c соответствующими фиксированными значенями.
     */
    public static class GroupStates {

        private final String mName;
        private final ItemStateList mList;

        protected GroupStates(String name, State[] list) {
            this.mName = name;
            // Wraps the members given at construction in an ItemStateList, so later group edits do
            // not reach this frozen group.
            this.mList = new ItemStateList(list);
        }

        public String getName() {
            return mName;
        }

        public ItemStateList getList() {
            return mList;
        }
    }

    /**
     * Группа различий в дочерних состояниях.
     */
    public static class GroupChanges {

        private final String mName;
        private final ItemChangesList<ItemChanges> mList;

        protected GroupChanges(String name, ItemStateList currList, ItemStateList lastList) {
            this.mName = name;
            // The diff of the two frozen member lists is built once, at construction.
            this.mList = new ItemChangesList<>(currList, lastList);
        }

        public String getName() {
            return mName;
        }

        public ItemChangesList getList() {
            return mList;
        }

        public boolean hasChanged() {
            return mList.hasChanged();
        }
    }

    public abstract class StateGroupState extends ContainerState {

        private final GroupStates[] mGroupStates;

        protected StateGroupState() {
            super();

            // Runs after ContainerState has frozen the children; builds one GroupStates per group,
            // in the same order as mChildGroups.
            Group[] childGroups = getChildGroups();
            mGroupStates = new GroupStates[childGroups.length];
            for (int i = 0; i < childGroups.length; i++) {
                Group group = childGroups[i];
                mGroupStates[i] = new GroupStates(group.getName(), group.getList());
            }
        }

        @Override
        public StateGroup getOwner() {
            return (StateGroup) super.getOwner();
        }

    }

    public abstract class StateGroupChanges extends ContainerChanges {

        private final GroupChanges[] mGroupChanges;
        private final boolean mHasGroupChanged;

        protected StateGroupChanges(StateGroupState currState, StateGroupState lastState) {
            super(currState, lastState);

            // Groups are matched by index, not by name: group i of currState is compared with
            // group i of lastState, and groups present only in lastState are never compared. The
            // combined flag is computed once, here.
            boolean changed = false;
            mGroupChanges = new GroupChanges[currState.mGroupStates.length];
            for (int i = 0; i < mGroupChanges.length; i++) {
                GroupStates cGroup = currState.mGroupStates[i];
                // A group missing from the last state is compared against an empty list.
                ItemStateList lList = i < lastState.mGroupStates.length
                        ? lastState.mGroupStates[i].mList : new ItemStateList(new State[0]);

                mGroupChanges[i] = new GroupChanges(cGroup.mName, cGroup.mList, lList);
                if (mGroupChanges[i].hasChanged()) {
                    changed = true;
                }
            }

            mHasGroupChanged = changed;
        }

        /**
         * Checks this state's group with that name, then asks each nested StateGroupChanges among
         * the child diffs, so a change under that group name anywhere below returns true. An
         * unknown name skips the first check and goes straight to the nested ones.
         */
        public boolean hasChanged(String groupName) {
            GroupChanges groupChanges = null;
            for (GroupChanges ch : mGroupChanges) {
                if (ch.mName.equals(groupName)) {
                    groupChanges = ch;
                    break;
                }
            }
            if (groupChanges != null && groupChanges.hasChanged()) {
                return true;
            }

            for (ItemChanges changes : getChildChanges()) {
                if (changes instanceof StateGroup.StateGroupChanges) {
                    if (((StateGroup.StateGroupChanges) changes).hasChanged(groupName)) {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean hasChanged() {
            // True if any group differs, or if the container diff reports a child change.
            if (mHasGroupChanged || super.hasChanged()) {
                return true;
            }
            return false;
        }

        @Override
        public StateGroup getOwner() {
            return (StateGroup) super.getOwner();
        }
    }
}

/*
 * Extends the container with named groups of States. Groups are appended in the order they are
 * defined, and adding to or removing from a group swaps in a new array. StateGroupState snapshots
 * every group in that order, and StateGroupChanges pairs the groups by index and records whether
 * any group changed. hasChanged(name) also searches child changes that are themselves
 * StateGroupChanges. Defining a group does not call addChildState, so this class puts no change
 * callback on group members, although cleanCache does reach them.
 */
package org.cydebex.core.state;

public abstract class StateGroup extends StateContainer {

    public static class Group {
        private final String mName;
        private State[] mList;

        protected Group(String name, State[] list) {
            mName = name;
            // The array is stored as passed. add and remove replace it, and they never write into
            // it.
            mList = list;
        }

        public String getName() {
            return mName;
        }

        public State[] getList() {
            return mList;
        }

        public void add(State... newStates) {
            // The new states are appended after the existing ones, in order, with no duplicate
            // check.
            State[] nList = new State[mList.length + newStates.length];
            System.arraycopy(mList, 0, nList, 0, mList.length);
            System.arraycopy(newStates, 0, nList, mList.length, newStates.length);
            mList = nList;
        }

        public void remove(State... removingStates) {
            // The buffer is sized for the worst case and trimmed afterwards. Removing a from
            // [a,b,a,c] removes every copy and keeps the order, giving [b,c].
            State[] innerList = new State[mList.length];
            int count = 0;
            for (State swState : mList) {
                boolean removing = false;
                for (State removingState : removingStates) {
                    if (swState == removingState) {
                        removing = true;
                        break;
                    }
                }
                if (!removing) {
                    innerList[count++] = swState;
                }
            }
            State[] nList = new State[count];
            if (count > 0) {
                System.arraycopy(innerList, 0, nList, 0, count);
            }
            mList = nList;
        }
    }

    public static class GroupStates {
        private final String mName;

        private final ItemStateList mList;

        protected GroupStates(String name, State[] list) {
            mName = name;
            // Member snapshots are taken when the group state is built, inside the outer snapshot.
            mList = new ItemStateList(list);
        }

        public String getName() {
            return mName;
        }

        public ItemStateList getList() {
            return mList;
        }
    }

    public static class GroupChanges {
        private final String mName;

        private final ItemChangesList<State.ItemChanges> mList;

        protected GroupChanges(String name, ItemStateList list, ItemStateList lastList) {
            mName = name;
            mList = new ItemChangesList<>(list, lastList);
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
            Group[] groups = getChildGroups();
            mGroupStates = new GroupStates[groups.length];
            for (int i = 0; i < groups.length; i++) {
                Group group = groups[i];
                // The group's current array is read directly, so the snapshot reflects the
                // membership at this moment.
                mGroupStates[i] = new GroupStates(group.getName(), group.mList);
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
            boolean hasChanged = false;
            GroupStates[] currGroups = currState.mGroupStates;
            GroupStates[] lastGroups = lastState.mGroupStates;
            // A group missing from the last state is compared against an empty list. Groups
            // are only ever appended, so indices line up.
            mGroupChanges = new GroupChanges[currGroups.length];
            for (int i = 0; i < mGroupChanges.length; i++) {
                GroupStates currGroup = currGroups[i];
                // Index i is valid only if the last snapshot had at least i+1 groups. A group
                // defined after that snapshot is compared with an empty list, so it reports
                // changed whenever its change list does.
                ItemStateList lastList = i < lastGroups.length
                        ? lastGroups[i].mList : new ItemStateList(new State[0]);
                mGroupChanges[i] = new GroupChanges(
                        currGroup.mName,
                        currGroup.mList,
                        lastList
                );
                // The result is computed once here, and hasChanged() reuses it later without
                // recomputing.
                if (mGroupChanges[i].hasChanged()) {
                    hasChanged = true;
                }
            }
            mHasGroupChanged = hasChanged;
        }

        public boolean hasChanged(String groupName) {
            GroupChanges groupChanges = null;
            for (GroupChanges gc : mGroupChanges) {
                // The first group with this name is used. If no group matches, the search still
                // goes on into the child changes.
                if (gc.mName.equals(groupName)) {
                    groupChanges = gc;
                    break;
                }
            }
            if (groupChanges != null && groupChanges.hasChanged()) {
                return true;
            }
            // The search descends one level per nested StateGroup, so a change deep in the tree
            // still shows up at the top.
            for (ItemChanges childChanges : getChildChanges()) {
                if (childChanges instanceof StateGroupChanges) {
                    if (((StateGroupChanges) childChanges).hasChanged(groupName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean hasChanged() {
            // The group result is checked first, so the child comparison is skipped when a group
            // has already changed.
            return mHasGroupChanged || super.hasChanged();
        }

        @Override
        public StateGroup getOwner() {
            return (StateGroup) super.getOwner();
        }
    }

    private Group[] mChildGroups;

    public StateGroup() {
        super();
        mChildGroups = new Group[0];
    }

    protected Group[] getChildGroups() {
        return mChildGroups;
    }

    @Override
    public void cleanCache() {
        super.cleanCache();
        for (Group childGroup : getChildGroups()) {
            // A state that is both a child and a group member is cleaned twice, and its session
            // advances twice.
            for (State childState : childGroup.getList()) {
                childState.cleanCache();
            }
        }
    }

    protected Group getChildGroup(String groupName) {
        for (Group childGroup : getChildGroups()) {
            // The search is linear and returns the first match. Names are kept unique because
            // defineChildStateGroup reuses an existing group.
            if (childGroup.getName().equals(groupName)) {
                return childGroup;
            }
        }
        return null;
    }

    protected final void defineChildStateGroup(String groupName, State... childStates) {
        Group group = getChildGroup(groupName);
        // A new group goes at the end, which keeps existing group indices stable for
        // StateGroupChanges.
        if (group == null) {
            group = new Group(groupName, childStates);
            Group[] groups = getChildGroups();
            Group[] ngroups = new Group[groups.length + 1];
            System.arraycopy(groups, 0, ngroups, 0, groups.length);
            ngroups[groups.length] = group;
            mChildGroups = ngroups;
        } else {
            group.add(childStates);
        }
    }

    protected final void undefineChildStateGroup(String groupName, State... childStates) {
        Group group = getChildGroup(groupName);
        // An unknown name does nothing. A group emptied by remove stays defined, with an empty
        // list.
        if (group == null) {
            return;
        }
        group.remove(childStates);
    }
}

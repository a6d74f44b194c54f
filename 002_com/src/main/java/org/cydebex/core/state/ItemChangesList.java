/*
 * Diffs two snapshot lists by pairing items whose owner is the same State object. Snapshots found
 * in both lists yield per-item change objects, those only in the local list count as added, and
 * those only in the remote list count as removed. Each of the three results is trimmed to its
 * exact length and stored as null when empty, which is why every accessor checks for null first.
 */
package org.cydebex.core.state;

import java.util.Iterator;

public class ItemChangesList<T extends State.ItemChanges> implements Iterable<T> {

    private final State.ItemChanges[] mList;

    private final State.ItemState[] mAddedList;

    private final State.ItemState[] mRemovedList;

    private final boolean mHasChildChanged;

    public ItemChangesList(ItemStateList locList, ItemStateList remList) {
        boolean hasChildChanged = false;
        int count = 0;
        int addCount = 0;
        int remCount = 0;

        int locLsz = locList.size();
        int remLsz = remList.size();

        State.ItemChanges[] chlist = new State.ItemChanges[locLsz];
        State.ItemState[] addList = new State.ItemState[locLsz];
        State.ItemState[] remlist = new State.ItemState[remLsz];

        for (int i = 0; i < locLsz; i++) {
            State.ItemState state = locList.get(i);

            // Pairing is by owner identity through a linear search, so construction costs local
            // size times remote size lookups. Example: local owners A, B, C against remote B, C, D
            // give changes for B and C, added A and removed D.
            State.ItemState otherState = remList.find(state.getOwner());
            if (otherState != null) {
                chlist[count] = state.getOwner().getChanges(state, otherState);
                // One changed child is enough to mark the whole list as changed; pairing still
                // continues for the remaining items.
                if (chlist[count].hasChanged())
                    hasChildChanged = true;
                count++;
            } else {
                addList[addCount++] = state;
            }
        }

        for (int i = 0; i < remLsz; i++) {
            State.ItemState state = remList.get(i);
            if (locList.find(state.getOwner()) == null) {
                remlist[remCount++] = state;
            }
        }

        // The work arrays are sized for the worst case; copying only the filled prefix makes each
        // array's length equal its real count.
        if (count > 0) {
            mList = new State.ItemChanges[count];
            System.arraycopy(chlist, 0, mList, 0, count);
        } else {
            mList = null;
        }

        if (addCount > 0) {
            mAddedList = new State.ItemState[addCount];
            System.arraycopy(addList, 0, mAddedList, 0, addCount);
        } else {
            mAddedList = null;
        }

        if (remCount > 0) {
            mRemovedList = new State.ItemState[remCount];
            System.arraycopy(remlist, 0, mRemovedList, 0, remCount);
        } else {
            mRemovedList = null;
        }

        mHasChildChanged = hasChildChanged;
    }

    public boolean hasStructureChanged() {
        return hasAdded() || hasRemoved();
    }

    public boolean hasChanged() {
        return mHasChildChanged || hasStructureChanged();
    }

    public boolean hasAdded() {
        return mAddedList != null;
    }

    public boolean hasRemoved() {
        return mRemovedList != null;
    }

    public int size() {
        if (mList != null) {
            return mList.length;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (mList != null) {
            // Returns null only when there are no paired items at all; otherwise an index outside
            // 0 to size() minus 1 throws ArrayIndexOutOfBoundsException.
            return (T) mList[index];
        }
        return null;
    }

    public int sizeAdded() {
        if (mAddedList != null) {
            return mAddedList.length;
        }
        return 0;
    }

    public State.ItemState getAdded(int index) {
        if (mAddedList != null) {
            return mAddedList[index];
        }
        return null;
    }

    /**
     * Searches only the paired changes, not the added or removed snapshots, comparing owners by
     * identity.
     */
    public T find(State state) {
        for (T child : this) {
            if (child.getOwner() == state) {
                return child;
            }
        }
        return null;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int currentIndex = 0;

            @Override
            public boolean hasNext() {
                return currentIndex < size();
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                // No bounds check here, so hasNext must be consulted first; size() returning 0 for
                // a null array keeps an empty list from being indexed.
                return (T) mList[currentIndex++];
            }
        };
    }

}

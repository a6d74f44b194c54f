/*
 * Diffs two lists of snapshots by pairing items through the state object that owns them. An owner
 * present in both lists gets a change record from its own getChanges. Snapshots only in the first
 * list are kept as added, and those only in the second as removed. Each result is trimmed into an
 * array, or left null when empty. hasChanged is true when anything was added or removed, or when
 * any paired record reports a change.
 */
package org.cydebex.core.state;

import java.util.Iterator;

import org.cydebex.core.state.State.ItemChanges;
import org.cydebex.core.state.State.ItemState;

public class ItemChangesList<T extends ItemChanges> implements Iterable<T> {

    /**
     * Change records for owners found in both lists, in first-list order. Null when there are
     * none.
     */
    private final ItemChanges[] mList;
    private final ItemState[] mAddedList;
    private final ItemState[] mRemovedList;

    private final boolean mHasChildChanged;

    @SuppressWarnings("unchecked")
    public ItemChangesList(ItemStateList sList, ItemStateList eList) {
        boolean itemChanged = false;

        int ii = 0;
        int jj1 = 0;
        int jj2 = 0;
        int jj3 = 0;

        int sListSize = sList.size();
        int eListSize = eList.size();

        // Sized for the worst case: every first-list item paired, every one added, or every
        // second-list item removed.
        ItemChanges[] list = new ItemChanges[sListSize];

        ItemState[] list1 = new ItemState[sListSize];
        ItemState[] list2 = new ItemState[eListSize];

        ItemState itemAfter;
        ItemState itemBefore;

        // find added and changed
        for (ii = 0; ii < sListSize; ii++) {
            itemAfter = sList.get(ii);

            itemBefore = eList.find(itemAfter.getOwner_2());
            if (itemBefore != null) {
                // The owner's getChanges receives the first-list snapshot as the after state and
                // the second-list one as the before state.
                list[jj1] = ((ItemState) itemAfter).getOwner_2().getChanges(itemAfter, itemBefore);
                // A single changed item sets the flag. The loop still continues so every pair gets
                // its record.
                if (list[jj1].hasChanged()) {
                    itemChanged = true;
                }
                jj1++;
            } else {
                list1[jj2++] = itemAfter;
            }
        }

        // find removed
        for (ii = 0; ii < eListSize; ii++) {
            itemAfter = eList.get(ii);
            // Each find scans the other list, so the two passes cost roughly the product of the
            // two sizes in comparisons.
            itemBefore = sList.find(itemAfter.getOwner_2());
            if (itemBefore == null) {
                list2[jj3++] = (ItemState) itemAfter;
            }
        }

        // Empty results become null rather than zero-length arrays. size, get, the has methods and
        // the iterator all check for that.
        if (jj1 > 0) {
            mList = new ItemChanges[jj1];
            System.arraycopy(list, 0, mList, 0, jj1);
        } else {
            mList = null;
        }

        if (jj2 > 0) {
            mAddedList = new ItemState[jj2];
            System.arraycopy(list1, 0, mAddedList, 0, jj2);
        } else {
            mAddedList = null;
        }

        if (jj3 > 0) {
            mRemovedList = new ItemState[jj3];
            System.arraycopy(list2, 0, mRemovedList, 0, jj3);
        } else {
            mRemovedList = null;
        }

        mHasChildChanged = itemChanged;
    }

    public boolean hasStructureChanged() {
        return !(!hasAdded() && !hasRemoved());
    }

    public boolean hasChanged() {
        return !(!mHasChildChanged && !hasStructureChanged());
    }

    public boolean hasAdded() {
        return mAddedList != null;
    }

    public boolean hasRemoved() {
        return mRemovedList != null;
    }

    public int size() {
        return mList != null ? mList.length : 0;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        // Returns null when there are no paired items, whatever the index. Otherwise an index out
        // of range throws ArrayIndexOutOfBoundsException.
        return mList != null ? (T) mList[index] : null;
    }

    public int sizeAdded() {
        return mAddedList != null ? mAddedList.length : 0;
    }

    public ItemState getAdded(int index) {
        return mAddedList != null ? mAddedList[index] : null;
    }

    @SuppressWarnings("unchecked")
    public T find(State findState) {
        for (T ic : this) {
            // Compares owners by reference and returns the first match, or null when there is
            // none.
            if (ic.getOwner() == findState) {
                return ic;
            }
        }
        return null;
    }

    @Override
    public Iterator<T> iterator() {

        return new Iterator<T>(){

            int iteratorIndex = 0;

            @Override
            public boolean hasNext() {
                // Uses size(), which is 0 when mList is null, so iterating an empty result never
                // reads the null array.
                return iteratorIndex < size();
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                return (T) mList[iteratorIndex++];
            }
        };

    }
}

/*
 * Holds a list of BaseSource items, optionally tied to the FolderSource that owns it, and adds
 * lookup, filtering and conversion helpers on top of SourceList. findByFile matches by absolute
 * path string. The range filters keep ImageEntry items whose time range covers an instant and,
 * when table names are given, that hold a record in at least one of them. State and change
 * snapshots use the inner SourceListState and SourceListChanges, created by initState and
 * initChanges and cast back in getState and getChanges.
 */
package com.dradara.project.model;

import com.dradara.sdk.ISource;
import com.dradara.sdk.ISourceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SourceList2 extends SourceList<BaseSource> implements ISourceList {
    private final FolderSource holder;

    public SourceList2(FolderSource holder) {
        this.holder = holder;
    }

    public SourceList2() {
        // Used for detached results such as filter output, which have no holder folder.
        this(null);
    }

    private FolderSource getHolder() {
        return holder;
    }

    public final BaseSource findByFile(File imageFile) {
        for (BaseSource item : this) {
            // Compares absolute path strings exactly, so other spellings of the same file, such as
            // unresolved .. segments, do not match; the first match wins and null means no match.
            String item2File = item.getPath().toFile().getAbsolutePath();

            if (item2File.equals(imageFile.getAbsolutePath())) {
                return item;
            }
        }

        return null;
    }

    private SourceList2 filterInRangeAny(long utcTimeMillis, String[] tableNameArray) {
        SourceList2 result = new SourceList2();

        for (BaseSource sourceItem : this) {
            DataRecord foundItem = null;

            // Only ImageEntry items whose time range includes the instant are candidates; all
            // other items are skipped.
            if (sourceItem instanceof ImageEntry && sourceItem.getStateHolder().getTimeRange().isRange(utcTimeMillis)) {

                // A null table array means no record check, so every in-range image is kept; an
                // empty array never finds a record, so every item is dropped.
                if (tableNameArray != null) {
                    for (String tableName : tableNameArray) {


                        // Tables are tried in order and the search stops at the first record
                        // found; with [a, b], an item that has only b is kept after a returns
                        // null.
                        foundItem = sourceItem.getExtraState().findRecord(tableName);

                        if (foundItem != null) {
                            break;
                        }
                    }

                    if (foundItem == null) {
                        continue;
                    }
                }

                result.add(sourceItem);
            }
        }

        return result;
    }

    private SourceList2 filterInRangeWithKeys(long utcTimeMillis, String[] tableNameArray) {
        return filterInRangeAny(utcTimeMillis, tableNameArray);
    }

    private SourceList2 filterInRangeByKey(long utcTimeMillis, String tableName) {
        return filterInRangeAny(utcTimeMillis, new String[]{tableName});
    }

    @Override
    protected final ItemState initState() {
        return new SourceListState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState sinceState, ItemState toState) {
        // The casts assume both snapshots came from initState here.
        return new SourceListChanges((SourceListState) sinceState, (SourceListState) toState);
    }

    private SourceListState getStateSnapshot() {
        return (SourceListState) super.getState();
    }

    private SourceListChanges getChangesSnapshot(ItemState sinceState, ItemState state) {
        return (SourceListChanges) super.getChanges(sinceState, state);
    }

    /**
     * Builds a new list on each call, so changes to the returned list do not affect this
     * SourceList2.
     */
    public final List<ISource> toList() {
        List<ISource> list = new ArrayList<>();
        for (BaseSource item : this) {
            list.add(item);
        }

        return list;
    }

    public final boolean isEmpty() {
        return size() == 0;
    }

    private List<BaseSource> toSourceList() {
        List<BaseSource> list = new ArrayList<>();
        for (BaseSource item : this) {
            list.add(item);
        }

        return list;
    }

    public final ISource get(int index) {
        return super.getItem(index);
    }

    @Override
    public final SourceListChanges getChanges(ItemState sinceState, ItemState toState) {
        return (SourceListChanges) super.getChanges(sinceState, toState);
    }

    @Override
    public final SourceListState getState() {
        return (SourceListState) super.getState();
    }

    /**
     * Captures no fields of its own and only narrows getOwner to SourceList2.
     */
    public final class SourceListState extends ListState {

        protected SourceListState() {
        }

        private SourceList2 getListOwner() {
            return (SourceList2) super.getOwner();
        }

        @Override
        public final SourceList2 getOwner() {
            return (SourceList2) super.getOwner();
        }
    }

    /**
     * Extends ContainerChanges, so change detection comes entirely from the inherited container
     * logic.
     */
    public final class SourceListChanges extends ContainerChanges {

        protected SourceListChanges(SourceListState currState, SourceListState lastState) {
            super(currState, lastState);
        }

        private SourceList2 getListOwner() {
            return (SourceList2) super.getOwner();
        }
    }
}

/*
 * Holds the source nodes of one folder, or a free-standing list when built without a parent, and
 * answers lookups over them. findByFile matches a node by comparing absolute path strings. A
 * private filter copies into a new parentless list the file sources whose result period covers a
 * time and that carry any of the asked sensor types. A nested state type and a nested changes type
 * tie the list into the item container's snapshot scheme: initState and initChanges build the
 * typed objects that getState and getChanges then cast back. toList copies the nodes into a fresh
 * list of ISource, so adding to or removing from that list leaves this container as it was.
 */
package com.dradara.sensor;

import com.dradara.sdk.ISource;
import com.dradara.sdk.ISourceList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.state.StateContainer;

/**
 * List of sources, optionally owned by a parent folder.
 */

public class SourceList
        extends ItemContainer<SourceNode>
        implements ISourceList {

    /**
     * Null for a list with no owning folder, which is what the no-argument constructor creates.
     */
    private final FolderSource parent;

    public SourceList(FolderSource parent) {
        super();
        this.parent = parent;
    }

    public SourceList() {
        this(null);
    }

    public FolderSource getParent() {
        return parent;
    }

    public final SourceNode findByFile(File inputFile) {
        for (SourceNode source : this) {
            // Both sides go through getAbsolutePath, so a relative inputFile is resolved against
            // the working directory before the compare; the match is on exact strings, the first
            // matching node wins and null comes back if none matches.
            if (source.getPath().toFile().getAbsolutePath().equals(inputFile.getAbsolutePath())) {
                return source;
            }
        }
        return null;
    }

    /**
     * Returns the file sources whose period contains the requested timestamp and that have
     * at least one of the requested sensors.
     */
    private SourceList filterBySensors(long timeAll, String[] sensorTypes) {
        // The result is a new list with no parent folder.
        SourceList result = new SourceList();
        for (SourceNode source : this) {
            if (!(source instanceof FileSource)) {
                continue;
            }
            // Skips sources whose result period does not cover timeAll, as isRange decides.
            if (!source.getDateTime().getResultPeriod().isRange(timeAll)) {
                continue;
            }
            // A null type array turns the sensor test off, so every file source in range is kept;
            // otherwise a source stays only if at least one listed type resolves through
            // getByType, and an empty array keeps nothing. For types {speed, gps} where only gps
            // is present, speed finds nothing, then gps is found and the loop breaks.
            if (sensorTypes != null) {
                Sensor sensor = null;
                for (String tp : sensorTypes) {
                    sensor = source.getSensorList().getByType(tp);
                    if (sensor != null) {
                        break;
                    }
                }
                if (sensor == null) {
                    continue;
                }
            }
            result.add(source);
        }
        return result;
    }

    private SourceList filterByPeriodSensors(long timeAll, String[] sensorTypes) {
        return filterBySensors(timeAll, sensorTypes);
    }

    private SourceList filterBySensor(long timeAll, String sensorType) {
        // Wraps the one type in a one-element array, so a null sensorType still goes through the
        // sensor test rather than turning it off as a null array would.
        String[] types = new String[1];
        types[0] = sensorType;
        return filterBySensors(timeAll, types);
    }

    // STATE

    public class SourceListState extends ItemContainer<SourceNode>.ListState {

        protected SourceListState() {
            super();
        }

        @Override
        public SourceList getOwner() {
            return (SourceList) super.getOwner();
        }
    }

    @Override
    protected ItemState initState() {
        // Supplies the typed snapshot that getState casts back to SourceListState; an override
        // that returns any other type makes that cast fail.
        return new SourceListState();
    }

    /**
     * Changes between two {@link SourceListState} snapshots.
     */
    public final class SourceListChanges extends StateContainer.ContainerChanges {

        protected SourceListChanges(SourceListState curr, SourceListState last) {
            super(curr, last);
        }

        @Override
        public final SourceList getOwner() {
            return (SourceList) super.getOwner();
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState currState, ItemState lastState) {
        // The casts assume both snapshots came from getState of this class.
        return new SourceListChanges((SourceListState) currState, (SourceListState) lastState);
    }

    @Override
    public SourceListState getState() {
        return (SourceListState) super.getState();
    }

    private SourceListChanges getChangesFor(ItemState currState, ItemState lastState) {
        return (SourceListChanges) super.getChanges(currState, lastState);
    }

    /**
     * Copies the nodes in iteration order into a new list typed as ISource.
     */
    public List<ISource> toList() {
        List<ISource> list = new ArrayList<>();
        for (SourceNode source : this) {
            list.add(source);
        }
        return list;
    }

    public boolean isEmpty(){
        if(size() == 0){
            return true;
        }
        return false;
    }

    private List<SourceNode> toSourceList() {
        List<SourceNode> list = new ArrayList<>();
        for (SourceNode source : this) {
            list.add(source);
        }
        return list;
    }

    // FINAL

    @Override
    public ItemChanges getChanges(ItemState currState, ItemState lastState){
        // The cast assumes the base getChanges hands back the SourceListChanges built by
        // initChanges.
        return (SourceListChanges) super.getChanges(currState, lastState);
    }

    public ISource get(int index) {
        return super.getByIndex(index);
    }
}

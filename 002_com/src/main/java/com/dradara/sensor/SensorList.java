/*
 * Ordered collection of sensors, deduplicated by id, that finds sensors by the type code from
 * Sensor.getType, optionally together with a channel key, and builds filtered sub-lists. The
 * ISensorList methods at the end delegate to these lookups. Its state and changes classes narrow
 * the owner to SensorList.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.ISensor;
import com.dradara.sdk.data.ISensorList;

import java.util.ArrayList;
import java.util.List;

public class SensorList extends ItemContainer<Sensor> implements ISensorList {

    /**
     * Returns the first match in child order, or null if none; getType throws for a sensor of an
     * unlisted class, so such a sensor aborts the search.
     */
    public final Sensor getByType(String code) {
        for (Sensor item : this) {
            if (item.getType().equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Type and channel must both match; a null or blank channelKey selects only a sensor that has
     * no channel key.
     */
    public final Sensor getByTypeAndChannel(String code, String channelKey) {
        for (Sensor item : this) {
            if (item.getType().equals(code) && item.matchesChannelKey(channelKey)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns a new SensorList holding the same sensor objects in this list's order; add's id
     * check means a sensor that matches a code listed twice, or that shares an id with an earlier
     * match, is added only once.
     */
    public final SensorList filterByTypes(String[] types) {
        var sensors = new SensorList();
        for (Sensor item : this) {
            for (String code : types) {
                if (item.getType().equals(code)) {
                    sensors.add(item);
                }
            }
        }
        return sensors;
    }

    /**
     * Based on the ProjectItem count kept by ItemContainer, so non-item child states do not make
     * the list non-empty.
     */
    public boolean isEmpty() {
        return this.size() == 0;
    }

    @Override
    protected ItemState initState() {
        return new SensorListState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new SensorListChanges((SensorListState) oldState, (SensorListState) newState);
    }

    @Override
    public SensorListState getState() {
        return (SensorListState) super.getState();
    }

    public final SensorListChanges changesBetween(ItemState oldState, ItemState newState) {
        return (SensorListChanges) super.getChanges(oldState, newState);
    }

    public class SensorListState extends ListState {
        protected SensorListState() {
            super();
        }

        @Override
        public SensorList getOwner() {
            return (SensorList) super.getOwner();
        }
    }

    public final class SensorListChanges extends ContainerChanges {
        protected SensorListChanges(SensorListState oldState, SensorListState newState) {
            super(oldState, newState);
        }

        @Override
        public final SensorList getOwner() {
            return (SensorList) super.getOwner();
        }
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return changesBetween(oldState, newState);
    }

    private List<Sensor> toList() {
        List<Sensor> list = new ArrayList<>();
        for (Sensor item : this) {
            list.add(item);
        }
        return list;
    }

    public ISensorList getBySensorTypes(String[] types) {
        return filterByTypes(types);
    }

    public ISensor getBySensorTypeAndChannelKey(String code, String channelKey) {
        return getByTypeAndChannel(code, channelKey);
    }

    public ISensor getBySensorType(String code) {
        return getByType(code);
    }

    /**
     * Returns null when the index is outside the sensors in the list.
     */
    public ISensor get(int index) {
        return super.getByIndex(index);
    }
}

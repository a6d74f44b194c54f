/*
 * Describes the distance sensor's stored atoms as a table named "distance", with columns for
 * identity, time, duration, distance and speed. A static block registers one instance with
 * SensorRegistry when the class is initialized. The overridden queries delegate to the sensor's
 * distance data store with the fixed level 19, and the private static helpers make the same calls
 * with a caller-supplied level.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.DistanceSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class DistanceTable extends SensorTable<DistanceSensor, DistanceSensorAtom> {

    static {
        // Registration happens only through this class initialization, so
        // SensorRegistry.find("distance") returns null until the class is loaded.
        SensorRegistry.register(new DistanceTable());
    }

    public DistanceTable() {
        super("distance");

        // ID and INDEX use the getter-only overload, which forwards a null setter; DISTANCE and
        // SPEED, like TIME and DURATION, are given setters that write back into the atom.
        addColumn(DbColumns.ID, a -> a.id);
        addColumn(DbColumns.INDEX, a -> a.index);
        addColumn(DbColumns.TIME, a -> a.timeRaw, (a, v) -> a.timeRaw = v);
        addColumn(DbColumns.DURATION, a -> a.duration, (a, v) -> a.duration = v);
        addColumn(DbColumns.DISTANCE, a -> a.distance, (a, v) -> a.distance = v);
        addColumn(DbColumns.SPEED, a -> a.speed, (a, v) -> a.speed = v);
    }

    /**
     * Level-parameterised form of getAtoms, copying the store's cursor into a new list.
     */
    private static List<DistanceSensorAtom> loadAtoms(DistanceSensor sensor, int level, int minZoom, int maxZoom) {
        AtomList<DistanceSensorAtom> cursor = sensor.getDistanceSensorDataDb().loadAtoms(sensor, level, minZoom, maxZoom);
        List<DistanceSensorAtom> list = new ArrayList<>(cursor.size());
        for (DistanceSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    private static int loadCount(DistanceSensor sensor, int level) {
        return sensor.getDistanceSensorDataDb().countAtoms(sensor, level);
    }

    private static DistanceSensorAtom loadAtom(DistanceSensor sensor, long time) {
        return sensor.getDistanceSensorDataDb().findAtom(time);
    }

    private static long loadTimeOffset(DistanceSensor sensor, long time, int offset, int level) {
        return sensor.getDistanceSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long loadNearestTime(DistanceSensor sensor, long time, int level) {
        return sensor.getDistanceSensorDataDb().findAtomIdAt(sensor, time, level);
    }

    @Override
    public final List<DistanceSensorAtom> getAtoms(DistanceSensor sensor, int minZoom, int maxZoom) {
        // Presizing to cursor.size() means no resizing during the copy; an empty cursor gives an
        // empty list.
        AtomList<DistanceSensorAtom> cursor = sensor.getDistanceSensorDataDb().loadAtoms(sensor, 19, minZoom, maxZoom);
        List<DistanceSensorAtom> list = new ArrayList<>(cursor.size());
        for (DistanceSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    @Override
    public final int countAtoms(DistanceSensor sensor) {
        return sensor.getDistanceSensorDataDb().countAtoms(sensor, 19);
    }

    @Override
    public final DistanceSensorAtom getAtom(DistanceSensor sensor, long time) {
        // Looks the atom up by the given time only; the sensor is used just to reach its data
        // store.
        return sensor.getDistanceSensorDataDb().findAtom(time);
    }

    @Override
    public final long findNearestTime(DistanceSensor sensor, long time) {
        // The store's findAtomIdAt result for this time at level 19 is returned as is.
        return sensor.getDistanceSensorDataDb().findAtomIdAt(sensor, time, 19);
    }

    @Override
    public final long findTimeOffset(DistanceSensor sensor, long atomId, int direction) {
        // Passes atomId as the time and direction as the offset to findNeighbourTime, at level 19.
        return sensor.getDistanceSensorDataDb().findNeighbourTime(sensor, atomId, direction, 19);
    }
}

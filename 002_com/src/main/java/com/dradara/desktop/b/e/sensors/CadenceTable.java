/*
 * Describes the cadence sensor's stored atoms as a table named "cadenc": the constructor defines
 * the columns, and the overridden queries read atoms through the sensor's cadence data store.
 * Loading the class runs a static block that registers one instance with SensorRegistry under that
 * name, so finding it by name depends on this class having been initialized first. Each overridden
 * query passes the fixed level 19 to the store, while the private static helpers take the level as
 * a parameter.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.CadencSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class CadenceTable extends SensorTable<CadencSensor, CadencSensorAtom> {

    static {
        // Runs once, when the class is initialized; because the registry is a map keyed by
        // getName(), any later registration under "cadenc" would replace this entry.
        SensorRegistry.register(new CadenceTable());
    }

    public CadenceTable() {
        super("cadenc");

        // ID and INDEX get a getter only, so their definitions carry a null setter; the other
        // columns are given both directions. The order of these calls is the order getColumns
        // returns, and TableBuilder lays out view columns in that order.
        addColumn(DbColumns.ID, a -> a.id);
        addColumn(DbColumns.INDEX, a -> a.index);
        addColumn(DbColumns.TIME, a -> a.timeRaw, (a, v) -> a.timeRaw = v);
        addColumn(DbColumns.DURATION, a -> a.duration, (a, v) -> a.duration = v);
        addColumn(DbColumns.COUNTER_VALUE, a -> a.counter, (a, v) -> a.counter = v);
        addColumn(DbColumns.COUNTER_DELTA, a -> a.counterDelta, (a, v) -> a.counterDelta = v);
        addColumn(DbColumns.RPM, a -> a.rpm, (a, v) -> a.rpm = v);
        addColumn(DbColumns.RPM_DELTA, a -> a.rpmDelta, (a, v) -> a.rpmDelta = v);
    }

    /**
     * Same cursor-to-list copy as getAtoms, but with the level chosen by the caller instead of
     * fixed at 19.
     */
    private static List<CadencSensorAtom> loadAtoms(CadencSensor sensor, int level, int minZoom, int maxZoom) {
        AtomList<CadencSensorAtom> cursor = sensor.getCadencSensorDataDb().loadAtoms(sensor, level, minZoom, maxZoom);
        List<CadencSensorAtom> list = new ArrayList<>(cursor.size());
        for (CadencSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    private static int loadCount(CadencSensor sensor, int level) {
        return sensor.getCadencSensorDataDb().countAtoms(sensor, level);
    }

    private static CadencSensorAtom loadAtom(CadencSensor sensor, long time) {
        return sensor.getCadencSensorDataDb().findAtom(time);
    }

    private static long loadTimeOffset(CadencSensor sensor, long time, int offset, int level) {
        return sensor.getCadencSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long loadNearestTime(CadencSensor sensor, long time, int level) {
        return sensor.getCadencSensorDataDb().findAtomIdAt(sensor, time, level);
    }

    @Override
    public final List<CadencSensorAtom> getAtoms(CadencSensor sensor, int minZoom, int maxZoom) {
        // The cursor is copied into an ArrayList presized to cursor.size(), so filling never
        // regrows the list and the returned list is separate from the cursor object.
        AtomList<CadencSensorAtom> cursor = sensor.getCadencSensorDataDb().loadAtoms(sensor, 19, minZoom, maxZoom);
        List<CadencSensorAtom> list = new ArrayList<>(cursor.size());
        for (CadencSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    @Override
    public final int countAtoms(CadencSensor sensor) {
        return sensor.getCadencSensorDataDb().countAtoms(sensor, 19);
    }

    @Override
    public final CadencSensorAtom getAtom(CadencSensor sensor, long time) {
        // The time argument goes straight to findAtom; the sensor argument is not passed on.
        return sensor.getCadencSensorDataDb().findAtom(time);
    }

    @Override
    public final long findNearestTime(CadencSensor sensor, long time) {
        return sensor.getCadencSensorDataDb().findAtomIdAt(sensor, time, 19);
    }

    @Override
    public final long findTimeOffset(CadencSensor sensor, long atomId, int direction) {
        // atomId and direction are handed to findNeighbourTime unchanged, in the positions the
        // private helper names time and offset, with level 19.
        return sensor.getCadencSensorDataDb().findNeighbourTime(sensor, atomId, direction, 19);
    }
}

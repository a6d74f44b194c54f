/*
 * Describes the electric sensor's stored atoms as a table named "electric", with columns for
 * voltage, current and power plus a delta column for each. One instance registers itself with
 * SensorRegistry when the class is initialized. Atom lists come from the store's queryAtoms method
 * rather than loadAtoms, but otherwise every query delegates to the sensor's electric data store
 * with the fixed level 19, while the private static helpers accept any level.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.ElectricSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.ElectricSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class ElectricTable extends SensorTable<ElectricSensor, ElectricSensorAtom> {

    static {
        // Registers a fresh instance under "electric"; registering the same name again would
        // overwrite it in the registry map.
        SensorRegistry.register(new ElectricTable());
    }

    public ElectricTable() {
        super("electric");

        // Column order follows these calls, so the three measured values are listed before their
        // deltas; only ID and INDEX are added without a setter.
        addColumn(DbColumns.ID, a -> a.id);
        addColumn(DbColumns.INDEX, a -> a.index);
        addColumn(DbColumns.TIME, a -> a.timeRaw, (a, v) -> a.timeRaw = v);
        addColumn(DbColumns.DURATION, a -> a.duration, (a, v) -> a.duration = v);
        addColumn(DbColumns.VOLTAGE, a -> a.voltage, (a, v) -> a.voltage = v);
        addColumn(DbColumns.CURRENT, a -> a.current, (a, v) -> a.current = v);
        addColumn(DbColumns.POWER, a -> a.power, (a, v) -> a.power = v);
        addColumn(DbColumns.VOLTAGE_DELTA, a -> a.voltageDelta, (a, v) -> a.voltageDelta = v);
        addColumn(DbColumns.CURRENT_DELTA, a -> a.currentDelta, (a, v) -> a.currentDelta = v);
        addColumn(DbColumns.POWER_DELTA, a -> a.powerDelta, (a, v) -> a.powerDelta = v);
    }

    /**
     * Same query as getAtoms, with a caller-supplied level in place of 19.
     */
    private static List<ElectricSensorAtom> loadAtoms(ElectricSensor sensor, int level, int minZoom, int maxZoom) {
        AtomList<ElectricSensorAtom> cursor = sensor.getElectricSensorDataDb().queryAtoms(sensor, level, minZoom, maxZoom);
        List<ElectricSensorAtom> list = new ArrayList<>(cursor.size());
        for (ElectricSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    private static int loadCount(ElectricSensor sensor, int level) {
        return sensor.getElectricSensorDataDb().countAtoms(sensor, level);
    }

    private static ElectricSensorAtom loadAtom(ElectricSensor sensor, long time) {
        return sensor.getElectricSensorDataDb().findAtom(time);
    }

    private static long loadTimeOffset(ElectricSensor sensor, long time, int offset, int level) {
        return sensor.getElectricSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long loadNearestTime(ElectricSensor sensor, long time, int level) {
        return sensor.getElectricSensorDataDb().findAtomIdAt(sensor, time, level);
    }

    @Override
    public final List<ElectricSensorAtom> getAtoms(ElectricSensor sensor, int minZoom, int maxZoom) {
        // queryAtoms is asked for level 19 within the zoom range, and its cursor is copied into a
        // list presized to its reported size.
        AtomList<ElectricSensorAtom> cursor = sensor.getElectricSensorDataDb().queryAtoms(sensor, 19, minZoom, maxZoom);
        List<ElectricSensorAtom> list = new ArrayList<>(cursor.size());
        for (ElectricSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    @Override
    public final int countAtoms(ElectricSensor sensor) {
        // The count is for level 19 only, the same level getAtoms reads, so it matches that list's
        // size as far as the store is consistent.
        return sensor.getElectricSensorDataDb().countAtoms(sensor, 19);
    }

    @Override
    public final ElectricSensorAtom getAtom(ElectricSensor sensor, long time) {
        return sensor.getElectricSensorDataDb().findAtom(time);
    }

    @Override
    public final long findNearestTime(ElectricSensor sensor, long time) {
        return sensor.getElectricSensorDataDb().findAtomIdAt(sensor, time, 19);
    }

    @Override
    public final long findTimeOffset(ElectricSensor sensor, long atomId, int direction) {
        // atomId and direction go to findNeighbourTime in its time and offset positions, with
        // level 19.
        return sensor.getElectricSensorDataDb().findNeighbourTime(sensor, atomId, direction, 19);
    }
}

/*
 * Describes the elevation sensor's stored atoms as a table named "elevation", whose only measured
 * column maps the ALTITUDE codec onto the atom's elevation field. The class registers one instance
 * with SensorRegistry from its static block. The overridden queries fetch atoms, counts and
 * neighbour times from the sensor's elevation data store at the fixed level 19, and the private
 * static helpers do the same for any level.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.ElevationSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class ElevationTable extends SensorTable<ElevationSensor, ElevationSensorAtom> {

    static {
        // Runs once per class initialization; SensorRegistry.loadAll triggers this through
        // Class.forName.
        SensorRegistry.register(new ElevationTable());
    }

    public ElevationTable() {
        super("elevation");

        addColumn(DbColumns.ID, a -> a.id);
        addColumn(DbColumns.INDEX, a -> a.index);
        addColumn(DbColumns.TIME, a -> a.timeRaw, (a, v) -> a.timeRaw = v);
        addColumn(DbColumns.DURATION, a -> a.duration, (a, v) -> a.duration = v);
        // The column is defined by the ALTITUDE codec, but its getter and setter read and write
        // the elevation field.
        addColumn(DbColumns.ALTITUDE, a -> a.elevation, (a, v) -> a.elevation = v);
    }

    /**
     * Copies a cursor from queryAtoms at the given level into a new ArrayList.
     */
    private static List<ElevationSensorAtom> loadAtoms(ElevationSensor sensor, int level, int minZoom, int maxZoom) {
        AtomList<ElevationSensorAtom> cursor = sensor.getElevationSensorDataDb().queryAtoms(sensor, level, minZoom, maxZoom);
        List<ElevationSensorAtom> list = new ArrayList<>(cursor.size());
        for (ElevationSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    private static int loadCount(ElevationSensor sensor, int level) {
        return sensor.getElevationSensorDataDb().countAtoms(sensor, level);
    }

    private static ElevationSensorAtom loadAtom(ElevationSensor sensor, long time) {
        return sensor.getElevationSensorDataDb().findAtom(time);
    }

    private static long loadTimeOffset(ElevationSensor sensor, long time, int offset, int level) {
        return sensor.getElevationSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long loadNearestTime(ElevationSensor sensor, long time, int level) {
        return sensor.getElevationSensorDataDb().findAtomIdAt(sensor, time, level);
    }

    @Override
    public final List<ElevationSensorAtom> getAtoms(ElevationSensor sensor, int minZoom, int maxZoom) {
        // Fixed level 19; the zoom bounds are forwarded unchanged, so whatever the store does with
        // an inverted range carries through here.
        AtomList<ElevationSensorAtom> cursor = sensor.getElevationSensorDataDb().queryAtoms(sensor, 19, minZoom, maxZoom);
        List<ElevationSensorAtom> list = new ArrayList<>(cursor.size());
        for (ElevationSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    @Override
    public final int countAtoms(ElevationSensor sensor) {
        return sensor.getElevationSensorDataDb().countAtoms(sensor, 19);
    }

    @Override
    public final ElevationSensorAtom getAtom(ElevationSensor sensor, long time) {
        // Resolves the atom from the time value alone, via the sensor's store.
        return sensor.getElevationSensorDataDb().findAtom(time);
    }

    @Override
    public final long findNearestTime(ElevationSensor sensor, long time) {
        return sensor.getElevationSensorDataDb().findAtomIdAt(sensor, time, 19);
    }

    @Override
    public final long findTimeOffset(ElevationSensor sensor, long atomId, int direction) {
        // Neighbour lookup at level 19, with atomId as the time and direction as the offset.
        return sensor.getElevationSensorDataDb().findNeighbourTime(sensor, atomId, direction, 19);
    }
}

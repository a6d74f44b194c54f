/*
 * Describes the atoms of a GaSensor as a table named "ga", with columns for two angles, angleX and
 * angleY, besides identity, time and duration. A static block registers one instance with
 * SensorRegistry when the class is initialized. Every overridden query reads from the sensor's ga
 * data store at the fixed level 19, using queryAtoms for lists; the private static helpers expose
 * the same calls with a level parameter.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.GaSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.GaSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class GaTable extends SensorTable<GaSensor, GaSensorAtom> {

    static {
        // The registry keys this entry by "ga", the name passed to super below.
        SensorRegistry.register(new GaTable());
    }

    public GaTable() {
        super("ga");

        // ID and INDEX are read-only definitions with a null setter; the two angle columns can
        // also be written back to the atom.
        addColumn(DbColumns.ID, a -> a.id);
        addColumn(DbColumns.INDEX, a -> a.index);
        addColumn(DbColumns.TIME, a -> a.timeRaw, (a, v) -> a.timeRaw = v);
        addColumn(DbColumns.DURATION, a -> a.duration, (a, v) -> a.duration = v);
        addColumn(DbColumns.ANGLE_X, a -> a.angleX, (a, v) -> a.angleX = v);
        addColumn(DbColumns.ANGLE_Y, a -> a.angleY, (a, v) -> a.angleY = v);
    }

    private static List<GaSensorAtom> loadAtoms(GaSensor sensor, int level, int minZoom, int maxZoom) {
        AtomList<GaSensorAtom> cursor = sensor.getGaSensorDataDb().queryAtoms(sensor, level, minZoom, maxZoom);
        List<GaSensorAtom> list = new ArrayList<>(cursor.size());
        for (GaSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    private static int loadCount(GaSensor sensor, int level) {
        return sensor.getGaSensorDataDb().countAtoms(sensor, level);
    }

    private static GaSensorAtom loadAtom(GaSensor sensor, long time) {
        return sensor.getGaSensorDataDb().findAtom(time);
    }

    private static long loadTimeOffset(GaSensor sensor, long time, int offset, int level) {
        return sensor.getGaSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long loadNearestTime(GaSensor sensor, long time, int level) {
        return sensor.getGaSensorDataDb().findAtomIdAt(sensor, time, level);
    }

    @Override
    public final List<GaSensorAtom> getAtoms(GaSensor sensor, int minZoom, int maxZoom) {
        // The store's cursor is drained into an ArrayList of matching capacity, so the returned
        // list can be changed without touching the cursor object.
        AtomList<GaSensorAtom> cursor = sensor.getGaSensorDataDb().queryAtoms(sensor, 19, minZoom, maxZoom);
        List<GaSensorAtom> list = new ArrayList<>(cursor.size());
        for (GaSensorAtom atom : cursor) list.add(atom);
        return list;
    }

    @Override
    public final int countAtoms(GaSensor sensor) {
        return sensor.getGaSensorDataDb().countAtoms(sensor, 19);
    }

    @Override
    public final GaSensorAtom getAtom(GaSensor sensor, long time) {
        // Single-atom lookup by time through the sensor's store.
        return sensor.getGaSensorDataDb().findAtom(time);
    }

    @Override
    public final long findNearestTime(GaSensor sensor, long time) {
        return sensor.getGaSensorDataDb().findAtomIdAt(sensor, time, 19);
    }

    @Override
    public final long findTimeOffset(GaSensor sensor, long atomId, int direction) {
        // Delegates to findNeighbourTime with level 19; the direction value is forwarded
        // unchanged.
        return sensor.getGaSensorDataDb().findNeighbourTime(sensor, atomId, direction, 19);
    }
}

/*
 * Exposes stored tilt readings as a table: tilt on X and Y plus a delta for each. The instance
 * initializer binds the columns to TiltSensorAtom fields, and a static block registers one
 * instance with SensorRegistry on class initialization. Every override casts the generic Sensor to
 * TiltSensor, fetches getTiltSensorDataDb, and calls the store with level 19 wherever a level is
 * taken. Pages are copied out of the store's cursor. The private static helpers accept the level
 * as a parameter.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.TiltSensorAtom;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.TiltSensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class TiltSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Runs once super("tilt") has returned. ID and INDEX have a getter only. Each of the four
        // tilt columns, as well as TIME and DURATION, pairs a getter with a setter writing the
        // same field.
        addColumn(DbColumns.ID, atom -> ((TiltSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((TiltSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((TiltSensorAtom) atom).timeRaw,
                (atom, value) -> ((TiltSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((TiltSensorAtom) atom).duration,
                (atom, value) -> ((TiltSensorAtom) atom).duration = value);
        addColumn(DbColumns.TILT_X, atom -> ((TiltSensorAtom) atom).tiltX,
                (atom, value) -> ((TiltSensorAtom) atom).tiltX = value);
        addColumn(DbColumns.TILT_Y, atom -> ((TiltSensorAtom) atom).tiltY,
                (atom, value) -> ((TiltSensorAtom) atom).tiltY = value);
        addColumn(DbColumns.TILT_X_DELTA, atom -> ((TiltSensorAtom) atom).tiltXDelta,
                (atom, value) -> ((TiltSensorAtom) atom).tiltXDelta = value);
        addColumn(DbColumns.TILT_Y_DELTA, atom -> ((TiltSensorAtom) atom).tiltYDelta,
                (atom, value) -> ((TiltSensorAtom) atom).tiltYDelta = value);
    }

    static {
        // The registry gets this instance when the class is initialized. Instances from the public
        // constructor are not registered by it.
        SensorRegistry.register(new TiltSensorCache());
    }

    public TiltSensorCache() {
        super("tilt");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        // A non-TiltSensor throws ClassCastException at this cast. A null sensor survives the cast
        // and throws NullPointerException on the store lookup.
        final TiltSensor tiltSensor = (TiltSensor) sensor;
        return tiltSensor.getTiltSensorDataDb().findAtomIdAt(tiltSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final TiltSensor tiltSensor = (TiltSensor) sensor;
        // atomId and direction are forwarded unchanged with level 19, and the store's result is
        // returned directly.
        return tiltSensor.getTiltSensorDataDb().findNeighbourTime(tiltSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        return ((TiltSensor) sensor).getTiltSensorDataDb().getAtomById(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        final TiltSensor tiltSensor = (TiltSensor) sensor;
        return tiltSensor.getTiltSensorDataDb().countAtoms(tiltSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final TiltSensor tiltSensor = (TiltSensor) sensor;
        // Copies the cursor into an ArrayList of equal size, so callers get a List that shares the
        // atoms but not the cursor. An empty page yields an empty list.
        AtomList<TiltSensorAtom> cursor = tiltSensor.getTiltSensorDataDb().getAtoms(tiltSensor, 19, offset, limit);
        List<TiltSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (TiltSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * getAtoms with a caller-supplied level; level 19 gives the same page.
     */
    private static List<TiltSensorAtom> loadAtoms(TiltSensor sensor, int level, int offset, int limit) {
        AtomList<TiltSensorAtom> cursor = sensor.getTiltSensorDataDb().getAtoms(sensor, level, offset, limit);
        List<TiltSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (TiltSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(TiltSensor sensor, int level) {
        return sensor.getTiltSensorDataDb().countAtoms(sensor, level);
    }

    private static TiltSensorAtom loadAtom(TiltSensor sensor, long id) {
        return sensor.getTiltSensorDataDb().getAtomById(id);
    }

    /**
     * Neighbour lookup at a given level.
     */
    private static long seekTimeRange(TiltSensor sensor, long time, int offset, int level) {
        return sensor.getTiltSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long seekTime(TiltSensor sensor, long time, int level) {
        return sensor.getTiltSensorDataDb().findAtomIdAt(sensor, time, level);
    }
}

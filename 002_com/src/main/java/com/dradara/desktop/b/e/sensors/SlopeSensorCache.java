/*
 * Exposes stored slope readings as a table: distance, altitude, slope percentage and slope type.
 * The instance initializer binds each column to a SlopeSensorAtom field, and a static block
 * registers one instance in SensorRegistry on class initialization. Every override casts to
 * SlopeSensor and calls getSlopeSensorDataDb with level 19. Single atoms come from getAtomById and
 * pages from loadAtoms. The private static helpers take the level as an argument.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.SlopeSensorAtom;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class SlopeSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Added after super("slope") completes. ID and INDEX carry no setter. The ALTITUDE column
        // reads and writes the elevation field, and SLOPE maps to slopePercent.
        addColumn(DbColumns.ID, atom -> ((SlopeSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((SlopeSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((SlopeSensorAtom) atom).timeRaw,
                (atom, value) -> ((SlopeSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((SlopeSensorAtom) atom).duration,
                (atom, value) -> ((SlopeSensorAtom) atom).duration = value);
        addColumn(DbColumns.DISTANCE, atom -> ((SlopeSensorAtom) atom).distance,
                (atom, value) -> ((SlopeSensorAtom) atom).distance = value);
        addColumn(DbColumns.ALTITUDE, atom -> ((SlopeSensorAtom) atom).elevation,
                (atom, value) -> ((SlopeSensorAtom) atom).elevation = value);
        addColumn(DbColumns.SLOPE, atom -> ((SlopeSensorAtom) atom).slopePercent,
                (atom, value) -> ((SlopeSensorAtom) atom).slopePercent = value);
        addColumn(DbColumns.SLOPE_TYPE, atom -> ((SlopeSensorAtom) atom).slopeType,
                (atom, value) -> ((SlopeSensorAtom) atom).slopeType = value);
    }

    static {
        // One instance is created and registered when the class is initialized. Later instances
        // from the public constructor stay out of the registry unless registered elsewhere.
        SensorRegistry.register(new SlopeSensorCache());
    }

    public SlopeSensorCache() {
        super("slope");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        // Casting a non-SlopeSensor throws ClassCastException. A null sensor gets past the cast
        // and fails when its store is fetched.
        final SlopeSensor slopeSensor = (SlopeSensor) sensor;
        return slopeSensor.getSlopeSensorDataDb().findAtomIdAt(slopeSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final SlopeSensor slopeSensor = (SlopeSensor) sensor;
        return slopeSensor.getSlopeSensorDataDb().findNeighbourTime(slopeSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        // Looks up by id alone through getAtomById, so no level or sensor is passed, unlike the
        // count and page calls.
        return ((SlopeSensor) sensor).getSlopeSensorDataDb().getAtomById(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        final SlopeSensor slopeSensor = (SlopeSensor) sensor;
        return slopeSensor.getSlopeSensorDataDb().countAtoms(slopeSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final SlopeSensor slopeSensor = (SlopeSensor) sensor;
        // The store's page is copied element by element into an ArrayList presized to
        // cursor.size(). Callers get a separate list of the same atoms, and an empty page gives an
        // empty list.
        AtomList<SlopeSensorAtom> cursor = slopeSensor.getSlopeSensorDataDb().loadAtoms(slopeSensor, 19, offset, limit);
        List<SlopeSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (SlopeSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * Mirrors getAtoms with the level supplied by the caller. Passing 19 gives the same rows as
     * getAtoms.
     */
    private static List<SlopeSensorAtom> loadAtoms(SlopeSensor sensor, int level, int offset, int limit) {
        AtomList<SlopeSensorAtom> cursor = sensor.getSlopeSensorDataDb().loadAtoms(sensor, level, offset, limit);
        List<SlopeSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (SlopeSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(SlopeSensor sensor, int level) {
        return sensor.getSlopeSensorDataDb().countAtoms(sensor, level);
    }

    private static SlopeSensorAtom loadAtom(SlopeSensor sensor, long id) {
        return sensor.getSlopeSensorDataDb().getAtomById(id);
    }

    /**
     * Neighbour lookup at any level; findTimeOffset makes the same call at level 19.
     */
    private static long seekTimeRange(SlopeSensor sensor, long time, int offset, int level) {
        return sensor.getSlopeSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long seekTime(SlopeSensor sensor, long time, int level) {
        return sensor.getSlopeSensorDataDb().findAtomIdAt(sensor, time, level);
    }
}

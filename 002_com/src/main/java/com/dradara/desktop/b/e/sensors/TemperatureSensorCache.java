/*
 * Exposes stored temperature readings and their deltas as a table. The instance initializer binds
 * six columns to TemperatureSensorAtom fields, and a static block registers one instance in
 * SensorRegistry when the class is initialized. Each override casts the generic Sensor to
 * TemperatureSensor and delegates to getTemperatureSensorDataDb, passing level 19 wherever the
 * store takes a level. Paging uses the store's getAtoms and copies the result into an ArrayList.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.TemperatureSensorAtom;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.TemperatureSensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class TemperatureSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Executed after the SensorTable constructor has taken "temperature". ID and INDEX
        // register a getter alone. TEMPERATURE_DELTA, like TEMPERATURE, also registers a setter
        // that assigns the value into the atom field.
        addColumn(DbColumns.ID, atom -> ((TemperatureSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((TemperatureSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((TemperatureSensorAtom) atom).timeRaw,
                (atom, value) -> ((TemperatureSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((TemperatureSensorAtom) atom).duration,
                (atom, value) -> ((TemperatureSensorAtom) atom).duration = value);
        addColumn(DbColumns.TEMPERATURE, atom -> ((TemperatureSensorAtom) atom).temperature,
                (atom, value) -> ((TemperatureSensorAtom) atom).temperature = value);
        addColumn(DbColumns.TEMPERATURE_DELTA, atom -> ((TemperatureSensorAtom) atom).temperatureDelta,
                (atom, value) -> ((TemperatureSensorAtom) atom).temperatureDelta = value);
    }

    static {
        // The single registered instance is created while the class initializes. Further objects
        // made with new are not added by this block.
        SensorRegistry.register(new TemperatureSensorCache());
    }

    public TemperatureSensorCache() {
        super("temperature");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        // The cast rejects other sensor types with ClassCastException. A null sensor passes the
        // cast, then throws NullPointerException on getTemperatureSensorDataDb.
        final TemperatureSensor temperatureSensor = (TemperatureSensor) sensor;
        return temperatureSensor.getTemperatureSensorDataDb().findAtomIdAt(temperatureSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final TemperatureSensor temperatureSensor = (TemperatureSensor) sensor;
        // The direction is forwarded unchanged; a non-TemperatureSensor argument fails at the cast.
        return temperatureSensor.getTemperatureSensorDataDb().findNeighbourTime(temperatureSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        // Fetches by id through getAtomById. No level is involved, so the result does not depend
        // on the 19 used elsewhere.
        return ((TemperatureSensor) sensor).getTemperatureSensorDataDb().getAtomById(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        final TemperatureSensor temperatureSensor = (TemperatureSensor) sensor;
        // Counts the atoms stored for this sensor at level 19, the same level getAtoms pages
        // through.
        return temperatureSensor.getTemperatureSensorDataDb().countAtoms(temperatureSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final TemperatureSensor temperatureSensor = (TemperatureSensor) sensor;
        // The page is copied into an ArrayList presized to cursor.size(). The caller receives a
        // plain List of the same atom objects, and an empty page returns an empty list.
        AtomList<TemperatureSensorAtom> cursor = temperatureSensor.getTemperatureSensorDataDb().getAtoms(temperatureSensor, 19, offset, limit);
        List<TemperatureSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (TemperatureSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * Same as getAtoms, with the caller's level replacing 19.
     */
    private static List<TemperatureSensorAtom> loadAtoms(TemperatureSensor sensor, int level, int offset, int limit) {
        AtomList<TemperatureSensorAtom> cursor = sensor.getTemperatureSensorDataDb().getAtoms(sensor, level, offset, limit);
        List<TemperatureSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (TemperatureSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(TemperatureSensor sensor, int level) {
        return sensor.getTemperatureSensorDataDb().countAtoms(sensor, level);
    }

    private static TemperatureSensorAtom loadAtom(TemperatureSensor sensor, long id) {
        return sensor.getTemperatureSensorDataDb().getAtomById(id);
    }

    private static long seekTimeRange(TemperatureSensor sensor, long time, int offset, int level) {
        return sensor.getTemperatureSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    /**
     * Caller-level version of findNearestTime.
     */
    private static long seekTime(TemperatureSensor sensor, long time, int level) {
        return sensor.getTemperatureSensorDataDb().findAtomIdAt(sensor, time, level);
    }
}

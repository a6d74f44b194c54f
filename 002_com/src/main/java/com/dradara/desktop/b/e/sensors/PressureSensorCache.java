/*
 * Exposes stored pressure readings, including a pressure delta, as a table. An instance
 * initializer declares the columns, and a static block registers one instance with SensorRegistry
 * when the class is initialized. Every override casts the generic Sensor to PressureSensor, calls
 * getPressureSensorDataDb, and passes level 19 to the store's lookup, neighbour, count or
 * listAtoms call. The private static helpers repeat those store calls with the level left open.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.PressureSensorAtom;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sensor.PressureSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class PressureSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Instance initializers run after the superclass constructor, so these columns are added
        // once the table name "pressure" is set. Only ID and INDEX lack a setter. PRESSURE_DELTA,
        // like PRESSURE, writes back into its own atom field.
        addColumn(DbColumns.ID, atom -> ((PressureSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((PressureSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((PressureSensorAtom) atom).timeRaw,
                (atom, value) -> ((PressureSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((PressureSensorAtom) atom).duration,
                (atom, value) -> ((PressureSensorAtom) atom).duration = value);
        addColumn(DbColumns.PRESSURE, atom -> ((PressureSensorAtom) atom).pressure,
                (atom, value) -> ((PressureSensorAtom) atom).pressure = value);
        addColumn(DbColumns.PRESSURE_DELTA, atom -> ((PressureSensorAtom) atom).pressureDelta,
                (atom, value) -> ((PressureSensorAtom) atom).pressureDelta = value);
    }

    static {
        // The registered object is built during class initialization, so it exists once the class
        // is initialized. Constructing another PressureSensorCache does not register it.
        SensorRegistry.register(new PressureSensorCache());
    }

    public PressureSensorCache() {
        super("pressure");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        // The cast throws ClassCastException for any other sensor type, and a null sensor reaches
        // the store call and throws NullPointerException.
        final PressureSensor pressureSensor = (PressureSensor) sensor;
        return pressureSensor.getPressureSensorDataDb().findAtomIdAt(pressureSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final PressureSensor pressureSensor = (PressureSensor) sensor;
        // atomId and direction reach the store untouched, together with level 19, and its result
        // is returned as is.
        return pressureSensor.getPressureSensorDataDb().findNeighbourTime(pressureSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        return ((PressureSensor) sensor).getPressureSensorDataDb().findAtom(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        final PressureSensor pressureSensor = (PressureSensor) sensor;
        return pressureSensor.getPressureSensorDataDb().countAtoms(pressureSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final PressureSensor pressureSensor = (PressureSensor) sensor;
        // Copies the AtomList page into an ArrayList sized to cursor.size(). The result holds the
        // same atoms and can be changed without touching the cursor. No atoms gives an empty list.
        AtomList<PressureSensorAtom> cursor = pressureSensor.getPressureSensorDataDb().listAtoms(pressureSensor, 19, offset, limit);
        List<PressureSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (PressureSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * Same copy loop as getAtoms, but level is a parameter rather than 19.
     */
    private static List<PressureSensorAtom> loadAtoms(PressureSensor sensor, int level, int offset, int limit) {
        AtomList<PressureSensorAtom> cursor = sensor.getPressureSensorDataDb().listAtoms(sensor, level, offset, limit);
        List<PressureSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (PressureSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(PressureSensor sensor, int level) {
        return sensor.getPressureSensorDataDb().countAtoms(sensor, level);
    }

    private static PressureSensorAtom loadAtom(PressureSensor sensor, long id) {
        return sensor.getPressureSensorDataDb().findAtom(id);
    }

    /**
     * Neighbour-time lookup at a chosen level. The store receives time where findTimeOffset passes
     * an atom id.
     */
    private static long seekTimeRange(PressureSensor sensor, long time, int offset, int level) {
        return sensor.getPressureSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long seekTime(PressureSensor sensor, long time, int level) {
        return sensor.getPressureSensorDataDb().findAtomIdAt(sensor, time, level);
    }
}

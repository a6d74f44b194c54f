/*
 * Exposes stored speed readings as a table with a single SPEED value column alongside id, index,
 * time and duration. The instance initializer declares the columns, and a static block registers
 * one instance with SensorRegistry during class initialization. Each override casts the Sensor to
 * SpeedSensor and forwards to getSpeedSensorDataDb with level 19. Pages are copied from the
 * store's getAtoms cursor into an ArrayList. The private static helpers perform the same calls at
 * a caller-chosen level.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class SpeedSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Runs after super("speed"). ID and INDEX are exposed read-only. TIME, DURATION and SPEED
        // also take a setter assigning into the atom.
        addColumn(DbColumns.ID, atom -> ((SpeedSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((SpeedSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((SpeedSensorAtom) atom).timeRaw,
                (atom, value) -> ((SpeedSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((SpeedSensorAtom) atom).duration,
                (atom, value) -> ((SpeedSensorAtom) atom).duration = value);
        addColumn(DbColumns.SPEED, atom -> ((SpeedSensorAtom) atom).speed,
                (atom, value) -> ((SpeedSensorAtom) atom).speed = value);
    }

    static {
        // Class initialization triggers this, so the "speed" table is registered only once the
        // class is initialized.
        SensorRegistry.register(new SpeedSensorCache());
    }

    public SpeedSensorCache() {
        super("speed");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        // Any sensor other than a SpeedSensor fails here with ClassCastException. A null sensor
        // throws NullPointerException on the following call.
        final SpeedSensor speedSensor = (SpeedSensor) sensor;
        return speedSensor.getSpeedSensorDataDb().findAtomIdAt(speedSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final SpeedSensor speedSensor = (SpeedSensor) sensor;
        return speedSensor.getSpeedSensorDataDb().findNeighbourTime(speedSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        return ((SpeedSensor) sensor).getSpeedSensorDataDb().getAtomById(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        final SpeedSensor speedSensor = (SpeedSensor) sensor;
        return speedSensor.getSpeedSensorDataDb().countAtoms(speedSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final SpeedSensor speedSensor = (SpeedSensor) sensor;
        // The cursor's contents are copied into a new ArrayList of the same size, so the returned
        // List shares the atoms but not the cursor. No rows means an empty list.
        AtomList<SpeedSensorAtom> cursor = speedSensor.getSpeedSensorDataDb().getAtoms(speedSensor, 19, offset, limit);
        List<SpeedSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (SpeedSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * getAtoms with the level as a parameter instead of the fixed 19.
     */
    private static List<SpeedSensorAtom> loadAtoms(SpeedSensor sensor, int level, int offset, int limit) {
        AtomList<SpeedSensorAtom> cursor = sensor.getSpeedSensorDataDb().getAtoms(sensor, level, offset, limit);
        List<SpeedSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (SpeedSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(SpeedSensor sensor, int level) {
        return sensor.getSpeedSensorDataDb().countAtoms(sensor, level);
    }

    private static SpeedSensorAtom loadAtom(SpeedSensor sensor, long id) {
        return sensor.getSpeedSensorDataDb().getAtomById(id);
    }

    private static long seekTimeRange(SpeedSensor sensor, long time, int offset, int level) {
        return sensor.getSpeedSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    /**
     * Level-parameterised form of findNearestTime.
     */
    private static long seekTime(SpeedSensor sensor, long time, int level) {
        return sensor.getSpeedSensorDataDb().findAtomIdAt(sensor, time, level);
    }
}

/*
 * Exposes stored meteo readings, pressure and temperature, as a table. Columns are declared per
 * instance in the initializer, and each overridden query casts the incoming Sensor to MeteoSensor
 * and forwards to getMeteoSensorDataDb with the fixed level 19. Paging goes through the store's
 * listAtoms and is copied into an ArrayList. A static block registers one instance with
 * SensorRegistry on class initialization. The private static helpers mirror the overrides but
 * accept any level.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.MeteoSensorAtom;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sensor.MeteoSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class MeteoSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Executes after super("meteo") returns. ID and INDEX are read-only columns with no
        // setter. The remaining four columns pair a getter with a setter that assigns straight
        // into the MeteoSensorAtom field.
        addColumn(DbColumns.ID, atom -> ((MeteoSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((MeteoSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((MeteoSensorAtom) atom).timeRaw,
                (atom, value) -> ((MeteoSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((MeteoSensorAtom) atom).duration,
                (atom, value) -> ((MeteoSensorAtom) atom).duration = value);
        addColumn(DbColumns.PRESSURE, atom -> ((MeteoSensorAtom) atom).pressure,
                (atom, value) -> ((MeteoSensorAtom) atom).pressure = value);
        addColumn(DbColumns.TEMPERATURE, atom -> ((MeteoSensorAtom) atom).temperature,
                (atom, value) -> ((MeteoSensorAtom) atom).temperature = value);
    }

    static {
        // Registration happens as a side effect of class initialization, so the class must be
        // initialized before the registry can offer the "meteo" table.
        SensorRegistry.register(new MeteoSensorCache());
    }

    public MeteoSensorCache() {
        super("meteo");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        final MeteoSensor meteoSensor = (MeteoSensor) sensor;
        // Finds an atom id for the given time at level 19. Whatever the store returns is passed
        // back unchanged.
        return meteoSensor.getMeteoSensorDataDb().findAtomIdAt(meteoSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final MeteoSensor meteoSensor = (MeteoSensor) sensor;
        // The direction is passed straight to the store; a non-MeteoSensor argument fails at the
        // cast.
        return meteoSensor.getMeteoSensorDataDb().findNeighbourTime(meteoSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        return ((MeteoSensor) sensor).getMeteoSensorDataDb().findAtom(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        // A non-MeteoSensor argument throws ClassCastException here. A null one gets through the
        // cast and throws NullPointerException on the store call.
        final MeteoSensor meteoSensor = (MeteoSensor) sensor;
        return meteoSensor.getMeteoSensorDataDb().countAtoms(meteoSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final MeteoSensor meteoSensor = (MeteoSensor) sensor;
        // The copy into an ArrayList of cursor.size() gives callers a java.util.List that shares
        // the atom objects but not the cursor. A zero-size page returns an empty list.
        AtomList<MeteoSensorAtom> cursor = meteoSensor.getMeteoSensorDataDb().listAtoms(meteoSensor, 19, offset, limit);
        List<MeteoSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (MeteoSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * Variant of getAtoms whose level comes from the caller, e.g. level 19 reproduces getAtoms
     * exactly.
     */
    private static List<MeteoSensorAtom> loadAtoms(MeteoSensor sensor, int level, int offset, int limit) {
        AtomList<MeteoSensorAtom> cursor = sensor.getMeteoSensorDataDb().listAtoms(sensor, level, offset, limit);
        List<MeteoSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (MeteoSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(MeteoSensor sensor, int level) {
        return sensor.getMeteoSensorDataDb().countAtoms(sensor, level);
    }

    private static MeteoSensorAtom loadAtom(MeteoSensor sensor, long id) {
        return sensor.getMeteoSensorDataDb().findAtom(id);
    }

    private static long seekTimeRange(MeteoSensor sensor, long time, int offset, int level) {
        return sensor.getMeteoSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long seekTime(MeteoSensor sensor, long time, int level) {
        return sensor.getMeteoSensorDataDb().findAtomIdAt(sensor, time, level);
    }
}

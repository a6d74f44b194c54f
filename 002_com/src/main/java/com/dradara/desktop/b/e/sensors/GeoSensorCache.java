/*
 * Exposes stored geo readings as a table for the desktop code. The instance initializer declares
 * one column per atom field, and each overridden query casts the generic Sensor to GeoSensor and
 * hands the call to the store that getGeoSensorDataDb returns. All five overrides pass the fixed
 * level 19. A static block places one instance in SensorRegistry when the class is initialized.
 * The private static helpers make the same store calls but take the level as an argument.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.sdk.data.GeoSensorAtom;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.list.AtomList;

import java.util.ArrayList;
import java.util.List;

final public class GeoSensorCache extends SensorTable<Sensor, SensorAtom> {
    {
        // Runs after the SensorTable constructor has received "geo". ID and INDEX get a getter
        // only. TIME, DURATION, LAT and LON also get a setter that writes the value back into the
        // matching atom field.
        addColumn(DbColumns.ID, atom -> ((GeoSensorAtom) atom).id);
        addColumn(DbColumns.INDEX, atom -> ((GeoSensorAtom) atom).index);
        addColumn(DbColumns.TIME, atom -> ((GeoSensorAtom) atom).timeRaw,
                (atom, value) -> ((GeoSensorAtom) atom).timeRaw = value);
        addColumn(DbColumns.DURATION, atom -> ((GeoSensorAtom) atom).duration,
                (atom, value) -> ((GeoSensorAtom) atom).duration = value);
        addColumn(DbColumns.LAT, atom -> ((GeoSensorAtom) atom).lat,
                (atom, value) -> ((GeoSensorAtom) atom).lat = value);
        addColumn(DbColumns.LON, atom -> ((GeoSensorAtom) atom).lon,
                (atom, value) -> ((GeoSensorAtom) atom).lon = value);
    }

    static {
        // Runs once, when the class is initialized, so the registry gets exactly this instance.
        // Objects built later with the public constructor are not registered by this block.
        SensorRegistry.register(new GeoSensorCache());
    }

    public GeoSensorCache() {
        super("geo");
    }

    @Override
    final public long findNearestTime(Sensor sensor, long time) {
        // A sensor of any other type throws ClassCastException here. A null sensor passes the cast
        // and fails at the store lookup.
        final GeoSensor geoSensor = (GeoSensor) sensor;
        return geoSensor.getGeoSensorDataDb().findAtomIdAt((Sensor) geoSensor, time, 19);
    }

    @Override
    final public long findTimeOffset(Sensor sensor, long atomId, int direction) {
        final GeoSensor geoSensor = (GeoSensor) sensor;
        return geoSensor.getGeoSensorDataDb().findNeighbourTime(geoSensor, atomId, direction, 19);
    }

    @Override
    final public SensorAtom getAtom(Sensor sensor, long id) {
        return ((GeoSensor) sensor).getGeoSensorDataDb().findAtom(id);
    }

    @Override
    final public int countAtoms(Sensor sensor) {
        final GeoSensor geoSensor = (GeoSensor) sensor;
        return geoSensor.getGeoSensorDataDb().countAtoms(geoSensor, 19);
    }

    @Override
    final public List getAtoms(Sensor sensor, int offset, int limit) {
        final GeoSensor geoSensor = (GeoSensor) sensor;
        // The page is copied into a new ArrayList sized from the cursor, so the caller gets a
        // plain List holding the same atom objects. An empty page yields an empty list.
        AtomList<GeoSensorAtom> cursor = geoSensor.getGeoSensorDataDb().queryPage(geoSensor, 19, offset, limit);
        List<GeoSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (GeoSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    /**
     * Same copy loop as getAtoms, with the caller's level in place of 19.
     */
    private static List<GeoSensorAtom> loadAtoms(GeoSensor sensor, int level, int offset, int limit) {
        AtomList<GeoSensorAtom> cursor = sensor.getGeoSensorDataDb().queryPage(sensor, level, offset, limit);
        List<GeoSensorAtom> atoms = new ArrayList<>(cursor.size());
        for (GeoSensorAtom atom : cursor) {
            atoms.add(atom);
        }
        return atoms;
    }

    private static int countAtomsFrom(GeoSensor sensor, int level) {
        return sensor.getGeoSensorDataDb().countAtoms(sensor, level);
    }

    private static GeoSensorAtom loadAtom(GeoSensor sensor, long id) {
        return sensor.getGeoSensorDataDb().findAtom(id);
    }

    private static long seekTimeRange(GeoSensor sensor, long time, int offset, int level) {
        return sensor.getGeoSensorDataDb().findNeighbourTime(sensor, time, offset, level);
    }

    private static long seekTime(GeoSensor sensor, long time, int level) {
        return sensor.getGeoSensorDataDb().findAtomIdAt((Sensor) sensor, time, level);
    }
}

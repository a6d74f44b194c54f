/*
 * Registers a "watt" sensor table that maps watt-sensor atoms to database columns and answers atom
 * queries from the sensor's own data store. The static initializer hands one instance to
 * SensorRegistry when the class is initialized. The constructor defines the columns, and every
 * override casts the generic Sensor to WattSensor and delegates to a private helper that calls
 * getWattSensorDataDb. All overrides except getAtom also pass the constant 19 to the store, in a
 * position that differs per method.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.Sensor;
import com.dradara.sensor.WattSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.WattSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class WattSensorHandler extends SensorTable<Sensor, SensorAtom> {
    static {
        // Runs once, when the JVM initializes this class; the registered object is this one, not
        // any instance created later with new.
        SensorRegistry.register(new WattSensorHandler());
    }

    public WattSensorHandler() {
        super("watt");
        // ID and INDEX get only a getter, while the columns from TIME on also get a setter that
        // writes the value back into the atom.
        addColumn(DbColumns.ID, (atom) -> atom.id);
        addColumn(DbColumns.INDEX, (atom) -> atom.index);
        addColumn(DbColumns.TIME, (atom) -> atom.timeRaw, (atom, l) -> atom.timeRaw = l);
        addColumn(DbColumns.DURATION, (atom) -> atom.duration, (atom, l) -> atom.duration = l);
        // These accessors cast the atom to WattSensorAtom, so an atom of any other subclass fails
        // here with ClassCastException.
        addColumn(DbColumns.VOLTAGE, (atom) -> ((WattSensorAtom) atom).voltage, (atom, l) -> ((WattSensorAtom) atom).voltage = l);
        addColumn(DbColumns.AMPERAGE, (atom) -> ((WattSensorAtom) atom).amperage, (atom, l) -> ((WattSensorAtom) atom).amperage = l);
    }

    private static List<WattSensorAtom> loadWattAtoms(WattSensor s, int i, int j, int k) {
        // Copies the store's AtomList into an ArrayList presized to it, keeping iteration order;
        // i, j and k pass through unchanged and in the same order.
        AtomList<WattSensorAtom> c = s.getWattSensorDataDb().getAtoms(s, i, j, k);
        List<WattSensorAtom> list = new ArrayList<>(c.size());
        for (WattSensorAtom x : c) {
            list.add(x);
        }
        return list;
    }
    
    private static int countWattAtoms(WattSensor s, int i) {
        return s.getWattSensorDataDb().countAtoms(s, i);
    }
    
    private static WattSensorAtom getWattAtom(WattSensor s, long l) {
        return s.getWattSensorDataDb().getAtomById(l);
    }
    
    private static long findWattTimeIn(WattSensor s, long i, int j, int k) {
        return s.getWattSensorDataDb().findNeighbourTime(s, i, j, k);
    }
    
    private static long findWattTimeAt(WattSensor s, long i, int j) {
        return s.getWattSensorDataDb().findAtomIdAt(s, i, j);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final SensorAtom getAtom(Sensor s, long id) { 
        // A Sensor that is not a WattSensor fails with ClassCastException at this cast; the id
        // goes to getAtomById without the constant.
        return getWattAtom((WattSensor)s, id);
    }
    
    @Override
    public final int countAtoms(Sensor s) {
        return countWattAtoms((WattSensor)s, 19);
    }
    
    @Override
    public final List getAtoms(Sensor s, int i, int k) {
        // Here 19 goes first, ahead of the caller's i and k.
        return loadWattAtoms((WattSensor)s, 19, i, k);
    }
    
    @Override
    public final long findNearestTime(Sensor s, long l) {
        // Returns the long from the store's findAtomIdAt, called with the time l followed by 19.
        return findWattTimeAt((WattSensor)s, l, 19);
    }

    @Override
    public final long findTimeOffset(Sensor sensor, long atomId, int direction) {
        // Here the constant 19 comes last, after the caller's direction.
        return findWattTimeIn((WattSensor)sensor, atomId, direction, 19);
    }
}

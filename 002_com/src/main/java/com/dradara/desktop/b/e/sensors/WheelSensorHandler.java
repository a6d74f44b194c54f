/*
 * Registers a "wheel" sensor table that maps wheel-sensor atoms to database columns and answers
 * atom queries from the sensor's wheel data store. The static initializer puts one instance into
 * SensorRegistry as the class is initialized. Besides ID, INDEX, TIME and DURATION, the columns
 * expose the counter and rpm values with their deltas. Each override casts the Sensor to
 * WheelSensor and forwards through a private helper to getWheelSensorDataDb; every override but
 * getAtom adds the constant 19 to the call.
 */
package com.dradara.desktop.b.e.sensors;

import com.dradara.sensor.Sensor;
import com.dradara.sensor.WheelSensor;
import com.dradara.sensor.list.AtomList;
import com.dradara.desktop.converter.DbColumns;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.WheelSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class WheelSensorHandler extends SensorTable<Sensor, SensorAtom> {
    static {
        // Executes once per class initialization, so registration depends on this class being
        // loaded; instances made with new are not registered.
        SensorRegistry.register(new WheelSensorHandler());
    }

    public WheelSensorHandler() {
        super("wheel");
        // The first two columns are read-only; the rest pair a getter with a setter that stores
        // the value back into the atom.
        addColumn(DbColumns.ID, (atom) -> atom.id);
        addColumn(DbColumns.INDEX, (atom) -> atom.index);
        addColumn(DbColumns.TIME, (atom) -> atom.timeRaw, (atom, l) -> atom.timeRaw = l);
        addColumn(DbColumns.DURATION, (atom) -> atom.duration, (atom, l) -> atom.duration = l);
        // The four wheel-specific columns cast to WheelSensorAtom, so handing them another atom
        // type throws ClassCastException.
        addColumn(DbColumns.COUNTER_VALUE, (atom) -> ((WheelSensorAtom) atom).counter, (atom, l) -> ((WheelSensorAtom) atom).counter = l);
        addColumn(DbColumns.COUNTER_DELTA, (atom) -> ((WheelSensorAtom) atom).counterDelta, (atom, l) -> ((WheelSensorAtom) atom).counterDelta = l);
        addColumn(DbColumns.RPM, (atom) -> ((WheelSensorAtom) atom).rpm, (atom, l) -> ((WheelSensorAtom) atom).rpm = l);
        addColumn(DbColumns.RPM_DELTA, (atom) -> ((WheelSensorAtom) atom).rpmDelta, (atom, l) -> ((WheelSensorAtom) atom).rpmDelta = l);
    }

    private static List<WheelSensorAtom> loadWheelAtoms(WheelSensor s, int i, int j, int k) {
        // The store's loadAtoms result is copied element by element into a presized ArrayList in
        // iteration order, with i, j and k forwarded as given.
        AtomList<WheelSensorAtom> c = s.getWheelSensorDataDb().loadAtoms(s, i, j, k);
        List<WheelSensorAtom> list = new ArrayList<>(c.size());
        for (WheelSensorAtom x : c) {
            list.add(x);
        }
        return list;
    }
    
    private static int countWheelAtoms(WheelSensor s, int i) {
        return s.getWheelSensorDataDb().countAtoms(s, i);
    }
    
    private static WheelSensorAtom getWheelAtom(WheelSensor s, long l) {
        return s.getWheelSensorDataDb().findAtom(l);
    }
    
    private static long findWheelTimeIn(WheelSensor s, long i, int j, int k) {
        return s.getWheelSensorDataDb().findNeighbourTime(s, i, j, k);
    }
    
    private static long findWheelTimeAt(WheelSensor s, long i, int j) {
        return s.getWheelSensorDataDb().findAtomIdAt(s, i, j);
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public final SensorAtom getAtom(Sensor s, long id) { 
        // Looks the atom up with findAtom by id alone; a sensor of another type fails at the
        // WheelSensor cast.
        return getWheelAtom((WheelSensor)s, id);
    }
    
    @Override
    public final int countAtoms(Sensor s) {
        return countWheelAtoms((WheelSensor)s, 19);
    }
    
    @Override
    public final List getAtoms(Sensor s, int i, int k) {
        // The constant 19 is the first argument to loadWheelAtoms, before the caller's range
        // values i and k.
        return loadWheelAtoms((WheelSensor)s, 19, i, k);
    }
    
    @Override
    public final long findNearestTime(Sensor s, long l) {
        // The result is whatever findAtomIdAt returns for the time l and the constant 19.
        return findWheelTimeAt((WheelSensor)s, l, 19);
    }

    @Override
    public final long findTimeOffset(Sensor sensor, long atomId, int direction) {
        // Here the constant 19 comes last, after the caller's direction.
        return findWheelTimeIn((WheelSensor)sensor, atomId, direction, 19);
    }
}

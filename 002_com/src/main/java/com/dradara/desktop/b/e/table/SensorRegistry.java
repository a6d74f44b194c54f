/*
 * Maps table names to SensorTable instances in one static map: register stores a table under
 * getName(), and find returns the entry or null when none exists. Tables add themselves from their
 * own static initializers, so loadAll must run, or the classes must otherwise be initialized,
 * before find can see them.
 */
package com.dradara.desktop.b.e.table;

import com.dradara.desktop.b.e.sensors.CadenceTable;
import com.dradara.desktop.b.e.sensors.DistanceTable;
import com.dradara.desktop.b.e.sensors.ElectricTable;
import com.dradara.desktop.b.e.sensors.ElevationTable;
import com.dradara.desktop.b.e.sensors.GaTable;
import com.dradara.desktop.b.e.sensors.GeoSensorCache;
import com.dradara.desktop.b.e.sensors.MeteoSensorCache;
import com.dradara.desktop.b.e.sensors.PressureSensorCache;
import com.dradara.desktop.b.e.sensors.SlopeSensorCache;
import com.dradara.desktop.b.e.sensors.SpeedSensorCache;
import com.dradara.desktop.b.e.sensors.TemperatureSensorCache;
import com.dradara.desktop.b.e.sensors.TiltSensorCache;
import com.dradara.desktop.b.e.sensors.WattSensorHandler;
import com.dradara.desktop.b.e.sensors.WheelSensorHandler;

import java.util.HashMap;
import java.util.Map;

public final class SensorRegistry {

    /**
     * Keyed by table name; a second registration under the same name overwrites the first, and
     * find on an unknown name returns null.
     */
    private static final Map<String, SensorTable<?, ?>> sensors = new HashMap<>();

    private SensorRegistry() {}

    public static void register(SensorTable<?, ?> table) {
        sensors.put(table.getName(), table);
    }

    public static SensorTable<?, ?> find(String name) {
        return sensors.get(name);
    }

    // Loading each class runs its static initializer, which registers its table.
    public static void loadAll() {
        // A class literal alone does not initialize its class, so each name is passed to
        // Class.forName, whose single-argument form does initialize it and so runs the static
        // block that calls register.
        for (Class<?> cls : new Class[]{
                DistanceTable.class,
                GeoSensorCache.class,
                ElevationTable.class,
                SpeedSensorCache.class,
                SlopeSensorCache.class,
                WheelSensorHandler.class,
                CadenceTable.class,
                MeteoSensorCache.class,
                GaTable.class,
                WattSensorHandler.class,
                PressureSensorCache.class,
                TemperatureSensorCache.class,
                TiltSensorCache.class,
                ElectricTable.class
        }) {
            // A class that cannot be found is skipped quietly and the loop continues with the
            // remaining classes.
            try {
                Class.forName(cls.getName());
            } catch (ClassNotFoundException ignored) {}
        }
    }
}

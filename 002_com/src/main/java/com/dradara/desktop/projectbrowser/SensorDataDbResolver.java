/*
 * Maps a sensor to its data store by testing it against nine sensor types in a fixed order and
 * calling that type's own data getter. A null sensor, or one that matches none of the types, gives
 * null.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.GaSensor;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.MeteoSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.WattSensor;
import com.dradara.sensor.WheelSensor;
import com.dradara.sensor.db.SensorAtomDb;

public final class SensorDataDbResolver {

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private SensorDataDbResolver() {
    }

    /**
     * The first matching test wins, so a sensor that is an instance of several of these types
     * resolves to the earlier one; for example, distance is checked before geo.
     */
    private static SensorAtomDb sensorDataDbOf(final Sensor sensor) {
        if (sensor instanceof DistanceSensor) {
            return ((DistanceSensor) sensor).getDistanceSensorDataDb();
        }
        if (sensor instanceof GeoSensor) {
            return ((GeoSensor) sensor).getGeoSensorDataDb();
        }
        if (sensor instanceof ElevationSensor) {
            return ((ElevationSensor) sensor).getElevationSensorDataDb();
        }
        if (sensor instanceof SlopeSensor) {
            return ((SlopeSensor) sensor).getSlopeSensorDataDb();
        }
        if (sensor instanceof WheelSensor) {
            return ((WheelSensor) sensor).getWheelSensorDataDb();
        }
        if (sensor instanceof CadencSensor) {
            return ((CadencSensor) sensor).getCadencSensorDataDb();
        }
        if (sensor instanceof MeteoSensor) {
            return ((MeteoSensor) sensor).getMeteoSensorDataDb();
        }
        if (sensor instanceof GaSensor) {
            return ((GaSensor) sensor).getGaSensorDataDb();
        }
        if (sensor instanceof WattSensor) {
            return ((WattSensor) sensor).getWattSensorDataDb();
        }
        return null;
    }
}

/*
 * Sensor property for sensors of type "speed", whose SpeedSensorAtom values live in the
 * sensors_speed_data table.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.SpeedSensorAtom;

public class SpeedAtomProperty extends SensorProperty<SpeedSensorAtom> {

    public static final String TABLE_NAME = "sensors_speed_data";
    private static final String TITLE_KEY = "Plugin.Property.speed.title";

    public SpeedAtomProperty() {
        super("speed", SpeedSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        // The name is the fixed literal "Speed", not the lowercase sensor type passed to the
        // superclass.
        return "Speed";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

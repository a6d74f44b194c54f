/*
 * Declares the temperature sensor property by handing SensorProperty its "temperature" key, the
 * TemperatureSensorAtom type and the table its readings are kept in; the title is localized text.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.TemperatureSensorAtom;

public class TemperatureAtomProperty extends SensorProperty<TemperatureSensorAtom> {
    public static final String TABLE_NAME = "sensors_temperature_data";
    private static final String TITLE_KEY = "Plugin.Property.temperature.title";

    public TemperatureAtomProperty() {
        super("temperature", TemperatureSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Temperature";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

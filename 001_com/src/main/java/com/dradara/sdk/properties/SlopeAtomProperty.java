/*
 * Sensor property for sensors of type "slope", whose SlopeSensorAtom values live in the
 * sensors_slope_data table.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.SlopeSensorAtom;

public class SlopeAtomProperty extends SensorProperty<SlopeSensorAtom> {

    public static final String TABLE_NAME = "sensors_slope_data";
    private static final String TITLE_KEY = "Plugin.Property.slope.title";

    public SlopeAtomProperty() {
        super("slope", SlopeSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        // The name is the fixed literal "Slope", not the lowercase sensor type passed to the
        // superclass.
        return "Slope";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

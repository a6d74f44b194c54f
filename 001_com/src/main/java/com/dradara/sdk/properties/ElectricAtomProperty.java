/*
 * Sensor property for electric atoms in sensors_electric_data. It passes the key "electric", the
 * atom class and the table to SensorProperty, and it reports the name "Electric" and a localized
 * title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.ElectricSensorAtom;

public class ElectricAtomProperty extends SensorProperty<ElectricSensorAtom> {

    public static final String TABLE_NAME = "sensors_electric_data";

    private static final String TITLE_KEY = "Plugin.Property.electric.title";

    public ElectricAtomProperty() {
        super("electric", ElectricSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Electric";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

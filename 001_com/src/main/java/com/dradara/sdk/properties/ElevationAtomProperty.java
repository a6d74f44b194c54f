/*
 * Sensor property for elevation atoms in sensors_elevation_data. It passes the key "elevation",
 * the atom class and the table to SensorProperty, and it reports the name "Elevation" and a
 * localized title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.ElevationSensorAtom;

public class ElevationAtomProperty extends SensorProperty<ElevationSensorAtom> {

    public static final String TABLE_NAME = "sensors_elevation_data";

    private static final String TITLE_KEY = "Plugin.Property.elevation.title";

    public ElevationAtomProperty() {
        super("elevation", ElevationSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Elevation";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

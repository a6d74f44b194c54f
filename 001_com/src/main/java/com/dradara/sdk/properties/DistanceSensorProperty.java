/*
 * Sensor property for distance atoms in sensors_distance_data. It passes the key "distance", the
 * atom class and the table to SensorProperty, and it reports the name "Distance" and a localized
 * title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.DistanceSensorAtom;

public class DistanceSensorProperty extends SensorProperty<DistanceSensorAtom> {

    public static final String TABLE_NAME = "sensors_distance_data";

    private static final String TITLE_KEY = "Plugin.Property.distance.title";

    public DistanceSensorProperty() {
        super("distance", DistanceSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Distance";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

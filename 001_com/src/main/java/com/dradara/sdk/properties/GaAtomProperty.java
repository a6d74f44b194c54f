/*
 * Sensor property for GaSensorAtom data stored in table sensors_ga_data. It passes "ga" to the
 * superclass, while getName returns "GA".
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.GaSensorAtom;

public class GaAtomProperty extends SensorProperty<GaSensorAtom> {

    public static final String TABLE_NAME = "sensors_ga_data";

    private static final String TITLE_KEY = "Plugin.Property.ga.title";

    public GaAtomProperty() {
        super("ga", GaSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "GA";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

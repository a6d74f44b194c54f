/*
 * Declares the tilt sensor property by passing the "tilt" key, the TiltSensorAtom type and its
 * data table to SensorProperty, with a localized title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.TiltSensorAtom;

public class TiltAtomProperty extends SensorProperty<TiltSensorAtom> {
    public static final String TABLE_NAME = "sensors_tilt_data";
    private static final String TITLE_KEY = "Plugin.Property.tilt.title";

    public TiltAtomProperty() {
        super("tilt", TiltSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Tilt";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

/*
 * Declares the wheel sensor property. It hands the key "wheel", the WheelSensorAtom row type and
 * the sensors_wheel_data table to SensorProperty, and returns a fixed name and a localized title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.WheelSensorAtom;

public class WheelAtomProperty extends SensorProperty<WheelSensorAtom> {

    public static final String TABLE_NAME = "sensors_wheel_data";
    private static final String titleKey = "Plugin.Property.wheel.title";

    public WheelAtomProperty() {
        super("wheel", WheelSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Wheel";
    }

    @Override
    public String getTitle() {
        return localized(titleKey);
    }
}

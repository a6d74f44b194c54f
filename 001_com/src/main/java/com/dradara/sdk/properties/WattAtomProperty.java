/*
 * Declares the watt sensor property. It hands the key "watt", the WattSensorAtom row type and the
 * sensors_watt_data table to SensorProperty, and returns a fixed name and a localized title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.WattSensorAtom;

public class WattAtomProperty extends SensorProperty<WattSensorAtom> {

    public static final String TABLE_NAME = "sensors_watt_data";
    private static final String titleKey = "Plugin.Property.watt.title";

    public WattAtomProperty() {
        super("watt", WattSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Watt";
    }

    @Override
    public String getTitle() {
        return localized(titleKey);
    }
}

/*
 * Sensor property for cadence atoms stored in sensors_cadenc_data. It passes the key "cadenc", the
 * atom class and the table to SensorProperty, and it reports the name "Cadence" and a localized
 * title.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.CadencSensorAtom;

public class CadenceAtomProperty extends SensorProperty<CadencSensorAtom> {

    public static final String TABLE_NAME = "sensors_cadenc_data";

    private static final String TITLE_KEY = "Plugin.Property.cadence.title";

    public CadenceAtomProperty() {
        super("cadenc", CadencSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Cadence";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

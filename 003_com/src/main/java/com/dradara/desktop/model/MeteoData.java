/*
 * Weather measurement record: an integer pressure and a double temperature are added to the common
 * SensorData columns. getSensor copies them into a new MeteoSensorAtom, after the shared fields.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.MeteoSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;
import org.cydebex.core.model.attrs.IntegerAttr;

public final class MeteoData extends SensorData {

    public static final String
            pressureKey = "pressure",
            temperatureKey = "temperature";

    public MeteoData() {
        super(new Attributable[]{
                new IntegerAttr(pressureKey),
                new DoubleAttr(temperatureKey),
        });
    }

    private IntegerAttr getPressure() {
        return (IntegerAttr) attr(pressureKey);
    }

    private DoubleAttr getTemperature() {
        return (DoubleAttr) attr(temperatureKey);
    }

    /**
     * Pressure and temperature are read with get(), not getZeroIfNull, so they pass to the atom
     * exactly as stored.
     */
    private void copyToAtom(MeteoSensorAtom atom) {
        super.fillAtom(atom);

        atom.pressure = ((IntegerAttr) attr(pressureKey)).get();
        atom.temperature = ((DoubleAttr) attr(temperatureKey)).get();
    }

    public MeteoSensorAtom getSensor() {
        MeteoSensorAtom atom = new MeteoSensorAtom();
        copyToAtom(atom);
        return atom;
    }

}

package com.dradara.sdk.data;

/**
 * Метеоданные: давление и температура, °C.
 */
public class MeteoSensorAtom extends SensorAtom {

    public int pressure;
    public double temperature;

    public MeteoSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public MeteoSensorAtom(MeteoSensorAtom src, long time) {
        super(src, time);
        // Pressure and temperature are held constant over the rest of the segment, not
        // interpolated.
        pressure = src.pressure;
        temperature = src.temperature;
    }
}

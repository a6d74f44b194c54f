/*
 * Restricts a string attribute to fourteen metric names and offers one predicate per name.
 * Assigning any other string, or null, clears the attribute instead of storing it. Each predicate
 * compares its constant with get(), so all of them are false while the attribute is unset.
 */
package com.dradara.model.attr;

import java.util.Arrays;

import org.cydebex.core.model.attrs.StringAttr;

/**
 * Тип метрических данных; допустимые значения перечислены в {@link #values}.
 */
public final class MetricAttr extends StringAttr {

    public final static String geoValue = "geo";
    public final static String distanceValue = "distance";
    public final static String speedValue = "speed";
    public final static String elevationValue = "elevation";
    public final static String slopeValue = "slope";
    public final static String wheelValue = "wheel";
    public final static String cadencValue = "cadenc";
    public final static String meteoValue = "meteo";
    public final static String gaValue = "ga";
    public final static String wattValue = "watt";
    public final static String pressureValue = "pressure";
    public final static String temperatureValue = "temperature";
    public final static String tiltValue = "tilt";
    public final static String electricValue = "electric";

    /**
     * Any name added here becomes valid for set and isValid. A matching predicate has to be added
     * separately.
     */
    public final static String[] values = {
            geoValue, distanceValue, speedValue, elevationValue, slopeValue, wheelValue, cadencValue, meteoValue, gaValue, wattValue, pressureValue, temperatureValue,
            tiltValue, electricValue,
    };

    public MetricAttr(String name) {
        super(name);
    }

    @Override
    public final void set(String value) {
        // Matching is case-sensitive: "speed" is stored, while "Speed" clears the attribute.
        // List.contains(null) is false, so null also clears it.
        if (!Arrays.asList(values).contains(value)) {
            clean();
        } else {
            super.set(value);
        }
    }

    private boolean isUnset() {
        return isNull();
    }

    private boolean isGeo() {
        // The constant is the receiver, so a null get() yields false rather than throwing.
        return geoValue.equals(get());
    }

    private boolean isDistance() {
        return distanceValue.equals(get());
    }

    private boolean isSpeed() {
        return speedValue.equals(get());
    }

    private boolean isElevation() {
        return elevationValue.equals(get());
    }

    private boolean isSlope() {
        return slopeValue.equals(get());
    }

    private boolean isWheel() {
        return wheelValue.equals(get());
    }

    private boolean isCadenc() {
        return cadencValue.equals(get());
    }

    private boolean isMeteo() {
        return meteoValue.equals(get());
    }

    private boolean isGa() {
        return gaValue.equals(get());
    }

    private boolean isWatt() {
        return wattValue.equals(get());
    }

    private boolean isPressure() {
        return pressureValue.equals(get());
    }

    private boolean isTemperature() {
        return temperatureValue.equals(get());
    }

    private boolean isTilt() {
        return tiltValue.equals(get());
    }

    private boolean isElectric() {
        return electricValue.equals(get());
    }

    /**
     * Applies the same case-sensitive membership test as set, and can be used without an instance.
     */
    private static boolean isValid(String value) {
        return Arrays.asList(values).contains(value);
    }
}

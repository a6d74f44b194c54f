package com.dradara.units.temperature;

/**
 * Шкала, в которую переводится базовая температура (°C) для отображения.
 */
public enum TemperatureSystem {
    CELSIUS("c"),
    FAHRENHEIT("f"),
    KELVIN("k");

    /**
     * One lowercase letter per scale, distinct across constants.
     */
    private final String keySuffix;

    TemperatureSystem(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public String getKeySuffix() {
        return keySuffix;
    }
}

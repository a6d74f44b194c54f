package com.dradara.units.temperature;

import com.dradara.units.UnitDictionary;
import com.dradara.units.Units;
import com.dradara.units.format.UnitFormat;

/**
 * Температура.
 *
 * В отличие от Distance/Speed, температура имеет смещение (0°C != 0K),
 * поэтому она не масштабируется простым мультипликативным коэффициентом.
 *
 * Базовая "внутренняя" единица модуля: °C (градус Цельсия).
 * °C = K - 273.15
 * °C = (F - 32) * 5 / 9
 */
public final class Temperature {

    private Temperature() {}

    // ---------------- Конверсии: °C -> unit ----------------

    /**
     * °C -> °C.
     * Базовая единица уже °C.
     */
    public static double toCelsius(double celsius) {
        return celsius;
    }

    /**
     * °C -> °F.
     * °F = °C × 9/5 + 32.
     */
    public static double toFahrenheit(double celsius) {
        // 100 °C gives 212 °F. −40 is the same value on both scales.
        return celsius * 9.0 / 5.0 + 32.0;
    }

    /**
     * °C -> K.
     * K = °C + 273.15
     */
    public static double toKelvin(double celsius) {
        // There is no range check: values below −273.15 °C give negative kelvin.
        return celsius + 273.15;
    }

    /**
     * Перевод базового значения (°C) в выбранную шкалу.
     */
    public static double toUnit(double celsius, TemperatureSystem system) {
        // Exhaustive switch without default, so a new TemperatureSystem constant fails compilation
        // until it is handled here.
        return switch (system) {
            case CELSIUS -> toCelsius(celsius);
            case FAHRENHEIT -> toFahrenheit(celsius);
            case KELVIN -> toKelvin(celsius);
        };
    }

    // ---------------- Конверсии: unit -> °C ----------------

    /**
     * F -> °C
     * °C = (°F − 32) × 5/9
     */
    public static double fromFahrenheit(double fahrenheit) {
        // 212 °F gives 100 °C. This is the inverse of toFahrenheit, up to double rounding.
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    /**
     * K -> °C
     * °C = K − 273.15
     */
    public static double fromKelvin(double kelvin) {
        return kelvin - 273.15;
    }

    public static double fromUnit(double value, TemperatureSystem system) {
        // Inverse of toUnit: fromUnit(toUnit(c, s), s) returns c, up to double rounding.
        return switch (system) {
            case CELSIUS -> value;
            case FAHRENHEIT -> fromFahrenheit(value);
            case KELVIN -> fromKelvin(value);
        };
    }

    public static String pretty(double celsius) {
        return pretty(celsius, UnitFormat.NORMAL);
    }

    public static String pretty(double celsius, UnitFormat fmt) {
        // The scale is read from user settings on every call.
        TemperatureSystem system = Units.settings().getTemperatureSystem();
        return prettyAs(celsius, system, fmt);
    }

    /**
     * Вывод через явно выбранную единицу, формат "нормальный".
     */
    public static String prettyAs(double celsius, TemperatureSystem system) {
        return prettyAs(celsius, system, UnitFormat.NORMAL);
    }

    /**
     * Вывод через явно выбранную единицу.
     */
    public static String prettyAs(double celsius, TemperatureSystem system, UnitFormat fmt) {
        double v = toUnit(celsius, system);
        // Digits follow the value in the target scale, not the Celsius input.
        int digits = Units.autoFractionDigits(v);
        return prettyAs(celsius, system, fmt, digits);
    }

    /**
     * Вывод через явно выбранную единицу и с ЯВНЫМ числом знаков после запятой.
     */
    public static String prettyAs(double celsius, TemperatureSystem system, UnitFormat fmt, int fractionDigits) {
        // Converts again. The digits passed from the overload above were derived from this same
        // value.
        double v = toUnit(celsius, system);

        var nf = com.dradara.units.Units.formatter(fractionDigits);
        String number = nf.format(v);

        String unitName = UnitDictionary.temperature(fmt, system);
        return number + " " + unitName;
    }


    /**
     * Labels exist only for FULL, NORMAL and SHORT, not SYMBOL.
     */
    public static final class TemperatureUnitLabels {
        public static final TemperatureUnitLabels INSTANCE = new TemperatureUnitLabels();

        private TemperatureUnitLabels() {}

        public String f_c() { return UnitDictionary.temperature(UnitFormat.FULL, TemperatureSystem.CELSIUS); }
        public String n_c() { return UnitDictionary.temperature(UnitFormat.NORMAL, TemperatureSystem.CELSIUS); }
        public String s_c() { return UnitDictionary.temperature(UnitFormat.SHORT, TemperatureSystem.CELSIUS); }

        public String f_f() { return UnitDictionary.temperature(UnitFormat.FULL, TemperatureSystem.FAHRENHEIT); }
        public String n_f() { return UnitDictionary.temperature(UnitFormat.NORMAL, TemperatureSystem.FAHRENHEIT); }
        public String s_f() { return UnitDictionary.temperature(UnitFormat.SHORT, TemperatureSystem.FAHRENHEIT); }

        public String f_k() { return UnitDictionary.temperature(UnitFormat.FULL, TemperatureSystem.KELVIN); }
        public String n_k() { return UnitDictionary.temperature(UnitFormat.NORMAL, TemperatureSystem.KELVIN); }
        public String s_k() { return UnitDictionary.temperature(UnitFormat.SHORT, TemperatureSystem.KELVIN); }
    }

    public static TemperatureUnitLabels unit() {
        return TemperatureUnitLabels.INSTANCE;
    }

}

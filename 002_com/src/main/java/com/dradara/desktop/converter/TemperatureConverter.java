/*
 * Shows a temperature stored as a Double in degrees Celsius, in Celsius, Fahrenheit or Kelvin, and
 * converts text typed in the chosen scale back to Celsius. The labels and the list of scales are
 * fixed here. The default scale comes from the units settings, or is Celsius when there are no
 * settings.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder.ColumnContext;
import com.dradara.units.UnitsSettings;
import com.dradara.units.temperature.TemperatureSystem;

import java.text.ParseException;
import java.util.List;

public final class TemperatureConverter extends UnitCodec {

    private static final List<TemperatureSystem> TEMPERATURE_UNITS = List.of(
            TemperatureSystem.CELSIUS,
            TemperatureSystem.FAHRENHEIT,
            TemperatureSystem.KELVIN
    );

    public TemperatureConverter(String key, String columnName) {
        super(key, columnName, TemperatureSystem.class);
    }

    @Override
    public List<TemperatureSystem> getUnits() {
        return TEMPERATURE_UNITS;
    }

    @Override
    public String unitSymbol(Enum unit) {
        return getSuffix((TemperatureSystem) unit);
    }

    /**
     * The value must be a Double or null, and the unit must be a TemperatureSystem or null.
     */
    @Override
    public String format(Object value, Enum unit, ColumnContext ctx) {
        Double celsius = (Double) value;
        return format(celsius, (TemperatureSystem) unit);
    }

    @Override
    public Object parse(String text, Enum unit, ColumnContext ctx) throws ParseException {
        return parse(text, (TemperatureSystem) unit);
    }

    @Override
    public Enum defaultUnit(UnitsSettings settings) {
        return getDefaultSystem(settings);
    }

    /**
     * A null settings object selects Celsius; otherwise the settings' system is used as returned.
     */
    private static TemperatureSystem getDefaultSystem(UnitsSettings settings) {
        return settings == null ? TemperatureSystem.CELSIUS : settings.getTemperatureSystem();
    }

    private static String getSuffix(TemperatureSystem system) {
        if (system == null) return "";
        return switch (system) {
            case CELSIUS    -> "°C";
            case FAHRENHEIT -> "°F";
            case KELVIN     -> "K";
        };
    }

    /**
     * A null value or a null scale gives an empty string.
     */
    private static String format(Double celsius, TemperatureSystem system) {
        if (celsius == null || system == null) return "";
        double value = switch (system) {
            case CELSIUS    -> celsius;
            // Example: 25 °C gives 25 * 9 / 5 + 32 = 77.0 °F.
            case FAHRENHEIT -> (celsius * 9.0 / 5.0) + 32.0;
            // Example: 0 °C gives 273.15 K before rounding to one decimal place.
            case KELVIN     -> celsius + 273.15;
        };
        // Only the displayed text is rounded, and the stored Celsius value keeps full precision.
        return String.format("%.1f", value);
    }

    private static Double parse(String text, TemperatureSystem system) throws ParseException {
        // With no scale, the text is read as Celsius.
        if (system == null) system = TemperatureSystem.CELSIUS;
        try {
            // The comma is mapped to a dot so text printed under a comma-decimal locale parses
            // back.
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            return switch (system) {
                case CELSIUS    -> value;
                // This is the inverse of the Fahrenheit branch in format: 77 °F gives (77 - 32) *
                // 5 / 9 = 25 °C.
                case FAHRENHEIT -> (value - 32.0) * 5.0 / 9.0;
                case KELVIN     -> value - 273.15;
            };
        } catch (NumberFormatException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

}

/*
 * Reads a sensor log CSV from the source's file path and hands each data line to a subclass as
 * typed values. load reads the first line as the header, and loadHeader turns each header cell
 * into a Column with a ColumnType and a matching ValueParser. parseRow then splits each later line
 * by position, runs each field through its column's parser and passes the resulting Object[] to
 * onRow. The columns array set from the header is shared by every row, so getColumns returns null
 * until load has read the header.
 */
package com.dradara.sensor.csv;

import com.dradara.project.Project;
import com.dradara.device.CoreHolder;
import com.dradara.geoimport.Cancellation;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.TelemigerSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.cydebex.text.TextUtils;

/**
 * Subclasses supply onRow; everything else, from opening the file to typing the values, happens
 * here.
 */
public abstract class CsvLogReader extends CoreHolder {

    /**
     * Never null: the constructor swaps a null token for Cancellation.NONE, so isCancelled can
     * call it directly.
     */
    private final Cancellation cancelToken;
    private final TelemigerSource source;
    /**
     * Number of data lines after the header; it goes up only after onRow returns, so a row whose
     * parsing or handling throws is not counted.
     */
    private long rowCount = 0;
    /**
     * One entry per header cell, in header order; index idx here matches field idx in every data
     * line.
     */
    private Column[] columns;
    private Sample prevSample;
    private Sample currSample;
    private Sample nextSample;

    private CsvLogReader(Project project, TelemigerSource source, Cancellation cancelToken) {
        super(project);
        this.source = source;
        this.cancelToken = cancelToken == null ? Cancellation.NONE : cancelToken;
    }

    public CsvLogReader(Project project, TelemigerSource source) {
        this(project, source, Cancellation.NONE);
    }

    public final TelemigerSource getSource() {
        return source;
    }

    private Sample getPrevSample() {
        return prevSample;
    }

    private Sample getCurrSample() {
        return currSample;
    }

    private Sample getNextSample() {
        return nextSample;
    }

    private boolean isCancelled() {
        return cancelToken.isCancelled();
    }

    public final long getRowCount() {
        return rowCount;
    }

    /**
     * split with limit -1 keeps trailing empty cells, so "time,geo_lat_deg:deg," gives three
     * columns, the last with an empty name that fromLabel maps to UNKNOWN and a PlainTextParser.
     */
    private void loadHeader(String line) {
        String[] parts = line.split(",", -1);
        this.columns = new Column[parts.length];

        for (int idx = 0; idx < parts.length; idx++) {
            String rawName = parts[idx].trim();
            ColumnType type = ColumnType.fromLabel(rawName);

            // TIME and TIME_RAW_SEC values are seconds converted to milliseconds, TIME_RAW_MS
            // values are already milliseconds, and any type not listed, including UNKNOWN, stays
            // as trimmed text.
            ValueParser parser = switch (type) {
                case TIME, TIME_RAW_SEC -> new SecondsParser();
                case TIME_RAW_MS -> new MillisParser();

                case GEO_LAT, GEO_LON, GEO_ALT, WHEEL_DISTANCE, WHEEL_RPM, WHEEL_SPEED,
                     CADENC_RPM, METEO_TEMPERATURE,
                     GA_ANGLE_X, GA_ANGLE_Y, WATT_VOLTAGE, WATT_AMPERAGE,
                     PRESSURE_HPA, PRESSURE_MBAR, PRESSURE_MMHG, TEMPERATURE,
                     TILT_X, TILT_Y,
                     ELECTRIC_VOLTAGE, ELECTRIC_CURRENT, ELECTRIC_POWER ->
                        new DoubleParser();

                case WHEEL_COUNTER, CADENC_COUNTER,
                     METEO_PRESSURE, PRESSURE_PA ->
                        new IntParser();

                default -> new PlainTextParser();
            };

            columns[idx] = new Column(rawName, type, parser);
        }
    }

    /**
     * Called once per data line in file order; elements are Long, Integer, Double, String or null,
     * depending on each column's parser.
     */
    protected abstract void onRow(Object[] row);

    /**
     * The row always has columns.length slots: missing trailing fields stay null and extra fields
     * are dropped. With header "time,geo_lat_deg,geo_lon_deg", the line "1.5,55.7" gives [1500L,
     * 55.7, null].
     */
    private void parseRow(String line) {
        String[] raw = line.split(",", -1);
        int limit = Math.min(raw.length, columns.length);

        Object[] row = new Object[columns.length];
        for (int idx = 0; idx < limit; idx++) {
            row[idx] = columns[idx].parse(raw[idx]);
        }

        onRow(row);
    }

    public final Column[] getColumns() {
        return columns;
    }

    /**
     * Expects source to be a FileSource. rowCount is not reset here, so a second call adds to the
     * earlier count.
     */
    public final void load() throws IOException {
        File file = ((FileSource) source).getPath().toFile();

        // try-with-resources closes the reader even when a parser throws partway through the file.
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            loadHeader(in.readLine());

            String line;
            while ((line = in.readLine()) != null) {
                parseRow(line);
                rowCount++;
            }
        }
    }

    public enum ColumnType {

        // 1. Время
        TIME("time"),

        TIME_RAW_SEC("time_raw_sec"),

        TIME_RAW_MS("time_raw_ms"),


        // 2. Геолокация
        GEO_LAT("geo_latitude"),

        GEO_LON("geo_longitude"),

        GEO_ALT("geo_altitude"),


        // 3. Колесо
        WHEEL_COUNTER("wheel_counter"),

        WHEEL_DISTANCE("wheel_distance"),

        WHEEL_RPM("wheel_rpm"),

        WHEEL_SPEED("wheel_speed"),


        // 4. Педали (каденс)
        CADENC_COUNTER("cadenc_counter"),

        CADENC_RPM("cadenc_rpm"),


        // 5. Метеоданные
        METEO_PRESSURE("meteo_pressure"),

        METEO_TEMPERATURE("meteo_temperature"),


        // 6. Гиро / акселерометр
        GA_ANGLE_X("ga_angleX"),

        GA_ANGLE_Y("ga_angleY"),


        // 7. Ваттметр
        WATT_VOLTAGE("watt_voltage"),

        WATT_AMPERAGE("watt_amperage"),


        // 8. Давление
        PRESSURE_PA("pressure_pa"),

        PRESSURE_HPA("pressure_hpa"),

        PRESSURE_MBAR("pressure_mbar"),

        PRESSURE_MMHG("pressure_mmhg"),


        // 9. Темп.
        TEMPERATURE("temperature_c"),


        // 12. Наклон
        TILT_X("tilt_x_deg"),

        TILT_Y("tilt_y_deg"),


        // 13. Электрические данные
        ELECTRIC_VOLTAGE("electric_voltage_v"),

        ELECTRIC_CURRENT("electric_current_a"),

        ELECTRIC_POWER("electric_power_w"),


        // ❓ Неизвестно
        UNKNOWN("unknown");

        /**
         * Every constant except UNKNOWN, in declaration order; fromLabel searches only this list
         * when no alias matches.
         */
        public static final ColumnType[] KNOWN = {
                TIME, TIME_RAW_SEC, TIME_RAW_MS,
                GEO_LAT, GEO_LON, GEO_ALT,
                WHEEL_COUNTER, WHEEL_DISTANCE, WHEEL_RPM, WHEEL_SPEED,
                CADENC_COUNTER, CADENC_RPM,
                METEO_PRESSURE, METEO_TEMPERATURE,
                GA_ANGLE_X, GA_ANGLE_Y,
                WATT_VOLTAGE, WATT_AMPERAGE,
                PRESSURE_PA, PRESSURE_HPA, PRESSURE_MBAR, PRESSURE_MMHG,
                TEMPERATURE,
                TILT_X, TILT_Y,
                ELECTRIC_VOLTAGE, ELECTRIC_CURRENT, ELECTRIC_POWER,
        };

        private final String label;

        ColumnType(String label) {
            this.label = label;
        }

        private String getLabel() {
            return label;
        }

        /**
         * Drops everything from the first colon, trims, checks the unit-suffixed aliases, then
         * looks for an exact, case-sensitive label match. "geo_lat_deg : deg" becomes
         * "geo_lat_deg" and gives GEO_LAT, while "Time" gives UNKNOWN.
         */
        public static ColumnType fromLabel(String rawName) {
            if (rawName == null) return UNKNOWN;

            // убираем unit часть, начиная с первого ":"
            int colon = rawName.indexOf(':');
            if (colon >= 0) {
                rawName = rawName.substring(0, colon);
            }

            rawName = rawName.trim();

            // These aliases accept header names that differ from the enum labels, for example
            // "cadence_rpm" for the label "cadenc_rpm".
            return switch (rawName) {

                // геолокация
                case "geo_lat_deg" -> GEO_LAT;
                case "geo_lon_deg" -> GEO_LON;
                case "geo_alt_m" -> GEO_ALT;

                // колесо
                case "wheel_counter_count" -> WHEEL_COUNTER;
                case "wheel_distance_m" -> WHEEL_DISTANCE;
                case "wheel_speed_kmh" -> WHEEL_SPEED;

                // каденс
                case "cadence_counter_count" -> CADENC_COUNTER;
                case "cadence_rpm" -> CADENC_RPM;

                default -> {
                    // сравнение по label (case-sensitive)
                    for (ColumnType ct : KNOWN) {
                        if (ct.label.equals(rawName)) yield ct;
                    }
                    yield UNKNOWN;
                }
            };
        }
    }

    /**
     * Colum info for csv-file
     */
    public static final class Column {

        private final String name;
        private final String unit;
        private final ColumnType type;
        private final ValueParser parser;
        private boolean enabled = false;

        /**
         * name keeps the whole header cell, unit included; for "wheel_speed_kmh:km/h" the unit is
         * "km/h".
         */
        public Column(String name, ColumnType type, ValueParser parser) {
            this.name = name;
            this.type = type;
            this.parser = parser;

            int colon = name.indexOf(':');
            this.unit = colon < 0 ? null : name.substring(colon + 1).trim();
        }

        private String getName() {
            return name;
        }

        /**
         * Returns the column type (or ColumnType.UNKNOWN for custom fields).
         */
        public final ColumnType getType() {
            return type;
        }

        /**
         * @return the unit string (e.g. "deg", "C", "V, mA", ...).
         */
        public final String getUnit() {
            // Null when the header had no colon or nothing after it, so "temperature_c:" reports
            // no unit rather than "".
            return unit == null || unit.isBlank() ? null : unit;
        }

        private ValueParser getParser() {
            return parser;
        }

        public final Object parse(String raw) {
            return parser.parse(raw);
        }

        private boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Each subclass returns null for input TextUtils.isEmpty accepts, and otherwise returns a
     * typed value or throws.
     */
    public static abstract class ValueParser {
        protected abstract Object parse(String raw);
    }

    public static final class PlainTextParser extends StringParser {
    }

    public static class StringParser extends ValueParser {

        /**
         * Input TextUtils.isEmpty rejects becomes null; any other text is returned trimmed.
         */
        private static String normalize(String raw) {
            if (TextUtils.isEmpty(raw))
                return null;
            return raw.trim();
        }

        @Override
        protected final Object parse(String raw) {
            return normalize(raw);
        }
    }

    public static final class SecondsParser extends ValueParser {

        /**
         * Invalid numbers yield null instead of throwing. "12.3456" seconds gives 12345.6, which
         * rounds to 12346 ms; Double.valueOf ignores the surrounding whitespace itself.
         */
        private static Long toMillis(String raw) {
            if (TextUtils.isEmpty(raw))
                return null;

            Double seconds;
            try {
                seconds = Double.valueOf(raw);
            } catch (Exception e) {
                return null;
            }
            return Math.round(seconds * 1000.0);
        }

        /**
         * Convert time string to milliseconds.
         */
        @Override
        protected final Object parse(String raw) {
            return toMillis(raw);
        }
    }

    public static final class MillisParser extends ValueParser {

        /**
         * Fractional milliseconds are rounded, so "1500.6" gives 1501; invalid text gives null.
         */
        private static Long toRoundedLong(String raw) {
            if (TextUtils.isEmpty(raw))
                return null;
            try {
                return Math.round(Double.valueOf(raw.trim()));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Convert time string to milliseconds.
         */
        @Override
        protected final Object parse(String raw) {
            return toRoundedLong(raw);
        }
    }

    public static final class LongParser extends ValueParser {

        private static Long toLong(String raw) {
            if (TextUtils.isEmpty(raw))
                return null;
            // Invalid text such as "12.5" throws NumberFormatException rather than returning null.
            return Long.valueOf(raw.trim());
        }

        /**
         * Convert string value to long.
         */
        @Override
        protected final Object parse(String raw) {
            return toLong(raw);
        }
    }

    public static final class IntParser extends ValueParser {

        private static Integer toInteger(String raw) {
            if (TextUtils.isEmpty(raw))
                return null;
            return Integer.valueOf(raw.trim());
        }

        /**
         * Convert string value to integer.
         */
        @Override
        protected final Object parse(String raw) {
            // Non-integer text such as "1013.25" throws NumberFormatException, which leaves
            // parseRow and ends load.
            if (TextUtils.isEmpty(raw)) return null;
            return Integer.valueOf(raw.trim());
        }
    }

    public static final class DoubleParser extends ValueParser {

        private static Double toDouble(String raw) {
            if (TextUtils.isEmpty(raw))
                return null;
            return Double.valueOf(raw.trim());
        }

        /**
         * Convert string value to double.
         */
        @Override
        protected final Object parse(String raw) {
            if (TextUtils.isEmpty(raw)) return null;
            // Double.valueOf also accepts "NaN" and "Infinity", so those values pass through as
            // doubles.
            return Double.valueOf(raw.trim());
        }
    }

    public static final class Placeholder {
    }

    /**
     * Holds one position fix: latitude, longitude, time in milliseconds and altitude, any of which
     * may be null.
     */
    public static final class Sample {
        public final Double lat;
        public final Double lon;
        public final Long timeMs;
        private final Double altitude;

        private Sample(Double lat, Double lon, Long timeMs, Double altitude) {
            this.lat = lat;
            this.lon = lon;
            this.timeMs = timeMs;
            this.altitude = altitude;
        }
    }
}

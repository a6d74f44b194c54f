/*
 * Builds localization keys for unit labels, looks them up, and also lists the same keys as string
 * constants. Each typed helper passes a quantity name and the unit's key suffix to label, which
 * joins prefix, kind, format suffix and unit suffix, then resolves the key through
 * UnitsLocalization. When no manager is set or no text is found, the key itself comes back. The
 * constants are the same keys in raw form, for code that needs a key without resolving it.
 */
package com.dradara.units;

import com.dradara.units.distance.DistanceUnit;
import com.dradara.units.duration.DurationUnit;
import com.dradara.units.format.UnitFormat;
import com.dradara.units.speed.SpeedUnit;
import com.dradara.units.temperature.TemperatureSystem;

/**
 * Immutable keys for unit format labels, resolved through {@link UnitsLocalization}.
 *
 * <p>The unit slot is the unit's {@code keySuffix}
 * (e.g. {@code distance_f_mm}).
 */
public final class UnitDictionary {

    /**
     * Private so the class is used only through its static members; it holds no instance state.
     */
    private UnitDictionary() {
    }

    /**
     * First segment of every key. All constants below begin with it, so changing it means changing
     * them too, or label stops producing the keys they name.
     */
    private static final String keyPrefix = "Units";

    /** Builds {@code Units.<kind>_<fmt>_<unitKeySuffix>}. */
    public static String label(String kind, UnitFormat format, String unitKeySuffix) {
        // The order is prefix, dot, kind, underscore, format suffix, underscore, unit suffix. For
        // example, if the format's key suffix is f and the unit's is mm, kind distance yields
        // Units.distance_f_mm, equal to DISTANCE_F_MM. No argument is checked, and a null format
        // throws NullPointerException when its suffix is read.
        return UnitsLocalization.localized(keyPrefix + "." + kind + "_" + format.getKeySuffix() + "_" + unitKeySuffix);
    }

    /**
     * The kind string distance matches the segment in the DISTANCE_ constants, so for the same
     * suffixes the keys line up; a null unit throws when its suffix is read.
     */
    public static String distance(UnitFormat format, DistanceUnit unit) {
        return label("distance", format, unit.getKeySuffix());
    }

    /**
     * Uses kind speed, the segment shared with the SPEED_ constants.
     */
    public static String speed(UnitFormat format, SpeedUnit unit) {
        return label("speed", format, unit.getKeySuffix());
    }

    /**
     * Uses kind duration, the segment shared with the DURATION_ constants.
     */
    public static String duration(UnitFormat format, DurationUnit unit) {
        return label("duration", format, unit.getKeySuffix());
    }

    /**
     * Takes a TemperatureSystem rather than a unit type, and its key suffix fills the unit slot,
     * as in the TEMPERATURE_ constants.
     */
    public static String temperature(UnitFormat format, TemperatureSystem system) {
        return label("temperature", format, system.getKeySuffix());
    }

    /**
     * Distance keys, four per unit, one for each format suffix f, n, s and sym, covering mm, cm,
     * m, km, in, ft, yd, mi and nm. These are raw keys, so pass them to
     * UnitsLocalization.localized to get display text.
     */
    public static final String DISTANCE_F_MM = "Units.distance_f_mm";
    public static final String DISTANCE_N_MM = "Units.distance_n_mm";
    public static final String DISTANCE_S_MM = "Units.distance_s_mm";
    public static final String DISTANCE_SYM_MM = "Units.distance_sym_mm";
    public static final String DISTANCE_F_CM = "Units.distance_f_cm";
    public static final String DISTANCE_N_CM = "Units.distance_n_cm";
    public static final String DISTANCE_S_CM = "Units.distance_s_cm";
    public static final String DISTANCE_SYM_CM = "Units.distance_sym_cm";
    public static final String DISTANCE_F_M = "Units.distance_f_m";
    public static final String DISTANCE_N_M = "Units.distance_n_m";
    public static final String DISTANCE_S_M = "Units.distance_s_m";
    public static final String DISTANCE_SYM_M = "Units.distance_sym_m";
    public static final String DISTANCE_F_KM = "Units.distance_f_km";
    public static final String DISTANCE_N_KM = "Units.distance_n_km";
    public static final String DISTANCE_S_KM = "Units.distance_s_km";
    public static final String DISTANCE_SYM_KM = "Units.distance_sym_km";
    public static final String DISTANCE_F_IN = "Units.distance_f_in";
    public static final String DISTANCE_N_IN = "Units.distance_n_in";
    public static final String DISTANCE_S_IN = "Units.distance_s_in";
    public static final String DISTANCE_SYM_IN = "Units.distance_sym_in";
    public static final String DISTANCE_F_FT = "Units.distance_f_ft";
    public static final String DISTANCE_N_FT = "Units.distance_n_ft";
    public static final String DISTANCE_S_FT = "Units.distance_s_ft";
    public static final String DISTANCE_SYM_FT = "Units.distance_sym_ft";
    public static final String DISTANCE_F_YD = "Units.distance_f_yd";
    public static final String DISTANCE_N_YD = "Units.distance_n_yd";
    public static final String DISTANCE_S_YD = "Units.distance_s_yd";
    public static final String DISTANCE_SYM_YD = "Units.distance_sym_yd";
    public static final String DISTANCE_F_MI = "Units.distance_f_mi";
    public static final String DISTANCE_N_MI = "Units.distance_n_mi";
    public static final String DISTANCE_S_MI = "Units.distance_s_mi";
    public static final String DISTANCE_SYM_MI = "Units.distance_sym_mi";
    public static final String DISTANCE_F_NM = "Units.distance_f_nm";
    public static final String DISTANCE_N_NM = "Units.distance_n_nm";
    public static final String DISTANCE_S_NM = "Units.distance_s_nm";
    public static final String DISTANCE_SYM_NM = "Units.distance_sym_nm";

    /**
     * Speed keys in the same four-format layout for kmh, mps, mph, knots and fps, spelled exactly
     * as label would build them from those suffixes.
     */
    public static final String SPEED_F_KMH = "Units.speed_f_kmh";
    public static final String SPEED_N_KMH = "Units.speed_n_kmh";
    public static final String SPEED_S_KMH = "Units.speed_s_kmh";
    public static final String SPEED_SYM_KMH = "Units.speed_sym_kmh";
    public static final String SPEED_F_MPS = "Units.speed_f_mps";
    public static final String SPEED_N_MPS = "Units.speed_n_mps";
    public static final String SPEED_S_MPS = "Units.speed_s_mps";
    public static final String SPEED_SYM_MPS = "Units.speed_sym_mps";
    public static final String SPEED_F_MPH = "Units.speed_f_mph";
    public static final String SPEED_N_MPH = "Units.speed_n_mph";
    public static final String SPEED_S_MPH = "Units.speed_s_mph";
    public static final String SPEED_SYM_MPH = "Units.speed_sym_mph";
    public static final String SPEED_F_KNOTS = "Units.speed_f_knots";
    public static final String SPEED_N_KNOTS = "Units.speed_n_knots";
    public static final String SPEED_S_KNOTS = "Units.speed_s_knots";
    public static final String SPEED_SYM_KNOTS = "Units.speed_sym_knots";
    public static final String SPEED_F_FPS = "Units.speed_f_fps";
    public static final String SPEED_N_FPS = "Units.speed_n_fps";
    public static final String SPEED_S_FPS = "Units.speed_s_fps";
    public static final String SPEED_SYM_FPS = "Units.speed_sym_fps";

    /**
     * Duration keys for ms, s, min, h and d. The unit slot is separate from the format slot, so
     * DURATION_S_S means format s with unit s.
     */
    public static final String DURATION_F_MS = "Units.duration_f_ms";
    public static final String DURATION_N_MS = "Units.duration_n_ms";
    public static final String DURATION_S_MS = "Units.duration_s_ms";
    public static final String DURATION_SYM_MS = "Units.duration_sym_ms";
    public static final String DURATION_F_S = "Units.duration_f_s";
    public static final String DURATION_N_S = "Units.duration_n_s";
    public static final String DURATION_S_S = "Units.duration_s_s";
    public static final String DURATION_SYM_S = "Units.duration_sym_s";
    public static final String DURATION_F_MIN = "Units.duration_f_min";
    public static final String DURATION_N_MIN = "Units.duration_n_min";
    public static final String DURATION_S_MIN = "Units.duration_s_min";
    public static final String DURATION_SYM_MIN = "Units.duration_sym_min";
    public static final String DURATION_F_H = "Units.duration_f_h";
    public static final String DURATION_N_H = "Units.duration_n_h";
    public static final String DURATION_S_H = "Units.duration_s_h";
    public static final String DURATION_SYM_H = "Units.duration_sym_h";
    public static final String DURATION_F_D = "Units.duration_f_d";
    public static final String DURATION_N_D = "Units.duration_n_d";
    public static final String DURATION_S_D = "Units.duration_s_d";
    public static final String DURATION_SYM_D = "Units.duration_sym_d";

    /**
     * Temperature keys for c, f and k. TEMPERATURE_F_F is format f with unit f, read by position
     * rather than by letter.
     */
    public static final String TEMPERATURE_F_C = "Units.temperature_f_c";
    public static final String TEMPERATURE_N_C = "Units.temperature_n_c";
    public static final String TEMPERATURE_S_C = "Units.temperature_s_c";
    public static final String TEMPERATURE_SYM_C = "Units.temperature_sym_c";
    public static final String TEMPERATURE_F_F = "Units.temperature_f_f";
    public static final String TEMPERATURE_N_F = "Units.temperature_n_f";
    public static final String TEMPERATURE_S_F = "Units.temperature_s_f";
    public static final String TEMPERATURE_SYM_F = "Units.temperature_sym_f";
    public static final String TEMPERATURE_F_K = "Units.temperature_f_k";
    public static final String TEMPERATURE_N_K = "Units.temperature_n_k";
    public static final String TEMPERATURE_S_K = "Units.temperature_s_k";
    public static final String TEMPERATURE_SYM_K = "Units.temperature_sym_k";

}

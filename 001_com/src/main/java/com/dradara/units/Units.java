package com.dradara.units;

import java.text.NumberFormat;

/** Entry point of the units toolkit: the active preferences and the number formatting they imply. */
public final class Units {

    /**
     * volatile makes a replacement from setSettings visible to every thread without locking.
     */
    private static volatile UnitsSettings settings = new DefaultUnitsSettings();

    private Units() {
    }

    /** The active unit preferences. */
    public static UnitsSettings settings() {
        return settings;
    }

    /** Replaces the active preferences; the desktop program hands in the ones its Units pane writes. */
    public static void setSettings(UnitsSettings unitsSettings) {
        settings = unitsSettings;
    }

    /** A new number format for the settings' locale with exactly {@code fractionDigits} decimals. */
    public static NumberFormat formatter(int fractionDigits) {
        // A new instance is made on each call, because NumberFormat is not thread-safe and its
        // digit settings are changed here.
        NumberFormat nf = NumberFormat.getNumberInstance(settings().getLocale());
        nf.setMinimumFractionDigits(fractionDigits);
        nf.setMaximumFractionDigits(fractionDigits);
        return nf;
    }

    /** Decimals to show for a displayed value: 2 below 10 ("2.50 h"), 1 below 100 ("12.5 km"), else 0. */
    public static int autoFractionDigits(double displayed) {
        double a = Math.abs(displayed);
        // Based on the absolute value, so -5 also gets 2 decimals. For example, 99.9 gives 1 and
        // 100 gives 0.
        return a < 10 ? 2 : a < 100 ? 1 : 0;
    }
}

package com.dradara.units.duration;

import com.dradara.units.UnitDictionary;
import com.dradara.units.Units;
import com.dradara.units.format.UnitFormat;

/**
 * Duration conversions and presentation.
 *
 * <p>Canonical storage unit is <b>milliseconds ({@code long})</b>.</p>
 *
 * <ul>
 *   <li><b>Pure conversions</b> — {@link #toSeconds}, {@link #toMinutes}, {@link #toHours},
 *       {@link #toDays}, {@link #fromMinutes}, … fixed-unit; {@code from*} rounds to whole
 *       milliseconds.</li>
 *   <li><b>Clock/compact strings</b> — {@link #formatHMS} ({@code "H:mm:ss"}),
 *       {@link #formatMS} ({@code "m:ss"}), {@link #format} (custom pattern with {@code H/m/s/d}).</li>
 *   <li><b>Pretty with unit</b> — {@link #pretty}/{@link #pretty(long, UnitFormat)} auto-scale the
 *       unit (coarsest where magnitude ≥ 1); {@link #prettyAs(long, DurationUnit)} forces one.</li>
 * </ul>
 */
public final class Duration {
    private Duration() {
    }

    // ═══ PURE CONVERSIONS (milliseconds <-> unit) ════════════════════════════

    public static double toMilliseconds(long durationMs) {
        return durationMs;
    }

    public static double toSeconds(long durationMs) {
        // Divides by a double, so the fraction is kept: 1500 ms gives 1.5 s.
        return durationMs / DurationUnit.S.getInMilliseconds();
    }

    public static double toMinutes(long durationMs) {
        return durationMs / DurationUnit.MIN.getInMilliseconds();
    }

    public static double toHours(long durationMs) {
        return durationMs / DurationUnit.H.getInMilliseconds();
    }

    public static double toDays(long durationMs) {
        return durationMs / DurationUnit.D.getInMilliseconds();
    }

    /**
     * Milliseconds → value in the given unit (pure, no rounding).
     */
    public static double toUnit(long durationMs, DurationUnit unit) {
        return durationMs / unit.getInMilliseconds();
    }

    public static long fromSeconds(double seconds) {
        // Rounds half up to a whole millisecond. Values beyond the long range saturate.
        return Math.round(seconds * DurationUnit.S.getInMilliseconds());
    }

    public static long fromMinutes(double minutes) {
        return Math.round(minutes * DurationUnit.MIN.getInMilliseconds());
    }

    public static long fromHours(double hours) {
        return Math.round(hours * DurationUnit.H.getInMilliseconds());
    }

    // ═══ PRETTY UNIT (auto-scaled to magnitude) ══════════════════════════════

    /** Coarsest unit whose magnitude reaches 1. */
    private static DurationUnit pickUnit(long durationMs) {
        // Ordered coarsest first, and the loop returns the first unit reaching magnitude 1. A new
        // array is built on every call.
        final var ordered = new DurationUnit[] { DurationUnit.D, DurationUnit.H, DurationUnit.MIN, DurationUnit.S, DurationUnit.MS };
        for (DurationUnit u : ordered) {
            // The absolute value makes negative durations pick the same unit as their positive
            // counterparts.
            if (Math.abs(toUnit(durationMs, u)) >= 1.0) return u;
        }
        // Reached only when the value is under 1 ms, which with long input means 0.
        return DurationUnit.MS;
    }

    /** {@code "2.50 h"} — auto unit, {@link UnitFormat#NORMAL}. */
    public static String pretty(long durationMs) {
        return pretty(durationMs, UnitFormat.NORMAL);
    }

    /** Pretty duration in an explicit {@link UnitFormat}; unit auto-picked. */
    public static String pretty(long durationMs, UnitFormat format) {
        return prettyAs(durationMs, pickUnit(durationMs), format);
    }

    /** Forced unit, {@link UnitFormat#NORMAL}, auto fraction digits. */
    public static String prettyAs(long durationMs, DurationUnit unit) {
        return prettyAs(durationMs, unit, UnitFormat.NORMAL);
    }

    /** Forced unit in an explicit {@link UnitFormat}, display fraction digits auto-scaled. */
    public static String prettyAs(long durationMs, DurationUnit unit, UnitFormat format) {
        double displayed = toUnit(durationMs, unit);
        // Fraction digits depend on the value shown in the chosen unit, not on the millisecond
        // count.
        return prettyAs(durationMs, unit, format, Units.autoFractionDigits(displayed));
    }

    /** Forced unit with explicit {@link UnitFormat} and fraction digits. */
    public static String prettyAs(long durationMs, DurationUnit unit, UnitFormat format, int fractionDigits) {
        double displayed = toUnit(durationMs, unit);
        String num = Units.formatter(fractionDigits).format(displayed);
        return num + " " + UnitDictionary.duration(format, unit);
    }

    // ═══ CLOCK / PATTERN STRINGS ═════════════════════════════════════════════

    /**
     * {@code "2:30:25"} — hours, minutes (2-digit), seconds (2-digit).
     */
    public static String formatHMS(long millis) {
        // Without a d token, whole days fold into the hours, so 25 h prints as 25:00:00.
        return format(millis, "H:mm:ss");
    }

    /**
     * {@code "2:30"} — minutes, seconds (2-digit).
     */
    public static String formatMS(long millis) {
        // Without an H token, whole hours fold into the minutes: 1 h 2 min 5 s prints as 62:05.
        return format(millis, "m:ss");
    }

    /**
     * Format a duration in milliseconds according to a tokenized pattern.
     *
     * <p>Tokens (runs of the same letter; repeat ≥ 2 zero-pads to 2 digits):</p>
     * <ul>
     *   <li>{@code H} — hours</li>
     *   <li>{@code m} — minutes</li>
     *   <li>{@code s} — seconds</li>
     *   <li>{@code d} — days</li>
     * </ul>
     * <p>Everything between runs is literal (e.g. {@code ':'}); a {@code '}-quoted
     * span is emitted verbatim. Negative input is clamped to 0.</p>
     *
     * <p>{@code Duration.format(ms, "H:mm:ss")} ≡ {@code formatHMS(ms)};
     * {@code Duration.format(ms, "m:ss")} ≡ {@code formatMS(ms)}.</p>
     */
    public static String format(long millis, String pattern) {
        // Sub-second remainders are truncated, so 1999 ms counts as 1 s. Negative input gives all
        // zeros.
        long total = Math.max(0L, millis) / 1000;
        long days = total / 86_400;
        // Each field is taken modulo the next larger unit present in the pattern, so a missing
        // larger token folds its amount into the smaller field.
        boolean hasDays = hasToken(pattern, 'd');
        boolean hasHours = hasToken(pattern, 'H');
        long hours = hasDays ? (total % 86_400) / 3_600 : total / 3_600;
        long minutes = hasHours ? (total % 3_600) / 60 : (hasDays ? (total % 86_400) / 60 : total / 60);
        boolean hasMinutes = hasToken(pattern, 'm');
        long seconds = hasMinutes ? total % 60
                : (hasHours ? total % 3_600 : (hasDays ? total % 86_400 : total));

        StringBuilder out = new StringBuilder(pattern.length() + 8);
        int i = 0;
        int n = pattern.length();
        while (i < n) {
            char c = pattern.charAt(i);
            if (c == '\'') {                       // quoted literal span
                int end = pattern.indexOf('\'', i + 1);
                // An unclosed quote emits the rest of the pattern as literal text.
                if (end < 0) {
                    out.append(pattern, i + 1, n);
                    break;
                }
                // Two adjacent quotes yield a single quote character rather than an empty span.
                if (end == i + 1) {                // '' → a single literal quote
                    out.append('\'');
                    i = end + 1;
                    continue;
                }
                out.append(pattern, i + 1, end);
                i = end + 1;
                continue;
            }
            int j = i;
            // A run is consecutive copies of one letter only. "Hm" is two runs, H then m.
            while (j < n && pattern.charAt(j) == c) {
                j++;
            }
            int run = j - i;
            switch (c) {
                // Two or more letters pad to at least 2 digits and never truncate, so "HHH" for
                // 123 h prints 123. String.format here uses the default locale.
                case 'H' -> out.append(run >= 2 ? String.format("%02d", hours) : Long.toString(hours));
                case 'm' -> out.append(run >= 2 ? String.format("%02d", minutes) : Long.toString(minutes));
                case 's' -> out.append(run >= 2 ? String.format("%02d", seconds) : Long.toString(seconds));
                case 'd' -> out.append(run >= 2 ? String.format("%02d", days) : Long.toString(days));
                // Any other run is copied unchanged, including letters with no meaning such as
                // 'M'.
                default -> out.append(pattern, i, j);
            }
            i = j;
        }
        return out.toString();
    }

    /** Whether {@code token} occurs in the pattern outside quoted spans. */
    private static boolean hasToken(String pattern, char token) {
        boolean quoted = false;
        for (int k = 0; k < pattern.length(); k++) {
            char ch = pattern.charAt(k);
            if (ch == '\'') quoted = !quoted;
            else if (!quoted && ch == token) return true;
        }
        return false;
    }

}

package com.dradara.desktop.task.queue;

import java.util.OptionalLong;

/**
 * Format milliseconds as {@code MM:SS} or {@code H:MM:SS}, and compute a
 * linear ETA from observed progress and elapsed time. All methods are pure.
 */
public final class TimeFormat {

  /** Minimum elapsed time before any ETA is produced — avoids noisy early estimates. */
  public static final long MIN_ELAPSED_MS = 10_000;

  /** Placeholder shown when the ETA cannot be estimated yet. */
  public static final String PLACEHOLDER = "--:--";

  private TimeFormat() {
  }

  /**
   * Estimated remaining time as an {@code OptionalLong} in milliseconds.
   * Empty when elapsed &lt; {@link #MIN_ELAPSED_MS} or
   * {@code progressFraction} is <= 0 or >= 1.
   */
  private static OptionalLong estimateRemainingMs(long elapsedMs, double progressFraction) {
    if (elapsedMs < MIN_ELAPSED_MS) return OptionalLong.empty();
    if (progressFraction <= 0 || progressFraction >= 1) return OptionalLong.empty();

    // Linear extrapolation: 20000 ms elapsed at 0.25 progress gives a total of 80000 ms, so 60000
    // ms remain.
    var total = (long) (elapsedMs / progressFraction);
    // The clamp keeps a total that truncated below elapsed from turning into a negative ETA.
    return OptionalLong.of(Math.max(0, total - elapsedMs));
  }

  /** Format an {@code OptionalLong} as ETA string, falling back to {@link #PLACEHOLDER}. */
  private static String formatOptional(OptionalLong remaining) {
    return remaining.isEmpty() ? PLACEHOLDER : format(remaining.getAsLong());
  }

  /** Format milliseconds as {@code MM:SS} or {@code H:MM:SS} when hours are present. */
  public static String format(long ms) {
    // Negative input formats as 00:00, and the division truncates so 59999 ms shows 00:59.
    var totalSec = Math.max(0, ms) / 1000;
    var h = totalSec / 3600;
    var m = (totalSec % 3600) / 60;
    var s = totalSec % 60;
    // Minutes are not capped at 59 in MM:SS because the hours field takes over from 3600 s, so
    // 3600000 ms gives 1:00:00.
    return h > 0
        ? String.format("%d:%02d:%02d", h, m, s)
        : String.format("%02d:%02d", m, s);
  }
}

package com.dradara.units.duration;

/** Clock convention for clock output. */
public enum TimeSystem {
    /** 24-hour clock: {@code 14:05}. */
    H24,
    /** 12-hour clock: {@code 2:05 PM}. */
    H12
}

package com.dradara.sdk;

/**
 * Источник проекта: папка или файл с собственным временным окном.
 */
public interface ISource {

    long getId();

    SourceType getType();

    String getTitle();

    IRootFolderSource getRoot();

    IFolderSource getParent();

    /** Начало окна источника в UTC, мс. */
    long getStartTime();

    /** Начало окна источника во времени устройства (raw), мс. */
    long getStartTimeRaw();

    long getDuration();

    /** Конец окна (не включая) в UTC, мс. */
    default long getEndTime() {
        // For start 1000 and duration 500, the end is 1500, and 1500 itself is excluded.
        return getStartTime() + getDuration();
    }

    /** Попадает ли {@code utcTime} в окно {@code [startTime, endTime)}. */
    default boolean isInRange(long utcTime) {
        // Half-open, so adjoining sources never both contain the same instant, and a zero duration
        // contains nothing.
        return utcTime >= getStartTime() && utcTime < getEndTime();
    }

    long convertToRawTime(long utcTime);

    long convertToUtcTime(long rawTime);
}

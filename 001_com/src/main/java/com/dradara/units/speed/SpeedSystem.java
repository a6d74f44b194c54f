package com.dradara.units.speed;

/**
 * Список "систем скорости"; конкретная единица выбирается по настройке пользователя.
 */
public enum SpeedSystem {
    /**
     * There is no FPS entry, so feet per second is never a user-selected unit.
     */
    KMH,
    MPH,
    KNOTS,
    MPS
}

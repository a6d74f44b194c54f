package com.dradara.units.speed;

/**
 * Единицы скорости.
 *
 * Базовая точка модуля — мм/ч (mm/h).
 * ПЕРЕСЧЁТ
 * 1 KMH   = 1,000,000 mm/h
 * 1 MPS   = 3,600,000 mm/h
 * 1 MPH   = 1,609,344 mm/h
 * 1 KNOTS = 1,852,000 mm/h
 * 1 FPS   = 1,097,280 mm/h
 */
public enum SpeedUnit {
    /**
     * The factor is the number of mm/h in one unit, and a mm/h value is divided by it to convert.
     * MPS is 1000 mm × 3600 s = 3,600,000.
     */
    KMH(1_000_000.0, "kmh"),
    MPS(3_600_000.0, "mps"),
    MPH(1_609_344.0, "mph"),
    KNOTS(1_852_000.0, "knots"),
    FPS(1_097_280.0, "fps");

    /**
     * миллиметры в час в одной единице (например, в 1 KMH = 1_000_000 mm/h)
     */
    private final double inMillimetersPerHour;
    private final String keySuffix;

    SpeedUnit(double inMillimetersPerHour, String keySuffix) {
        this.inMillimetersPerHour = inMillimetersPerHour;
        this.keySuffix = keySuffix;
    }

    public double getInMillimetersPerHour() {
        return inMillimetersPerHour;
    }

    public String getKeySuffix() {
        return keySuffix;
    }
}

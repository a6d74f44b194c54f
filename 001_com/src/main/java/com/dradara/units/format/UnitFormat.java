/*
 * Names four label styles for a unit; each carries a short key suffix returned by getKeySuffix.
 */
package com.dradara.units.format;

/**
 * Формат подписи единицы: полное/нормальное/короткое/символ.
 */
public enum UnitFormat {
    FULL("f"),
    NORMAL("n"),
    SHORT("s"),
    SYMBOL("sym");

    private final String keySuffix;

    UnitFormat(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public String getKeySuffix() {
        return keySuffix;
    }
}

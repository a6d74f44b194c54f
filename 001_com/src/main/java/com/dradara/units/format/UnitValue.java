package com.dradara.units.format;

/** A number in some unit with its localized unit label, for renderers that place them apart. */
public record UnitValue(double value, String label) {
}

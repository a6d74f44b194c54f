/*
 * Base for column codecs that turn stored raw values into display text and back, optionally in a
 * unit drawn from an enum. A null unit class means no units: hasUnits is false, and callers then
 * pass null as the unit. Codecs with units override getUnits and defaultUnit, and may override
 * unitSymbol.
 */
package com.dradara.desktop.converter;

import com.dradara.desktop.dbeditor.ContextHolder;
import com.dradara.units.UnitsSettings;

import java.text.ParseException;
import java.util.List;

public abstract class UnitCodec<RAW, UNIT extends Enum<UNIT>> {

    protected final String key;
    protected final String label;
    protected final Class<UNIT> unitClass;

    protected UnitCodec(String key, String label, Class<UNIT> unitClass) {
        this.key = key;
        this.label = label;
        this.unitClass = unitClass;
    }

    public final String getKey() { return key; }
    public final String getLabel() { return label; }
    public final Class<UNIT> getUnitClass() { return unitClass; }
    public final boolean hasUnits() { return unitClass != null; }

    /**
     * The default is an empty list, which suits unitless codecs.
     */
    public List<UNIT> getUnits() { return List.of(); }

    /**
     * A null default is what callers get for codecs without units.
     */
    public UNIT defaultUnit(UnitsSettings settings) { return null; }

    /**
     * By default the symbol is the enum constant's name, and empty text for null.
     */
    public String unitSymbol(UNIT unit) { return unit != null ? unit.name() : ""; }

    public abstract String format(RAW value, UNIT unit, ContextHolder.ColumnContext ctx);
    public abstract RAW parse(String text, UNIT unit, ContextHolder.ColumnContext ctx) throws ParseException;
}

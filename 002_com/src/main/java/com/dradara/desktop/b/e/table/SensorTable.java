/*
 * Base class for per-sensor tables: a subclass passes its name to the constructor, then calls
 * addColumn to build an ordered list of column definitions, each pairing a unit codec with a
 * getter and an optional setter on the atom. The abstract methods are the queries each subclass
 * answers from its sensor's data store.
 */
package com.dradara.desktop.b.e.table;

import com.dradara.sensor.Sensor;
import com.dradara.desktop.converter.DbColumnDef;
import com.dradara.desktop.converter.UnitCodec;
import com.dradara.sdk.data.SensorAtom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class SensorTable<S extends Sensor, ATOM extends SensorAtom> {

    /**
     * Filled only through addColumn, in call order, and the only list getColumns exposes.
     */
    private final List<DbColumnDef<ATOM, ?, ?>> columns = new ArrayList<>();
    private final String name;

    protected SensorTable(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final List<DbColumnDef<ATOM, ?, ?>> getColumns() {
        // Wrapped read-only; since Collections.unmodifiableList returns a view, columns added
        // later still show up through it.
        return Collections.unmodifiableList(columns);
    }

    protected final <RAW, UNIT extends Enum<UNIT>> DbColumnDef<ATOM, RAW, UNIT> addColumn(
            UnitCodec<RAW, UNIT> codec,
            Function<ATOM, RAW> getter,
            BiConsumer<ATOM, RAW> setter
    ) {
        // The new definition is both stored and returned, so a subclass can keep a reference to
        // it.
        DbColumnDef<ATOM, RAW, UNIT> col =
                new DbColumnDef<>(codec, getter, setter);
        columns.add(col);
        return col;
    }

    protected final <RAW, UNIT extends Enum<UNIT>> DbColumnDef<ATOM, RAW, UNIT> addColumn(
            UnitCodec<RAW, UNIT> codec,
            Function<ATOM, RAW> getter
    ) {
        // Read-only variant: forwards to the three-argument form with a null setter.
        return addColumn(codec, getter, null);
    }

    public abstract List<ATOM> getAtoms(S sensor, int minZoom, int maxZoom);

    public abstract int countAtoms(S sensor);

    public abstract ATOM getAtom(S sensor, long atomId);

    public abstract long findTimeOffset(S sensor, long atomId, int direction);

    public abstract long findNearestTime(S sensor, long time);
}

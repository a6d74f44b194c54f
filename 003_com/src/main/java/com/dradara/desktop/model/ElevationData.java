/*
 * Elevation measurement record: three integer attributes, for elevation, its delta and a full
 * value, are added to the common SensorData columns. getSensor returns a fresh
 * ElevationSensorAtom. It is filled first with the shared fields by fillAtom and then with the
 * three integers, each read through getZeroIfNull.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.ElevationSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;

public final class ElevationData extends SensorData {

    public static final String
            elevationKey = "elevation",
            elevationDeltaKey = "elevationDelta",
            elevationFullKey = "elevationFull";

    public ElevationData() {
        super(new Attributable[]{
                new IntegerAttr(elevationKey),
                new IntegerAttr(elevationDeltaKey),
                new IntegerAttr(elevationFullKey),
        });
    }

    private IntegerAttr getElevation() {
        return (IntegerAttr) attr(elevationKey);
    }

    private IntegerAttr getElevationDelta() {
        return (IntegerAttr) attr(elevationDeltaKey);
    }

    private IntegerAttr getElevationFull() {
        return (IntegerAttr) attr(elevationFullKey);
    }

    /**
     * Each call overwrites the atom's three elevation fields. A record with none of them set
     * yields 0 in all three, the same as a measured zero.
     */
    private void copyToAtom(ElevationSensorAtom atom) {
        super.fillAtom(atom);

        atom.elevation = ((IntegerAttr) attr(elevationKey)).getZeroIfNull();
        atom.elevationDelta = ((IntegerAttr) attr(elevationDeltaKey)).getZeroIfNull();
        atom.elevationFull = ((IntegerAttr) attr(elevationFullKey)).getZeroIfNull();
    }

    public ElevationSensorAtom getSensor() {
        ElevationSensorAtom atom = new ElevationSensorAtom();
        copyToAtom(atom);
        return atom;
    }

}

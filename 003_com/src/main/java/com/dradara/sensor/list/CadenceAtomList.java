/*
 * Typed AtomList for cadence atoms, where newArray lets the base class allocate CadencSensorAtom
 * arrays.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.CadencSensorAtom;

public final class CadenceAtomList extends AtomList<CadencSensorAtom> {

    public CadenceAtomList() {
        super();
    }

    @Override
    protected CadencSensorAtom[] newArray(int size) {
        return new CadencSensorAtom[size];
    }
}

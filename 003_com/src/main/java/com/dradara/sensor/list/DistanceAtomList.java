/*
 * Typed AtomList for distance atoms, with a linear lookup by id.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.DistanceSensorAtom;

public final class DistanceAtomList extends AtomList<DistanceSensorAtom> {

    public DistanceAtomList() {
        super();
    }

    @Override
    protected DistanceSensorAtom[] newArray(int size) {
        return new DistanceSensorAtom[size];
    }

    private DistanceSensorAtom findById(long id) {
        // Scans only the first size() entries and returns the first atom whose id matches, or null
        // if none does.
        for (int i = 0; i < size(); i++) {
            DistanceSensorAtom item = (DistanceSensorAtom) get(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Typed AtomList for elevation atoms, where newArray supplies ElevationSensorAtom arrays to the
 * base class.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.ElevationSensorAtom;

public final class ElevationAtomList extends AtomList<ElevationSensorAtom> {

	public ElevationAtomList() {
		super();
	}
	
	@Override
	protected ElevationSensorAtom[] newArray(int size) {
		return new ElevationSensorAtom[size];
	}
}

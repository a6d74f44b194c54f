/*
 * Typed AtomList for electric atoms, where newArray supplies ElectricSensorAtom arrays to the base
 * class.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.ElectricSensorAtom;

public final class ElectricAtomList extends AtomList<ElectricSensorAtom> {

	public ElectricAtomList() {
		super();
	}
	
	@Override
	protected ElectricSensorAtom[] newArray(int size) {
		return new ElectricSensorAtom[size];
	}
}

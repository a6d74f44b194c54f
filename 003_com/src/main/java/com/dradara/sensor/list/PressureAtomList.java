/*
 * Typed AtomList for pressure atoms, where newArray supplies PressureSensorAtom arrays to the base
 * class.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.PressureSensorAtom;

public final class PressureAtomList extends AtomList<PressureSensorAtom> {

	public PressureAtomList() {
		super();
	}
	
	@Override
	protected PressureSensorAtom[] newArray(int size) {
		return new PressureSensorAtom[size];
	}
}

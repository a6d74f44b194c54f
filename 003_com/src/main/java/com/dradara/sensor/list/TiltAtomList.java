/*
 * Typed AtomList for tilt atoms, backed by TiltSensorAtom arrays from newArray.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.TiltSensorAtom;

public final class TiltAtomList extends AtomList<TiltSensorAtom> {

	public TiltAtomList() {
		super();
	}
	
	@Override
	protected TiltSensorAtom[] newArray(int size) {
		return new TiltSensorAtom[size];
	}
}

/*
 * Typed AtomList for wheel atoms, backed by WheelSensorAtom arrays from newArray.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.WheelSensorAtom;

public final class WheelAtomList extends AtomList<WheelSensorAtom> {

	public WheelAtomList() {
		super();
	}
	
	@Override
	protected WheelSensorAtom[] newArray(int size) {
		return new WheelSensorAtom[size];
	}
}

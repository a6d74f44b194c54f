/*
 * Typed AtomList for watt atoms, backed by WattSensorAtom arrays from newArray.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.WattSensorAtom;

public final class WattAtomList extends AtomList<WattSensorAtom> {

	public WattAtomList() {
		super();
	}
	
	@Override
	protected WattSensorAtom[] newArray(int size) {
		return new WattSensorAtom[size];
	}
}

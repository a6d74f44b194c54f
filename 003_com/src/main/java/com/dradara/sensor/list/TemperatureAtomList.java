/*
 * Typed AtomList for temperature atoms, backed by TemperatureSensorAtom arrays from newArray.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.TemperatureSensorAtom;

public final class TemperatureAtomList extends AtomList<TemperatureSensorAtom> {

	public TemperatureAtomList() {
		super();
	}
	
	@Override
	protected TemperatureSensorAtom[] newArray(int size) {
		return new TemperatureSensorAtom[size];
	}
}

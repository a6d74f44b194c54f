/*
 * Typed AtomList for meteo atoms, backed by MeteoSensorAtom arrays from newArray.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.MeteoSensorAtom;

public final class MeteoAtomList extends AtomList<MeteoSensorAtom> {

	public MeteoAtomList() {
		super();
	}
	
	@Override
	protected MeteoSensorAtom[] newArray(int size) {
		return new MeteoSensorAtom[size];
	}
}

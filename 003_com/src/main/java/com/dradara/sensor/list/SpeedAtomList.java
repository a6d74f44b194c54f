/*
 * Typed AtomList for speed atoms, with a linear lookup by id.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.SpeedSensorAtom;

public final class SpeedAtomList extends AtomList<SpeedSensorAtom> {

	public SpeedAtomList() {
		super();
	}
	
	@Override
	protected SpeedSensorAtom[] newArray(int size) {
		return new SpeedSensorAtom[size];
	}
	
	private SpeedSensorAtom findById(long id) {
		// Returns the first matching atom, or null, since add keeps nulls out of the list.
		for (int i = 0; i < size(); i++) {
			SpeedSensorAtom item = (SpeedSensorAtom) get(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}
}

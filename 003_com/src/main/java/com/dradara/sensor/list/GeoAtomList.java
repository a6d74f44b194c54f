/*
 * Typed AtomList for geo atoms that also carries start and end time fields and a linear lookup by
 * id.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.GeoSensorAtom;

public final class GeoAtomList extends AtomList<GeoSensorAtom> {
	/**
	 * Null until the first clear, which sets both times to 0.
	 */
	private Long startTime;
	private Long endTime;

	public GeoAtomList() {
		super();
	}

	@Override
	public final void clear() {
		super.clear();
		startTime = 0L;
		endTime = 0L;
	}

	@SuppressWarnings("unused")
	private Long getStartTime() {

		return startTime;
	}

	@SuppressWarnings("unused")
    private Long getEndTime() {

        return endTime;
    }

	@SuppressWarnings("unused")
	private GeoSensorAtom findById(long id) {
		// Add rejects nulls, so get never returns null within size and item.id is safe to read.
		for (int i = 0; i < size(); i++) {
			GeoSensorAtom item = (GeoSensorAtom) get(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected GeoSensorAtom[] newArray(int size) {
		return new GeoSensorAtom[size];
	}
}

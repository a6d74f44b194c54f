/*
 * Typed AtomList for slope atoms that also carries start and end time fields and a linear lookup
 * by id.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.SlopeSensorAtom;

public final class SlopeAtomList extends AtomList<SlopeSensorAtom> {
	/**
	 * Null until the first clear, which sets both times to 0.
	 */
	private Long startTime;
	private Long endTime;

	public SlopeAtomList() {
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
	private SlopeSensorAtom findById(long id) {
		// Returns the first atom whose id matches, or null, and never reads past size().
		for (int i = 0; i < size(); i++) {
			SlopeSensorAtom item = (SlopeSensorAtom) get(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected SlopeSensorAtom[] newArray(int size) {
		return new SlopeSensorAtom[size];
	}
}

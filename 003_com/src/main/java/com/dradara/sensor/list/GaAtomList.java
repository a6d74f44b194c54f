/*
 * Typed AtomList holding GaSensorAtom entries, backed by arrays from newArray.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.GaSensorAtom;

public final class GaAtomList extends AtomList<GaSensorAtom> {

	public GaAtomList() {
		super();
	}
	
	@Override
	protected GaSensorAtom[] newArray(int size) {
		return new GaSensorAtom[size];
	}
}

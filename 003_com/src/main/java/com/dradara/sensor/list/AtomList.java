/*
 * Holds sensor atoms of one type in a growable array, with subclasses supplying typed arrays
 * through newArray so the storage keeps its element type. Only the first size slots count: add,
 * get and the iterator are all bounded by size. Clear just resets the count and leaves old
 * references in place, where later adds overwrite them.
 */
package com.dradara.sensor.list;

import com.dradara.sdk.data.SensorAtom;

import java.util.Arrays;
import java.util.Iterator;

import org.cydebex.helpers.ExceptionHelper;

public abstract class AtomList<T extends SensorAtom> implements Iterable<T> {
	private final static int MIN_CAPACITY = 16;

	private T[] items;
	/**
	 * Serves as both the starting length and the growth step, so the array starts at 32 slots and
	 * the 33rd add grows it to 64.
	 */
	private final int initialCapacity = MIN_CAPACITY * 2;

	private int size;

	protected AtomList() {
		items = newArray(initialCapacity);
	}

	protected abstract T[] newArray(int size);

	public void clear() {
		size = 0;
	}

	private T[] growCapacity() {
		items = Arrays.copyOf(items, items.length + initialCapacity);
		return items;
	}

	private T[] resizeItems() {
		items = Arrays.copyOf(items, items.length + initialCapacity);
		return items;
	}

	public final void add(T atom) {
		// Nulls are dropped silently, so every slot below size holds an atom.
		if (atom == null) {
			return;
		}
		if (size == items.length) {
			resizeItems();
		}
		items[size] = atom;
		size++;
	}

	public final int size() {
		return this.size;
	}

	@SuppressWarnings("unused")
	private boolean isEmpty() {
		return size() == 0;
	}

	public final T get(int index) {
		// Out-of-range indices, including negative ones, return null instead of throwing.
		return index >= 0 && index < size ? items[index] : null;
	}

	@SuppressWarnings("unused")
	private T first() {
		return get(0);
	}

	@SuppressWarnings("unused")
	private T last() {
		return size() == 0 ? null : items[size() - 1];
	}

	// Drops the slot at index from the backing array, which shrinks by one.
	@SuppressWarnings("unused")
	private synchronized void removeAt(int index) {
		if (index < 0 || index >= items.length) {
			ExceptionHelper.throwOps("index out of bounds");
			return;
		}

		if (items.length == 1) {
			items = newArray(initialCapacity);
			size = 0;
			return;
		}

		T[] tempItems = newArray(items.length - 1);
		for (int i = 0, count = 0; i < items.length; i++) {
			if (i == index) {
				continue;
			}
			tempItems[count++] = items[i];
		}
		items = tempItems;
		size--;
	}

	@Override
	public Iterator<T> iterator() {
		return new AtomIterator();
	}

	private final class AtomIterator implements Iterator<T> {
		private int index = 0;

		@Override
		public final boolean hasNext() {
			// Reads size on each call, so atoms added during iteration are visited too.
			return index < size;
		}

		private T nextItem() {
			return items[index++];
		}

		@Override
		public final T next() {
			return items[index++];
		}
	}
}

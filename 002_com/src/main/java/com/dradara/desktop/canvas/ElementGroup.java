/*
 * Keeps an ordered, array-backed collection of elements. The array is copy-on-write: append and
 * remove build a new array under the lock and swap it in, while iterators keep the array they
 * started with. Subclasses supply createArray so that arrays have the right runtime type.
 * GroupState snapshots one child state per element, in the current order. GroupChanges compares
 * the live elements against such a snapshot by id and is marked changed when the count differs, an
 * element moved, an element is missing from the snapshot, or a child reports a change.
 */
package com.dradara.desktop.canvas;

import java.util.ArrayList;
import java.util.Iterator;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public abstract class ElementGroup<T extends Element2> extends StateGroup implements Iterable<T> {

	protected final Object lock = new Object();

	/**
	 * Null until first use. After that, each mutation installs a new array instead of editing this
	 * one in place.
	 */
	private T[] elements;

	protected abstract T[] createArray(int itemCount);

	/**
	 * Lazily installs an empty array, without taking the lock.
	 */
	private T[] getArray() {
		if (elements != null)
			return elements;
		return elements = createArray(0);
	}

	public final int size() {
		return getArray().length;
	}
	
	private boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * An out-of-range index yields null rather than an exception; with three elements, get2(3) is
	 * null.
	 */
	public final T get2(int index) {
		if (index < 0 || index >= size())
			return null;

		return elements[index];
	}

	/**
	 * A null item is ignored (returns false); each append copies the array, so adding n items costs
	 * O(n^2) copies.
	 */
	public final boolean append(T item) {
		if (item == null)
			return false;

		synchronized (lock) {
			if (elements == null) {
				elements = createArray(1);
				elements[0] = item;
			} else {
				// With two elements this allocates three slots, copies both, and puts the new item
				// at index 2.
				Element2[] newArray = createArray(elements.length + 1);
				System.arraycopy(elements, 0, newArray, 0, elements.length);
				newArray[newArray.length - 1] = item;
				elements = (T[]) newArray;
			}
		}
		return true;
	}

	/**
	 * Matching is by reference identity, so every occurrence of the same object is dropped. When
	 * nothing matches, the method returns false and the current array stays in place.
	 */
	public final boolean remove(T item) {
		synchronized (lock) {
			ArrayList<Element2> newArray = new ArrayList<>();
			for (Element2 element2 : this) {
				if (element2 == item)
					continue;
				
				newArray.add(element2);
			}

			// nothing to remove
			if (newArray.size() == size())
				return false;

			Element2[] newElements = createArray(newArray.size());
			for (int i = 0; i < newArray.size(); i++) {
				newElements[i] = newArray.get(i);
			}

			elements = (T[]) newElements;

			return true;
		}
	}

	/**
	 * Iterates over the array as it is when the iterator is created.
	 */
	@Override
	public Iterator<T> iterator() {
		// Capturing the array in a local means a concurrent append or remove cannot disturb an
		// iteration already under way.
		final Element2[] elements = getArray();
		return new Iterator<T>() {
			private int index;

			@Override
			public final boolean hasNext() {
				return index < elements.length;
			}

			private Element2 nextElement() {
				return elements[index++];
			}

			@Override
			public final T next() {
				return (T) elements[index++];
			}
		};
	}

	/**
	 * Every element is fitted into the same parent area, not into a share of it.
	 */
	public final void applyLayout(Layout parentLayout) {
		for (Element2 element : this)
			element.applyLayout(parentLayout);
	}

	public abstract class GroupState<P extends Element2.ElementState, S extends Element2.ElementState>
			extends StateContainer.ContainerState {
		public final P parent;
		public final S[] childStates;

		/**
		 * Holding the group's lock keeps the size fixed between sizing the array and filling it.
		 * createChildState runs from this constructor, before subclass field initialisers have
		 * run.
		 */
		protected GroupState(P parent) {
			this.parent = parent;
			synchronized (lock) {
				this.childStates = createChildArray(size());
				for (int i = 0; i < size(); i++) {
					childStates[i] = createChildState(i);
				}
			}
		}

		protected abstract S[] createChildArray(int itemCount);

		protected abstract S createChildState(int index);
	}

	public abstract class GroupChanges<C extends StateContainer.ContainerChanges>
			extends StateContainer.ContainerChanges {

		public final C[] childChanges;

		private final boolean changed;

		protected GroupChanges(GroupState state) {
			super(null, null);
			synchronized (lock) {
				// Starts as changed when the element count differs from the snapshot's.
				boolean changed = size() != state.childStates.length;
				this.childChanges = createChildChanges(size());
				for (int index = 0; index < size(); index++) {
					Element2.ElementState elementState = null;
					// A position change also counts. For live [A, B] against snapshot [B, A], A is
					// found at j=1 while index is 0, so changed becomes true.
					for (int j = 0; j < state.childStates.length; j++) {
						Element2.ElementState ch = state.childStates[j];
						if (get2(index).getId().get() != ch.idState.value)
							continue;

						elementState = ch;

						if (index != j)
							changed = true;
						break;
					}

					// An element missing from the snapshot marks the group changed and leaves its
					// childChanges slot null.
					if (elementState == null) {
						changed = true;
						continue;
					}

					childChanges[index] = (C) get2(index).createChanges(elementState);
					if (childChanges[index].hasChanged()) {
						changed = true;
					}
				}
				this.changed = changed;
			}
		}

		protected abstract C[] createChildChanges(int itemCount);

		@Override
		public boolean hasChanged() {
			return super.hasChanged() //
					|| changed;
		}
	}

}

/*
 * Extends ArrayList so each mutating override first lets ArrayList make the change, then tells
 * every listener, in registration order, with the event matching the call. The boolean-returning
 * adds and removes skip listeners when nothing changed; set, clear and the index-based add and
 * remove always report. sortedAdd builds on add(int, E), so a sorted insert reaches listeners as
 * onInsert. SimpleListListener supplies empty handlers to extend.
 */
package com.velrelor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An ArrayList that tells its registered listeners about every change made through add, addAll,
 * set, remove, removeAll and clear. Listeners run on the thread that changed the list.
 * Operations that leave the list unchanged (an empty addAll, a remove of an absent value) tell
 * nobody.
 */
public class ObservableArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 2712934021571863107L;

	/**
	 * Receives the changes of an ObservableArrayList.
	 */
	public interface ListListener<E> {
		void onChange(Collection<E> list, int index, E newValue, E oldValue);

		void onInsert(Collection<E> list, int index, E newValue);

		void onInsertAll(Collection<E> list, int index, Collection<? extends E> newValues);

		void onAdd(Collection<E> list, E newValue);

		void onAddAll(Collection<E> list, Collection<? extends E> newValues);

		void onClear();

		void onRemove(Collection<E> list, E removedValue);

		void onRemoveAll(Collection<E> list, Collection<?> removedValues);
	}

	/**
	 * Copy on write, so a listener may add or remove listeners while being told of a change.
	 */
	private transient final CopyOnWriteArrayList<ListListener<E>> mListeners =
		new CopyOnWriteArrayList<ListListener<E>>();

	public ObservableArrayList() {
		super();
	}

	public ObservableArrayList(Collection<? extends E> collection) {
		super(collection);
	}

	public void addListener(ListListener<E> listener) {
		// A null or already registered listener is ignored, so one listener is never told twice of
		// a change.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * Inserts value at its sorted position (after any equal elements) in a list already sorted
	 * with comparator, and tells the listeners through onInsert.
	 */
	public void sortedAdd(E value, Comparator<? super E> comparator) {
		// With duplicates binarySearch may land on any equal element; walking forward passes all
		// of them, e.g. [1, 2, 2, 3] and 2: a hit at 1 or 2 ends at 3.
		int index = Collections.binarySearch(this, value, comparator);
		if (index < 0) {
			// Not found: the result is -(insertion point) - 1, so e.g. -3 becomes 2.
			index = -index - 1;
		} else {
			final int size = size();
			while (index < size && comparator.compare(get(index), value) == 0) {
				index++;
			}
		}
		// Goes through this class's add(int, E), which fires onInsert.
		add(index, value);
	}

	@Override
	public boolean add(E value) {
		final boolean added = super.add(value);
		if (added) {
			for (ListListener<E> listener : mListeners) {
				listener.onAdd(this, value);
			}
		}
		return added;
	}

	@Override
	public void add(int index, E value) {
		// ArrayList throws IndexOutOfBoundsException for a bad index before any listener runs.
		super.add(index, value);
		for (ListListener<E> listener : mListeners) {
			listener.onInsert(this, index, value);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> values) {
		final boolean changed = super.addAll(values);
		if (changed) {
			for (ListListener<E> listener : mListeners) {
				listener.onAddAll(this, values);
			}
		}
		return changed;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> values) {
		final boolean changed = super.addAll(index, values);
		if (changed) {
			for (ListListener<E> listener : mListeners) {
				listener.onInsertAll(this, index, values);
			}
		}
		return changed;
	}

	@Override
	public E set(int index, E value) {
		final E oldValue = super.set(index, value);
		for (ListListener<E> listener : mListeners) {
			// Listeners are told even when the new value equals the old one.
			listener.onChange(this, index, value, oldValue);
		}
		return oldValue;
	}

	@Override
	public E remove(int index) {
		final E removed = super.remove(index);
		for (ListListener<E> listener : mListeners) {
			listener.onRemove(this, removed);
		}
		return removed;
	}

	@Override
	public boolean remove(Object value) {
		// Finds the first equal element like indexOf, nulls included; calling super.remove(index)
		// rather than remove(index) keeps onRemove from firing twice.
		final int index = indexOf(value);
		if (index < 0) {
			return false;
		}
		final E removed = super.remove(index);
		for (ListListener<E> listener : mListeners) {
			listener.onRemove(this, removed);
		}
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> values) {
		final boolean changed = super.removeAll(values);
		if (changed) {
			for (ListListener<E> listener : mListeners) {
				// values is passed as given, not the elements actually removed.
				listener.onRemoveAll(this, values);
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		super.clear();
		// Fires even when the list was already empty.
		for (ListListener<E> listener : mListeners) {
			listener.onClear();
		}
	}
}

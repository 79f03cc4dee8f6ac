/*
 * Gives ObservableArrayList.addListener a base type in which all eight event handlers have empty
 * bodies, so any event a subclass does not override is dropped.
 */
package com.velrelor.util;

import java.util.Collection;

/**
 * A ListListener that does nothing; subclasses override only the events they want.
 */
public class SimpleListListener<E> implements ObservableArrayList.ListListener<E> {

	public SimpleListListener() {
	}

	/**
	 * Called after set, even when the value did not change.
	 */
	public void onChange(Collection<E> list, int index, E newValue, E oldValue) {
	}

	public void onInsert(Collection<E> list, int index, E newValue) {
	}

	public void onInsertAll(Collection<E> list, int index, Collection<? extends E> newValues) {
	}

	public void onAdd(Collection<E> list, E newValue) {
	}

	public void onAddAll(Collection<E> list, Collection<? extends E> newValues) {
	}

	public void onClear() {
	}

	public void onRemove(Collection<E> list, E removedValue) {
	}

	public void onRemoveAll(Collection<E> list, Collection<?> removedValues) {
	}
}

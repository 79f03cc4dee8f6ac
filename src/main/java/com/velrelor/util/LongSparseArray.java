/*
 * Stores values under long keys in parallel sorted arrays, found by binary search over the first
 * mSize slots; put shifts entries right to insert, remove shifts them left, and the arrays double
 * when full.
 */
package com.velrelor.util;

import java.util.Arrays;

/**
 * Maps long keys to values, kept in two arrays sorted by key. Not synchronized; callers lock
 * around it where threads share it.
 */
public class LongSparseArray<E> {

	private static final int INITIAL_CAPACITY = 10;

	private long[] mKeys;
	private Object[] mValues;
	/**
	 * Number of live entries; slots from here on are unused, which is why every search is limited
	 * to 0..mSize.
	 */
	private int mSize;

	public LongSparseArray() {
		mKeys = new long[INITIAL_CAPACITY];
		mValues = new Object[INITIAL_CAPACITY];
		mSize = 0;
	}

	/**
	 * @return the value mapped to key, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	public E get(long key) {
		final int index = Arrays.binarySearch(mKeys, 0, mSize, key);
		// A stored null looks the same as no mapping.
		return index < 0 ? null : (E) mValues[index];
	}

	/**
	 * Maps key to value, replacing any earlier value of key.
	 */
	public void put(long key, E value) {
		int index = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (index >= 0) {
			mValues[index] = value;
			return;
		}
		// E.g. keys [3, 7] and key 5: the search returns -2, so 5 goes to index 1 and 7 moves up.
		index = -index - 1;
		if (mSize == mKeys.length) {
			// Capacity doubles, e.g. 10 to 20 on the eleventh key.
			final int capacity = mSize * 2;
			mKeys = Arrays.copyOf(mKeys, capacity);
			mValues = Arrays.copyOf(mValues, capacity);
		}
		System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
		System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
		mKeys[index] = key;
		mValues[index] = value;
		mSize++;
	}

	/**
	 * Removes the mapping of key, if any.
	 */
	public void remove(long key) {
		final int index = Arrays.binarySearch(mKeys, 0, mSize, key);
		if (index < 0) {
			return;
		}
		System.arraycopy(mKeys, index + 1, mKeys, index, mSize - index - 1);
		System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
		mSize--;
		// Clears the freed slot so the array no longer holds the removed value.
		mValues[mSize] = null;
	}
}

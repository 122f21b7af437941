/*
 * Null-tolerant equality and boxing of primitive long and int arrays into wrapper arrays of the
 * same length.
 */
package com.zalreria.venus.utils;

/**
 * Object工具类
 */
public class ObjectUtils {

	/** Equal when both are null or actual.equals(expected). */
	public static boolean isEquals(Object actual, Object expected) {
		// The identity check covers two nulls, and a null actual with a non-null expected is false
		// without calling equals.
		return actual == expected || (actual != null && actual.equals(expected));
	}

	public static Long[] transformLongArray(long[] source) {
		Long[] destination = new Long[source.length];
		for (int i = 0; i < source.length; i++) {
			// Autoboxes each element; a null source throws NullPointerException at source.length.
			destination[i] = source[i];
		}
		return destination;
	}

	public static Integer[] transformIntArray(int[] source) {
		Integer[] destination = new Integer[source.length];
		for (int i = 0; i < source.length; i++) {
			destination[i] = source[i];
		}
		return destination;
	}
}

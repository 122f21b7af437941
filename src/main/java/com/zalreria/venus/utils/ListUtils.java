/*
 * Tells whether a list is null or has no elements.
 */
package com.zalreria.venus.utils;

import java.util.List;

/**
 * List工具类
 */
public class ListUtils {

	public static <V> boolean isEmpty(List<V> sourceList) {
		return sourceList == null || sourceList.size() == 0;
	}
}

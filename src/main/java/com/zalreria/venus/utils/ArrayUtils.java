package com.zalreria.venus.utils;

/**
 * <ul>
 * 数组工具类
 * <li>判断是否为空</li>
 * <li>遍历数组,获取相对应的数组中的元素</li>
 * </ul>
 * 
 */
public class ArrayUtils {

	/** ArrayUtils 构造方法 */
	private ArrayUtils() {
		throw new AssertionError();
	}

	/**
	 * 判断数组是否为空
	 * 
	 * @param src
	 *            待检查的数组
	 * @return 返回数组是否为空
	 */
	public static <V> boolean isEmpty(V[] src) {
		return src == null || src.length == 0;
	}

	/**
	 * 查找数组中某个元素的上一个元素 (如果它存在且不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param defaultValue
	 *            默认值
	 * @param circle
	 * @return 上一个元素
	 */
	public static <V> V getLast(V[] source, V target, V defaultValue, boolean circle) {
		// Only the first element equal to target counts. The target at index 0 wraps to the last
		// element when circle is set, otherwise defaultValue is returned. Example: {a, b, c},
		// target a, circle -> c. In a one-element array with circle, the element itself is
		// returned.
		if (!isEmpty(source)) {
			int location = -1;

			for (int i = 0; i < source.length; i++) {
				if (ObjectUtils.isEquals(target, source[i])) {
					location = i;
					break;
				}
			}

			if (location != -1) {
				if (location == 0) {
					if (circle) {
						return source[source.length - 1];
					} else {
						return defaultValue;
					}
				} else {
					return source[location - 1];
				}
			} else {
				// A target that is absent, and a null or empty array, all give defaultValue.
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * 查找数组中某个元素的下一个元素(如果不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param defaultValue
	 *            默认值
	 * @param circle
	 * @return 下一个元素
	 */
	public static <V> V getNext(V[] source, V target, V defaultValue, boolean circle) {
		// Mirrors getLast. The target at the last index wraps to index 0 when circle is set.
		// Example: {a, b, c}, target c, circle -> a, and target c without circle -> defaultValue.
		if (!isEmpty(source)) {
			int location = -1;

			for (int i = 0; i < source.length; i++) {
				if (ObjectUtils.isEquals(target, source[i])) {
					location = i;
					break;
				}
			}

			if (location != -1) {
				if (location == source.length - 1) {
					if (circle) {
						return source[0];
					} else {
						return defaultValue;
					}
				} else {
					return source[location + 1];
				}
			} else {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * 查找数组中某个元素的上一个元素 (如果它存在且不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param circle
	 * @return the last element
	 */
	public static <V> V getLast(V[] source, V target, boolean circle) {
		// Same as the four-argument form with null as the default.
		return getLast(source, target, null, circle);
	}

	/**
	 * 查找数组中某个元素的下一个元素(如果不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param circle
	 * @return 下一个元素
	 */
	public static <V> V getNext(V[] source, V target, boolean circle) {
		return getNext(source, target, null, circle);
	}

	/**
	 * 查找数组中某个元素的上一个元素 (如果它存在且不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param defaultValue
	 *            默认值
	 * @param circle
	 * @return 上一个元素
	 */
	public static long getLast(long[] source, long target, long defaultValue, boolean circle) {
		// The primitive overloads reject an empty array with IllegalArgumentException, unlike the
		// generic form, and a null array fails on source.length.
		if (source.length == 0) {
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		}
		return getLast(ObjectUtils.transformLongArray(source), target, defaultValue, circle);
	}

	/**
	 * 查找数组中某个元素的下一个元素(如果不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param defaultValue
	 *            默认值
	 * @param circle
	 * @return 下一个元素
	 */
	public static long getNext(long[] source, long target, long defaultValue, boolean circle) {
		if (source.length == 0) {
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		}
		return getNext(ObjectUtils.transformLongArray(source), target, defaultValue, circle);
	}

	/**
	 * 查找数组中某个元素的上一个元素 (如果它存在且不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param defaultValue
	 *            默认值
	 * @param circle
	 * @return 上一个元素
	 */
	public static int getLast(int[] source, int target, int defaultValue, boolean circle) {
		if (source.length == 0) {
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		}
		return getLast(ObjectUtils.transformIntArray(source), target, defaultValue, circle);
	}

	/**
	 * 查找数组中某个元素的下一个元素(如果不为空)
	 * 
	 * @param source
	 *            数组
	 * @param target
	 *            被查询的元素
	 * @param defaultValue
	 *            默认值
	 * @param circle
	 * @return 下一个元素
	 */
	public static int getNext(int[] source, int target, int defaultValue, boolean circle) {
		if (source.length == 0) {
			throw new IllegalArgumentException("The length of source array must be greater than 0.");
		}
		return getNext(ObjectUtils.transformIntArray(source), target, defaultValue, circle);
	}

}

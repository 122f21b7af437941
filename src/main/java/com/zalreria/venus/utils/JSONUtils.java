/*
 * Reads typed values from JSON text or a JSONObject, falling back to a caller's default. Every
 * String overload goes through parse, which yields null for null, empty or invalid text, so a bad
 * input and a missing key look the same. The map and list methods flatten each value to its text.
 */
package com.zalreria.venus.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON工具类: reads a value by key from a JSON text or object, or the default value when the
 * text is empty or not JSON or the key is absent.
 */
public class JSONUtils {

	/**
	 * Only builds a JSONObject, so text holding a top-level array parses to null here.
	 */
	private static JSONObject parse(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/** A nested object or array comes back as its JSON text. */
	public static String getString(JSONObject jsonObject, String key, String defaultValue) {
		// The isNull test catches JSONObject.NULL, so a JSON null gives defaultValue rather than
		// text.
		if (jsonObject == null || key == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
			return defaultValue;
		}
		return jsonObject.optString(key, defaultValue);
	}

	public static String getString(String json, String key, String defaultValue) {
		return getString(parse(json), key, defaultValue);
	}

	public static int getInt(String json, String key, int defaultValue) {
		JSONObject jsonObject = parse(json);
		// optInt coerces, so a value "12" gives 12, while a non-numeric value such as "abc" falls
		// back to defaultValue.
		if (jsonObject == null || !jsonObject.has(key)) {
			return defaultValue;
		}
		return jsonObject.optInt(key, defaultValue);
	}

	public static JSONObject getJSONObject(String json, String key, JSONObject defaultValue) {
		JSONObject jsonObject = parse(json);
		// optJSONObject returns null when the value is missing or not an object, so both cases
		// give defaultValue.
		JSONObject value = jsonObject == null ? null : jsonObject.optJSONObject(key);
		return value == null ? defaultValue : value;
	}

	public static JSONArray getJSONArray(String json, String key, JSONArray defaultValue) {
		JSONObject jsonObject = parse(json);
		JSONArray value = jsonObject == null ? null : jsonObject.optJSONArray(key);
		return value == null ? defaultValue : value;
	}

	public static List<String> getStringList(String json, String key, List<String> defaultValue) {
		// Passing null, not defaultValue, lets a missing array be told apart from an empty one:
		// "[]" gives a new empty list and never the default.
		JSONArray array = getJSONArray(json, key, null);
		if (array == null) {
			return defaultValue;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			// optString turns each element into text, so a number 3 becomes "3".
			list.add(array.optString(i));
		}
		return list;
	}

	/** Each key of the object with its value as text (nested objects as their JSON text). */
	public static Map<String, Object> parseKeyAndValueToMap(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Every value is stored as String or null despite the Object type, and a JSON null
			// maps to null; HashMap keeps no key order.
			map.put(key, getString(jsonObject, key, null));
		}
		return map;
	}

	public static Map<String, Object> parseKeyAndValueToMap(String json) {
		return parseKeyAndValueToMap(parse(json));
	}

	/** One map per object of the array, as parseKeyAndValueToMap. */
	public static List<Map<String, Object>> parseKeyAndValueToList(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject gives null for an element that is not an object, and the map method
			// then returns null, so the list keeps one entry per array position, possibly null.
			list.add(parseKeyAndValueToMap(array.optJSONObject(i)));
		}
		return list;
	}

	public static List<Map<String, Object>> parseKeyAndValueToList(String json) {
		// Parses its own JSONArray because parse only builds objects.
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			return parseKeyAndValueToList(new JSONArray(json));
		} catch (JSONException e) {
			return null;
		}
	}
}

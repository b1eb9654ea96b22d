/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util.json;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A map of names to values; values are kept as given and written with toString when not JSON. */
public class JSONObject {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	public JSONObject(String source) {
		this(new JSONTokener(source));
	}

	public JSONObject(Map<?, ?> values) {
		if (values != null) {
			for (Map.Entry<?, ?> e : values.entrySet()) {
				if (e.getValue() != null) {
					map.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
		}
	}

	JSONObject(JSONTokener tokener) {
		tokener.readObject(this);
	}

	public JSONObject put(String key, Object value) {
		if (key == null) {
			throw new JSONException("Null key.");
		}
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value instanceof Collection && !(value instanceof JSONArray) ? new JSONArray((Collection<?>) value) : value);
		}
		return this;
	}

	public JSONObject put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public JSONObject put(String key, int value) {
		return put(key, Integer.valueOf(value));
	}

	public JSONObject put(String key, long value) {
		return put(key, Long.valueOf(value));
	}

	public JSONObject put(String key, double value) {
		return put(key, Double.valueOf(value));
	}

	/**
	 * Jira's get declares the checked JSONException for a missing key; this stub throws it
	 * unchecked, so a caller compiles without a try or throws clause.
	 */
	public Object get(String key) {
		Object value = map.get(key);
		if (value == null) {
			throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] not found.");
		}
		return value;
	}

	public Object opt(String key) {
		return map.get(key);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	public Iterator<String> keys() {
		return map.keySet().iterator();
	}

	public int length() {
		return map.size();
	}

	public String getString(String key) {
		return get(key).toString();
	}

	public String optString(String key) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	public int getInt(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : (int) toDouble(key, value);
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : (long) toDouble(key, value);
	}

	public double getDouble(String key) {
		return toDouble(key, get(key));
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(value.toString())) {
			return true;
		}
		if (Boolean.FALSE.equals(value) || "false".equalsIgnoreCase(value.toString())) {
			return false;
		}
		throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] is not a Boolean.");
	}

	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] is not a JSONArray.");
	}

	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		if (value instanceof Map) {
			return new JSONObject((Map<?, ?>) value);
		}
		throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] is not a JSONObject.");
	}

	private static double toDouble(String key, Object value) {
		try {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] is not a number.");
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append(JSONTokener.quote(e.getKey())).append(':').append(JSONTokener.valueToString(e.getValue()));
		}
		return sb.append('}').toString();
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An ordered list of values. */
public class JSONArray {
	private final List<Object> list = new ArrayList<Object>();

	public JSONArray() {
	}

	public JSONArray(String source) {
		new JSONTokener(source).readArray(this);
	}

	public JSONArray(Collection<?> values) {
		if (values != null) {
			list.addAll(values);
		}
	}

	public JSONArray put(Object value) {
		list.add(value);
		return this;
	}

	public int length() {
		return list.size();
	}

	public Object get(int index) {
		Object value = index >= 0 && index < list.size() ? list.get(index) : null;
		if (value == null) {
			throw new JSONException("JSONArray[" + index + "] not found.");
		}
		return value;
	}

	public Object opt(int index) {
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public String getString(int index) {
		return get(index).toString();
	}

	public JSONObject getJSONObject(int index) {
		Object value = get(index);
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
	}

	public JSONArray getJSONArray(int index) {
		Object value = get(index);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new JSONException("JSONArray[" + index + "] is not a JSONArray.");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(JSONTokener.valueToString(list.get(i)));
		}
		return sb.append(']').toString();
	}
}

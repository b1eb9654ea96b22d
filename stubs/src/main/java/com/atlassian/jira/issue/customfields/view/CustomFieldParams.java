/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The form parameters of one custom field: the values of the parameter named by the field id (the
 * null key) and of the parameters named "fieldId:key" (key).
 */
public class CustomFieldParams {
	/**
	 * A concrete class in this stub; in Jira CustomFieldParams is an interface, implemented by
	 * CustomFieldParamsImpl.
	 */
	private final CustomField customField;
	private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

	public CustomFieldParams(CustomField customField) {
		this.customField = customField;
	}

	/** Takes the field's parameters out of request parameters. */
	public CustomFieldParams(CustomField customField, Map<String, String[]> parameters) {
		this(customField);
		String id = customField.getId();
		for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
			String name = parameter.getKey();
			if (name.equals(id)) {
				put(null, java.util.Arrays.asList(parameter.getValue()));
			} else if (name.startsWith(id + ":")) {
				put(name.substring(id.length() + 1), java.util.Arrays.asList(parameter.getValue()));
			}
		}
	}

	public CustomField getCustomField() {
		return customField;
	}

	public void put(String key, Collection<String> keyValues) {
		values.put(key, new ArrayList<String>(keyValues));
	}

	public void remove(String key) {
		values.remove(key);
	}

	/** The values of the key; an empty collection when there are none. */
	public Collection<String> getValuesForKey(String key) {
		List<String> keyValues = values.get(key);
		return keyValues == null ? new ArrayList<String>() : new ArrayList<String>(keyValues);
	}

	public Collection<String> getValuesForNullKey() {
		return getValuesForKey(null);
	}

	public String getFirstValueForNullKey() {
		return getFirstValueForKey(null);
	}

	public String getFirstValueForKey(String key) {
		List<String> keyValues = values.get(key);
		return keyValues == null || keyValues.isEmpty() ? null : keyValues.get(0);
	}

	public Map<String, List<String>> getKeysAndValues() {
		return values;
	}

	public boolean isEmpty() {
		for (List<String> keyValues : values.values()) {
			if (!keyValues.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}

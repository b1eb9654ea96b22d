/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/** An entity row: a name and its fields. Two rows are equal when the name and the fields are. */
public class GenericValue {
	private final String entityName;
	private final Map<String, Object> fields = new HashMap<String, Object>();

	public GenericValue(String entityName, Map<String, ?> fields) {
		this.entityName = entityName;
		this.fields.putAll(fields);
	}

	public String getEntityName() {
		return entityName;
	}

	public Object get(String name) {
		return fields.get(name);
	}

	public String getString(String name) {
		Object value = fields.get(name);
		return value == null ? null : value.toString();
	}

	public Long getLong(String name) {
		Object value = fields.get(name);
		// Any Number and any numeric string convert here; OFBiz's getLong casts the field to Long,
		// so another type throws ClassCastException.
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public void set(String name, Object value) {
		fields.put(name, value);
	}

	public Map<String, Object> getAllFields() {
		return new HashMap<String, Object>(fields);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GenericValue)) {
			return false;
		}
		GenericValue value = (GenericValue) other;
		return entityName.equals(value.entityName) && fields.equals(value.fields);
	}

	@Override
	public int hashCode() {
		return entityName.hashCode() * 31 + String.valueOf(fields.get("id")).hashCode();
	}

	@Override
	public String toString() {
		return "[GenericValue:" + entityName + "]" + fields;
	}
}

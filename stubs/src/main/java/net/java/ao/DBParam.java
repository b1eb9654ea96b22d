/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package net.java.ao;

/** A column value given when an entity is created. */
public class DBParam {
	private final String field;
	private final Object value;

	public DBParam(String field, Object value) {
		this.field = field;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public Object getValue() {
		return value;
	}
}

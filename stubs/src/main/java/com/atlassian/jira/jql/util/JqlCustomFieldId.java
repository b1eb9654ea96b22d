/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.util;

/** A custom field's JQL name, "cf[N]". */
public final class JqlCustomFieldId {
	private final long id;

	public JqlCustomFieldId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getJqlName() {
		return toString(id);
	}

	public static String toString(long id) {
		return "cf[" + id + "]";
	}

	/** The N of "cf[N]" (any case, spaces allowed), or null. */
	public static Long parseId(String name) {
		if (name == null) {
			return null;
		}
		String text = name.trim().toLowerCase();
		if (!text.startsWith("cf[") || !text.endsWith("]")) {
			return null;
		}
		try {
			return Long.valueOf(text.substring(3, text.length() - 1).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return getJqlName();
	}
}

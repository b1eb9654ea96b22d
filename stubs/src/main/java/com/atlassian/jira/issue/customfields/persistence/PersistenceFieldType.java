/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.persistence;

/** The kind of column a custom field value is kept in. */
public final class PersistenceFieldType {
	public static final PersistenceFieldType TYPE_LIMITED_TEXT = new PersistenceFieldType("stringvalue");
	public static final PersistenceFieldType TYPE_UNLIMITED_TEXT = new PersistenceFieldType("textvalue");

	private final String column;

	private PersistenceFieldType(String column) {
		this.column = column;
	}

	public String getColumn() {
		return column;
	}

	@Override
	public String toString() {
		return column;
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira;

/** The kinds of value a clause takes. */
public final class JiraDataTypes {
	/**
	 * TEXT is a Class here, while Jira's TEXT is a JiraDataType wrapping String.
	 */
	public static final Class<String> TEXT = String.class;

	private JiraDataTypes() {
	}
}

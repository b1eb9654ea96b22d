/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.util;

/** Turns a clause value into the indexed value: the text as it is, or lower case. */
public class SimpleIndexValueConverter {
	/**
	 * Only stored; unlike Jira's converter, nothing here converts a value.
	 */
	private final boolean lowerCase;

	public SimpleIndexValueConverter(boolean lowerCase) {
		this.lowerCase = lowerCase;
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util.dbc;

/** Argument checks. */
public final class Assertions {
	private Assertions() {
	}

	/** The object; throws IllegalArgumentException naming it when it is null. */
	public static <T> T notNull(String name, T object) {
		if (object == null) {
			throw new IllegalArgumentException(name + " should not be null!");
		}
		return object;
	}
}

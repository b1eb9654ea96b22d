/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

/** Builds objects by constructor injection. */
public interface ComponentFactory {
	/**
	 * Builds the class with its widest public constructor: each parameter is the first of the given
	 * objects that fits it, else the host's component of that type.
	 */
	<T> T createObject(Class<T> type, Object... arguments);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

import jirastandin.Components;

/** Static helpers of the host. */
public final class JiraUtils {

	private JiraUtils() {
	}

	/** A new object of this class, built by constructor injection from the host's components. */
	public static <T> T loadComponent(Class<T> type) {
		return Components.create(type);
	}
}

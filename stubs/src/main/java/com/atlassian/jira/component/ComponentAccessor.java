/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.component;

import jirastandin.Components;

/** Static access to the host's components: the stand-in's registry. */
public final class ComponentAccessor {

	private ComponentAccessor() {
	}

	public static <T> T getComponentOfType(Class<T> type) {
		return Components.get(type);
	}

	/**
	 * Looks in the same registry as getComponentOfType, while Jira looks among OSGi services.
	 */
	public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
		return Components.get(type);
	}

	public static com.atlassian.jira.user.util.UserManager getUserManager() {
		return Components.get(com.atlassian.jira.user.util.UserManager.class);
	}
}

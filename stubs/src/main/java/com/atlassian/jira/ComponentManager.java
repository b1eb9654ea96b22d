/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

import jirastandin.Components;

/** The host's component registry: every getter hands out the stand-in's in-memory component. */
public class ComponentManager {
	private static final ComponentManager INSTANCE = new ComponentManager();

	public static ComponentManager getInstance() {
		return INSTANCE;
	}

	public static <T> T getComponentInstanceOfType(Class<T> type) {
		return Components.get(type);
	}

	public static <T> T getComponent(Class<T> type) {
		return Components.get(type);
	}

	public JiraAuthenticationContext getJiraAuthenticationContext() {
		return Components.get(JiraAuthenticationContext.class);
	}

	public ApplicationProperties getApplicationProperties() {
		return Components.get(ApplicationProperties.class);
	}
}

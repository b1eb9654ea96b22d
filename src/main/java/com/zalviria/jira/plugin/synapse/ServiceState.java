package com.zalviria.jira.plugin.synapse;

import com.atlassian.jira.issue.Issue;

/**
 * State of the Bonfire integration: whether the Bonfire plugin is there and enabled.
 */
public final class ServiceState {

	private ServiceState() {
	}

	public static boolean isBonfireInstalled() {
		return JiraComponentCache.getPluginAccessor2().getPlugin(Constants.BONFIRE_PLUGIN_KEY) != null;
	}

	public static boolean isBonfireEnabled() {
		return isBonfireInstalled() && JiraComponentCache.getPluginAccessor2().isPluginEnabled(Constants.BONFIRE_PLUGIN_KEY);
	}

	/** The name a test session started from the issue gets: its key and summary. */
	public static String getSessionName(Issue issue) {
		return issue.getKey() + ": " + issue.getSummary();
	}
}

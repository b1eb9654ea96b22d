/*
 * Holds static state for the session import: the time of the last run and checks on the plugin
 * under Constants.BONFIRE_PLUGIN_KEY. The time sits in a volatile field, so a write from one
 * thread is seen by the next check on another. isDue stays true until setLastRun is given a time,
 * so a run must record its time to hold off the next one.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/**
 * State of the Bonfire integration: whether the Bonfire plugin is there and enabled, and when the
 * test session import of AutoCheckingTestSessionService last ran.
 */
public final class ServiceState {

	/** The least time between two imports: the minute the service is scheduled at. */
	private static final long IMPORT_INTERVAL = 60000L;

	private static volatile Date lastRun;

	private ServiceState() {
	}

	/** The import runs only while Bonfire is installed and enabled. */
	public static boolean isEnabled() {
		return isBonfireEnabled();
	}

	/** True when no import has run yet, or the last one is at least a minute ago. */
	public static boolean isDue() {
		Date last = lastRun;
		// The field is read once into last, so the null check and the subtraction see the same
		// Date; with a last run at 10:00:00.000, a check at 10:00:59.999 gives 59999 ms and false,
		// and one at 10:01:00.000 gives 60000 and true.
		return last == null || System.currentTimeMillis() - last.getTime() >= IMPORT_INTERVAL;
	}

	/** When the last import ran; null before the first. */
	public static Date getLastRun() {
		return lastRun;
	}

	public static void setLastRun(Date date) {
		lastRun = date;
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

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.action;

/** Names of the back-end actions CoreFactory's dispatcher runs. */
public final class ActionNames {
	public static final String ISSUE_UPDATE = "IssueUpdate";

	private ActionNames() {
	}
}

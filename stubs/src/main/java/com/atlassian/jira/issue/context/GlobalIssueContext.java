/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

/** The context of all projects. */
public final class GlobalIssueContext implements JiraContextNode {
	private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

	private GlobalIssueContext() {
	}

	public static GlobalIssueContext getInstance() {
		return INSTANCE;
	}

	public Project getProjectObject() {
		return null;
	}

	@Override
	public String toString() {
		return "Global";
	}
}

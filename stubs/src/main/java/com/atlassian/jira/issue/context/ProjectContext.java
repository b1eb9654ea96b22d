/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

/** The context of one project. */
public class ProjectContext implements JiraContextNode {
	private final Project project;

	public ProjectContext(Project project) {
		this.project = project;
	}

	public Project getProjectObject() {
		return project;
	}

	@Override
	public String toString() {
		return project.getKey();
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

/** A context a custom field applies in: all projects (the global context) or one project. */
public interface JiraContextNode {
	/** The project of a project context; null for the global context. */
	Project getProjectObject();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;

/**
 * Issue type schemes: which issue types a project offers. The stand-in has the default scheme only,
 * which holds every issue type (as Jira adds each new issue type to it).
 */
public interface IssueTypeSchemeManager {
	FieldConfigScheme getDefaultIssueTypeScheme();

	/** The scheme of the project: the default scheme. */
	FieldConfigScheme getConfigScheme(Project project);

	/** Puts the issue type into the default scheme. */
	void addOptionToDefault(String issueTypeId);
}

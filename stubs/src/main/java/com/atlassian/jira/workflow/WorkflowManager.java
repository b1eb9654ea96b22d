/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

/** The workflows by name, and the one an issue follows through its project's workflow scheme. */
public interface WorkflowManager {
	/** The system workflow "jira". */
	JiraWorkflow getDefaultWorkflow();

	/** The workflow with this name, or null. */
	JiraWorkflow getWorkflow(String name);

	/** The workflow of the issue's project and issue type. */
	JiraWorkflow getWorkflow(Issue issue);

	/** The workflow the project's scheme maps to this issue type (else its default, else "jira"). */
	JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

	Collection<JiraWorkflow> getWorkflows();

	/** Renames the workflow (the schemes follow the new name) and sets its description. */
	void updateWorkflowNameAndDescription(String username, JiraWorkflow workflow, String newName, String newDescription);
}

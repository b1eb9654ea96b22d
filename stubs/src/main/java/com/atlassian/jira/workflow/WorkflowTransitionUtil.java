/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

/** Runs one workflow transition (action) on an issue as a user. */
public interface WorkflowTransitionUtil {
	void setIssue(MutableIssue issue);

	void setAction(int actionId);

	void setUsername(String username);

	/** Moves the issue and runs the action's functions; the errors tell why it did not. */
	ErrorCollection progress();
}

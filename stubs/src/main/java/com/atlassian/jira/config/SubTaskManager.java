/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;

/** Sub-tasks: the switch, and the link that makes an issue a sub-task of another. */
public interface SubTaskManager {
	boolean isSubTasksEnabled();

	/** Switches sub-tasks on (adding the sub-task link type). */
	void enableSubTasks() throws CreateException;

	void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, User remoteUser) throws CreateException;
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/** Time logged on an issue (seconds). */
public interface Worklog {
	Long getId();

	Issue getIssue();

	String getAuthor();

	String getComment();

	Date getStartDate();

	Long getTimeSpent();

	Date getCreated();
}

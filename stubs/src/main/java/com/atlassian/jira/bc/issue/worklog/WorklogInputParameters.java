/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/** What a new worklog records: the issue, when the work started, how long ("3h", "1d 2h"), a comment. */
public interface WorklogInputParameters {
	Issue getIssue();

	Date getStartDate();

	String getTimeSpent();

	String getComment();
}

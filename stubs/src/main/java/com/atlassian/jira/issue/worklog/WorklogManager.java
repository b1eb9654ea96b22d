/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface WorklogManager {
	List<Worklog> getByIssue(Issue issue);

	Worklog getById(Long id);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public interface Comment {
	Long getId();

	Issue getIssue();

	String getAuthor();

	String getAuthorFullName();

	String getBody();

	Date getCreated();

	Date getUpdated();
}

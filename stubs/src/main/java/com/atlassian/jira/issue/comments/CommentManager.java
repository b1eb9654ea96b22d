/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface CommentManager {
	/** The issue's comments, oldest first. */
	List<Comment> getComments(Issue issue);

	Comment create(Issue issue, String author, String body, boolean dispatchEvent);
}

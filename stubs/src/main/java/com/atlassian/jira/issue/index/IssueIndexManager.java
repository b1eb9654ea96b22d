/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

/** The issue index. The stand-in searches the live store, so reindexing only checks that the issue exists. */
public interface IssueIndexManager {
	void reIndex(Issue issue) throws IndexException;
}

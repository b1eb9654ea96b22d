/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue;

/** Makes new, not yet stored issues. */
public interface IssueFactory {
	MutableIssue getIssue();
}

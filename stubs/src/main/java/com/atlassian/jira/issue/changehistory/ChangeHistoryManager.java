/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.changehistory;

/** Jira's change history. The plugin only fetches the component and calls nothing on it. */
public interface ChangeHistoryManager {
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.context.manager;

/** The tree of contexts (global, then projects); the plugin only passes it to CustomFieldUtils. */
public class JiraContextTreeManager {
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.issue.search;

/** Converts between query contexts and search contexts; the plugin only passes it to its searchers. */
public class QueryContextConverter {
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.searchers.transformer;

/** Helps searchers turn search input into clauses; the plugin only passes it on to them. */
public class CustomFieldInputHelper {
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.searchers;

/** The JQL handling of a searcher's clauses (the stand-in's search evaluates clauses itself). */
public interface CustomFieldSearcherClauseHandler {
}

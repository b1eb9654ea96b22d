/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.context;

/** Works out the search context of clauses of several values; the plugin's searchers obtain its Factory. */
public class MultiClauseDecoratorContextFactory {

	/** Makes the factory for a searcher (the searchers' JQL plumbing adds its create method). */
	public static class Factory {
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.context;

/** Works out the search context of clauses of several values from a single-value context factory. */
public class MultiClauseDecoratorContextFactory implements ClauseContextFactory {
	/**
	 * Only stored; unlike Jira's decorator, nothing here works out a context from the delegate.
	 */
	private final ClauseContextFactory delegate;
	private final boolean validateOperators;

	public MultiClauseDecoratorContextFactory(ClauseContextFactory delegate, boolean validateOperators) {
		this.delegate = delegate;
		this.validateOperators = validateOperators;
	}

	/** Makes the factory for a searcher. */
	public static class Factory {
		public ClauseContextFactory create(ClauseContextFactory delegate, boolean validateOperators) {
			return new MultiClauseDecoratorContextFactory(delegate, validateOperators);
		}
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.index;

/** Indexing failed. Unchecked in the stand-in: some callers catch it, others neither catch nor declare it. */
public class IndexException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IndexException(String message) {
		super(message);
	}
}

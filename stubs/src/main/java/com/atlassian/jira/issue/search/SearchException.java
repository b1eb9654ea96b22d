/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search;

/**
 * A search failed. Unchecked in the stand-in: some plugin callers neither catch nor declare it,
 * and some catch it around calls that do not declare it.
 */
public class SearchException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}

	public SearchException(Throwable cause) {
		super(cause);
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.exception;

/** Removing an entity failed. Unchecked in the stand-in, like CreateException. */
public class RemoveException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RemoveException(String message) {
		super(message);
	}

	public RemoveException(String message, Throwable cause) {
		super(message, cause);
	}
}

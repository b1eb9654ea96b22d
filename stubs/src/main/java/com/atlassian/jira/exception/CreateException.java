/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.exception;

/**
 * Creating an entity failed. Unchecked in the stand-in: some callers catch it and some neither
 * catch nor declare it.
 */
public class CreateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CreateException(String message) {
		super(message);
	}

	public CreateException(String message, Throwable cause) {
		super(message, cause);
	}

	public CreateException(Throwable cause) {
		super(cause);
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.core;

/** A failure of a core service, such as storing a user preference. */
public class AtlassianCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public AtlassianCoreException(String message) {
		super(message);
	}

	public AtlassianCoreException(String message, Throwable cause) {
		super(message, cause);
	}
}

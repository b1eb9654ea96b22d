/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util.json;

/** Unchecked, since some callers neither catch nor declare it. */
public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Callers need not catch or declare this exception here, unlike in Jira, where JSONException
	 * extends Exception and is checked.
	 */
	public JSONException(String message) {
		super(message);
	}
}

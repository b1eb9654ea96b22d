/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.transport;

/** A request's parameters. */
public interface ActionParams {
	/** The values of the parameter; null when the request does not have it. */
	String[] getValuesForKey(String key);
}

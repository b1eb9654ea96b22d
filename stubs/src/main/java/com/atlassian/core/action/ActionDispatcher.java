/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.core.action;

import java.util.Map;

/** Runs a back-end action by name with its parameters. */
public interface ActionDispatcher {
	void execute(String actionName, Map parameters);
}

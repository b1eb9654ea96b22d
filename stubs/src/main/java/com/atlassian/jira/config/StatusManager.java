/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

public interface StatusManager {
	Status createStatus(String name, String description, String iconUrl);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

/**
 * The stand-in's plain permission rules: anonymous users have none; a logged-in user has every
 * issue permission in every project; ADMINISTER and SYSTEM_ADMIN only members of
 * jira-administrators; PROJECT_ADMIN those members and the project's lead.
 */
public interface PermissionManager {
	boolean hasPermission(int permission, User user);

	boolean hasPermission(int permission, Project project, User user);

	boolean hasPermission(int permission, Issue issue, User user);
}

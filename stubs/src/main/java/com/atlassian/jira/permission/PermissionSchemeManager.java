/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.permission;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

/** Permission schemes. The stand-in has one, the default scheme (its rules are PermissionManager's). */
public interface PermissionSchemeManager {
	Scheme getDefaultSchemeObject();

	void addDefaultSchemeToProject(Project project);

	/** The project's scheme, or null when none was given to it. */
	Scheme getSchemeFor(Project project);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project.browse;

import com.atlassian.jira.project.Project;

/** What a project page is showing: the project. */
public interface BrowseContext {
	Project getProject();
}

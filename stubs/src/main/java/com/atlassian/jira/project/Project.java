/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

public interface Project {
	Long getId();

	String getKey();

	String getName();

	Collection<Version> getVersions();

	Collection<ProjectComponent> getProjectComponents();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Date;

public interface Version {
	Long getId();

	String getName();

	Date getReleaseDate();

	Project getProjectObject();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
	Long getId();

	String getName();

	Long getProjectId();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project;

/** A named group of projects. */
public interface ProjectCategory {
	Long getId();

	String getName();

	String getDescription();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

import org.ofbiz.core.entity.GenericValue;

/** A project: key, name, lead, category, versions and components. */
public interface Project {
	Long getId();

	String getKey();

	String getName();

	String getLeadUserName();

	/** The category's row (fields id, name, description), or null. */
	GenericValue getProjectCategory();

	ProjectCategory getProjectCategoryObject();

	/** The project's row (fields id, key, name, lead). */
	GenericValue getGenericValue();

	Collection<Version> getVersions();

	Collection<ProjectComponent> getProjectComponents();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.bc.EntityNotFoundException;

import java.util.Collection;

public interface ProjectComponentManager {
	ProjectComponent find(Long id) throws EntityNotFoundException;

	Collection<ProjectComponent> findAllForProject(Long projectId);

	ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId);
}

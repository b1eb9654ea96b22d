/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/** Projects and project categories. */
public interface ProjectManager {
	Project getProjectObj(Long id);

	Project getProjectObjByKey(String key);

	Project getProjectObjByKeyIgnoreCase(String key);

	List<Project> getProjectObjects();

	/** The projects as rows (fields id, key, name, lead). */
	List<GenericValue> getProjects();

	ProjectCategory getProjectCategoryObject(Long id);

	ProjectCategory getProjectCategoryForProject(Project project);

	Collection<ProjectCategory> getAllProjectCategories();

	/** The categories as rows (fields id, name, description). */
	Collection<GenericValue> getProjectCategories();

	ProjectCategory getProjectCategoryObjectByNameIgnoreCase(String name);

	Collection<Project> getProjectObjectsFromProjectCategory(Long categoryId);

	Collection<Project> getProjectsFromProjectCategory(ProjectCategory category);

	ProjectCategory createProjectCategory(String name, String description);

	/** Puts the project in the category (null: in none). */
	void setProjectCategory(Project project, ProjectCategory category);

	void removeProjectCategory(Long id);

	/** Nothing is cached, so there is nothing to refresh. */
	void refresh();
}

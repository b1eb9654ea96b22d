/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.bc.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/** Validated creation and deletion of projects; only administrators may do either. */
public interface ProjectService {
	CreateProjectValidationResult validateCreateProject(User user, String name, String key, String description, String lead,
			String url, Long assigneeType);

	Project createProject(CreateProjectValidationResult result);

	DeleteProjectValidationResult validateDeleteProject(User user, String key);

	DeleteProjectResult deleteProject(User user, DeleteProjectValidationResult result);

	/** Errors of a service call. */
	class ServiceResult {
		private final ErrorCollection errors;

		public ServiceResult(ErrorCollection errors) {
			this.errors = errors == null ? new SimpleErrorCollection() : errors;
		}

		public ErrorCollection getErrorCollection() {
			return errors;
		}

		public boolean isValid() {
			return !errors.hasAnyErrors();
		}
	}

	/**
	 * Keeps no url, assignee type or user, though validateCreateProject takes the url and assignee
	 * type and Jira's result carries all three.
	 */
	class CreateProjectValidationResult extends ServiceResult {
		private final String name;
		private final String key;
		private final String description;
		private final String lead;

		public CreateProjectValidationResult(ErrorCollection errors, String name, String key, String description, String lead) {
			super(errors);
			this.name = name;
			this.key = key;
			this.description = description;
			this.lead = lead;
		}

		public String getName() {
			return name;
		}

		public String getKey() {
			return key;
		}

		public String getDescription() {
			return description;
		}

		public String getLead() {
			return lead;
		}
	}

	class DeleteProjectValidationResult extends ServiceResult {
		private final Project project;

		public DeleteProjectValidationResult(ErrorCollection errors, Project project) {
			super(errors);
			this.project = project;
		}

		public Project getProject() {
			return project;
		}
	}

	class DeleteProjectResult extends ServiceResult {
		public DeleteProjectResult(ErrorCollection errors) {
			super(errors);
		}
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.ArrayList;
import java.util.List;

/** Helpers for custom field configuration. */
public final class CustomFieldUtils {

	private CustomFieldUtils() {
	}

	/**
	 * The contexts of a field configuration scheme: the global context, or one context per project
	 * (projects of the given categories are not looked up: the stand-in has no category contexts).
	 */
	public static List<JiraContextNode> buildJiraIssueContexts(boolean global, Long[] projectCategories, Long[] projects,
			JiraContextTreeManager treeManager) {
		// The treeManager argument is never read here, while Jira builds its contexts with it.
		List<JiraContextNode> contexts = new ArrayList<JiraContextNode>();
		if (global) {
			contexts.add(GlobalIssueContext.getInstance());
			return contexts;
		}
		if (projects != null) {
			ProjectManager projectManager = ComponentAccessor.getComponentOfType(ProjectManager.class);
			for (Long id : projects) {
				Project project = projectManager.getProjectObj(id);
				if (project != null) {
					contexts.add(new ProjectContext(project));
				}
			}
		}
		return contexts;
	}
}

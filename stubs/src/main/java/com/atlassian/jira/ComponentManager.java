/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

import jirastandin.Components;

/** The host's component registry: every getter hands out the stand-in's in-memory component. */
public class ComponentManager {
	private static final ComponentManager INSTANCE = new ComponentManager();

	public static ComponentManager getInstance() {
		return INSTANCE;
	}

	public static <T> T getComponentInstanceOfType(Class<T> type) {
		return Components.get(type);
	}

	public static <T> T getComponent(Class<T> type) {
		return Components.get(type);
	}

	public JiraAuthenticationContext getJiraAuthenticationContext() {
		return Components.get(JiraAuthenticationContext.class);
	}

	public ApplicationProperties getApplicationProperties() {
		return Components.get(ApplicationProperties.class);
	}

	public com.atlassian.jira.issue.changehistory.ChangeHistoryManager getChangeHistoryManager() {
		return Components.get(com.atlassian.jira.issue.changehistory.ChangeHistoryManager.class);
	}

	public com.atlassian.jira.issue.comments.CommentManager getCommentManager() {
		return Components.get(com.atlassian.jira.issue.comments.CommentManager.class);
	}

	public com.atlassian.jira.config.ConstantsManager getConstantsManager() {
		return Components.get(com.atlassian.jira.config.ConstantsManager.class);
	}

	public com.atlassian.jira.issue.CustomFieldManager getCustomFieldManager() {
		return Components.get(com.atlassian.jira.issue.CustomFieldManager.class);
	}

	public com.atlassian.jira.issue.fields.screen.FieldScreenManager getFieldScreenManager() {
		return Components.get(com.atlassian.jira.issue.fields.screen.FieldScreenManager.class);
	}

	public com.atlassian.jira.issue.index.IssueIndexManager getIndexManager() {
		return Components.get(com.atlassian.jira.issue.index.IssueIndexManager.class);
	}

	public com.atlassian.jira.issue.IssueFactory getIssueFactory() {
		return Components.get(com.atlassian.jira.issue.IssueFactory.class);
	}

	public com.atlassian.jira.issue.link.IssueLinkManager getIssueLinkManager() {
		return Components.get(com.atlassian.jira.issue.link.IssueLinkManager.class);
	}

	public com.atlassian.jira.issue.IssueManager getIssueManager() {
		return Components.get(com.atlassian.jira.issue.IssueManager.class);
	}

	public com.atlassian.jira.bc.issue.IssueService getIssueService() {
		return Components.get(com.atlassian.jira.bc.issue.IssueService.class);
	}

	public com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager getIssueTypeSchemeManager() {
		return Components.get(com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager.class);
	}

	public com.atlassian.jira.util.JiraDurationUtils getJiraDurationUtils() {
		return Components.get(com.atlassian.jira.util.JiraDurationUtils.class);
	}

	public com.atlassian.jira.security.PermissionManager getPermissionManager() {
		return Components.get(com.atlassian.jira.security.PermissionManager.class);
	}

	public com.atlassian.plugin.PluginAccessor getPluginAccessor() {
		return Components.get(com.atlassian.plugin.PluginAccessor.class);
	}

	public com.atlassian.jira.bc.project.component.ProjectComponentManager getProjectComponentManager() {
		return Components.get(com.atlassian.jira.bc.project.component.ProjectComponentManager.class);
	}

	public com.atlassian.jira.project.ProjectManager getProjectManager() {
		return Components.get(com.atlassian.jira.project.ProjectManager.class);
	}

	public com.atlassian.jira.issue.search.SearchProvider getSearchProvider() {
		return Components.get(com.atlassian.jira.issue.search.SearchProvider.class);
	}

	public com.atlassian.jira.bc.filter.SearchRequestService getSearchRequestService() {
		return Components.get(com.atlassian.jira.bc.filter.SearchRequestService.class);
	}

	public com.atlassian.jira.bc.issue.search.SearchService getSearchService() {
		return Components.get(com.atlassian.jira.bc.issue.search.SearchService.class);
	}

	public com.atlassian.jira.config.SubTaskManager getSubTaskManager() {
		return Components.get(com.atlassian.jira.config.SubTaskManager.class);
	}

	public com.atlassian.jira.web.action.admin.translation.TranslationManager getTranslationManager() {
		return Components.get(com.atlassian.jira.web.action.admin.translation.TranslationManager.class);
	}

	public com.atlassian.jira.user.preferences.UserPreferencesManager getUserPreferencesManager() {
		return Components.get(com.atlassian.jira.user.preferences.UserPreferencesManager.class);
	}

	public com.atlassian.jira.user.util.UserUtil getUserUtil() {
		return Components.get(com.atlassian.jira.user.util.UserUtil.class);
	}

	public com.atlassian.jira.project.version.VersionManager getVersionManager() {
		return Components.get(com.atlassian.jira.project.version.VersionManager.class);
	}

	public com.atlassian.plugin.webresource.WebResourceManager getWebResourceManager() {
		return Components.get(com.atlassian.plugin.webresource.WebResourceManager.class);
	}

	public com.atlassian.jira.workflow.WorkflowManager getWorkflowManager() {
		return Components.get(com.atlassian.jira.workflow.WorkflowManager.class);
	}

	public com.atlassian.jira.workflow.WorkflowSchemeManager getWorkflowSchemeManager() {
		return Components.get(com.atlassian.jira.workflow.WorkflowSchemeManager.class);
	}

	public com.atlassian.jira.issue.worklog.WorklogManager getWorklogManager() {
		return Components.get(com.atlassian.jira.issue.worklog.WorklogManager.class);
	}
}

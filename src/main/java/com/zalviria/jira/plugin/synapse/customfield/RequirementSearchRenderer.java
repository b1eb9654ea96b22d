/*
 * Builds the search-form HTML for a requirement custom field. It puts into the velocity
 * parameters, under "options", the requirements of every project named in the search context, or
 * of all projects when the context names none. The project manager and requirement service are
 * looked up on first use and cached in fields. Any exception, including one thrown for a null
 * argument, is logged, and the method returns an empty string.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.ReqService;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webwork.action.Action;

public class RequirementSearchRenderer extends CustomFieldRenderer {
	private final CustomFieldValueProvider valueProvider;

	private ProjectManager projectManager;

	/**
	 * The manager is fetched from JiraComponentCache only while the field is null; after that the
	 * cached instance is reused.
	 */
	private ProjectManager getProjectManager() {
		if (projectManager == null)
			projectManager = JiraComponentCache.getProjectManager2();
		return projectManager;
	}

	/**
	 * Setting a value here bypasses the lazy lookup in getProjectManager.
	 */
	private void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	private static final Logger.Log log = JiraComponentCache
			.getLogger(RequirementSearchRenderer.class);

	private ReqService reqService;

	private final CustomFieldSearcherModuleDescriptor searcherModuleDescriptor;

	/**
	 * This works like getProjectManager: the service comes from the ServiceFactory singleton on
	 * first use and is cached afterwards.
	 */
	private ReqService getReqService2() {
		if (reqService == null)
			reqService = ServiceFactory.getInstance().getReqService();
		return reqService;
	}

	private void setReqService(ReqService reqService) {
		this.reqService = reqService;
	}

	public RequirementSearchRenderer(
			ClauseNames clauseNames,
			CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor,
			CustomField field, CustomFieldValueProvider valueProvider,
			FieldVisibilityManager fieldVisibilityManager) {
		super(clauseNames, customFieldSearcherModuleDescriptor, field,
				valueProvider, fieldVisibilityManager);

		// The descriptor and value provider are kept here because getEditHtml passes them directly
		// to getSearchHtml instead of calling the superclass.
		searcherModuleDescriptor = customFieldSearcherModuleDescriptor;
		this.valueProvider = valueProvider;
	}

	@SuppressWarnings("unchecked")
	public String getEditHtml(SearchContext context,
			FieldValuesHolder fieldValuesHolder, Map displayParameters,
			Action action, Map velocityParams) {
		I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
		try {
			// Each null check throws with a localized message, and the catch block below turns it
			// into a logged error and an empty result.
			if (fieldValuesHolder == null)
				throw new Exception(
						i18n.getText("com.zalviria.plugin.synapse.customfield.field.values.holder.is.null"));

			if (displayParameters == null)
				throw new Exception(
						i18n.getText("com.zalviria.plugin.synapse.customfield.display.parameters.is.null"));

			if (action == null)
				throw new Exception(
						i18n.getText("com.zalviria.plugin.synapse.customfield.action.is.null"));

			if (velocityParams == null) {
				throw new Exception(
						i18n.getText("com.zalviria.plugin.synapse.customfield.velocity.params.is.null"));
			}
			// A null context is checked only after the other arguments, so it returns an empty
			// string silently, without logging.
			if (context == null)
				return "";

			List projectIds = context.getProjectIds();
			List reqList = new ArrayList();
			// An empty id list means the search is not limited to particular projects, so every
			// project is queried. If the list holds the same id twice, that project's requirements
			// are added twice.
			if (projectIds.size() != 0) {
				for (Long projectId : (List<Long>) projectIds) {
					Project project = getProjectManager().getProjectObj(
							projectId);
					reqList.addAll(getReqService2().getRequirementByProject(
							project));
				}
			} else {
				List<Project> projectList = getProjectManager()
						.getProjectObjects();
				for (Project project : projectList) {
					reqList.addAll(getReqService2().getRequirementByProject(
							project));
				}
			}

			// The options must be in place before getSearchHtml renders the template that reads
			// them.
			velocityParams.put("options", reqList);

			return searcherModuleDescriptor.getSearchHtml(this.getField(),
					this.valueProvider, context, fieldValuesHolder,
					displayParameters, action, velocityParams);
		} catch (Exception e) {
			// The catch also covers failures from the project manager, the requirement service and
			// rendering, and none of these reach the caller.
			log.error("error Exception while get html for edit", e);
		}
		return "";
	}
}

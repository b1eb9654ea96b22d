/*
 * Builds the search-form HTML for a test-case custom field. The test cases of the searched
 * projects go into the "options" velocity parameter, and then the searcher descriptor renders its
 * template. When the search context names no projects, test cases from every project are listed
 * instead. The test case service, requirement service and project manager are looked up lazily and
 * cached in fields. Bad arguments and any failure are logged and produce an empty string rather
 * than an exception.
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
import com.zalviria.jira.plugin.synapse.service.TestCaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import webwork.action.Action;

public final class TestCaseRenderer extends CustomFieldRenderer {
	private final CustomFieldValueProvider valueProvider;
	private final CustomFieldSearcherModuleDescriptor descriptor;
	private ReqService reqService;
	private ProjectManager projectManager;
	private static final Logger.Log log = JiraComponentCache
			.getLogger(RequirementSearchRenderer.class);

	/**
	 * Resolved from ServiceFactory on the first call and reused afterwards. The setter can replace
	 * it, and setting null makes the next call look it up again.
	 */
	private TestCaseService getTestCaseService2() {
		if (testCaseService == null) {
			testCaseService = ServiceFactory.getInstance().getTestCaseService();
		}
		return testCaseService;
	}

	private void setTestCaseService(TestCaseService testCaseService) {
		this.testCaseService = testCaseService;
	}

	private TestCaseService testCaseService;

	private ReqService getReqService2() {
		if (reqService == null) {
			reqService = ServiceFactory.getInstance().getReqService();
		}
		return reqService;
	}

	private void setReqService(ReqService reqService) {
		this.reqService = reqService;
	}

	private ProjectManager getProjectManager() {
		if (projectManager == null) {
			projectManager = JiraComponentCache
					.getProjectManager2();
		}

		return projectManager;
	}

	private void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * The descriptor and value provider are kept because getEditHtml hands them back to the
	 * descriptor to render the search template.
	 */
	public TestCaseRenderer(ClauseNames names,
			CustomFieldSearcherModuleDescriptor descriptor,
			CustomField customField, CustomFieldValueProvider valueProvider,
			FieldVisibilityManager fieldVisibilityManager) {
		super(names, descriptor, customField, valueProvider,
				fieldVisibilityManager);
		this.descriptor = descriptor;
		this.valueProvider = valueProvider;
	}

	public final String getEditHtml(SearchContext searchContext,
			FieldValuesHolder fieldValuesHolder, Map displayParameters,
			Action action, Map velocityParameters) {
		I18nHelper i18nHelper = JiraComponentCache
				.getJiraAuthenticationContext2().getI18nHelper();

		// Each null argument throws an exception with a localized message. The catch below only
		// logs it, so callers get "" and never see the error.
		try {
			if (fieldValuesHolder == null) {
				throw new Exception(
						i18nHelper
								.getText("com.zalviria.plugin.synapse.customfield.field.values.holder.is.null"));
			}
			if (displayParameters == null) {
				throw new Exception(
						i18nHelper
								.getText("com.zalviria.plugin.synapse.customfield.display.parameters.is.null"));
			}
			if (action == null) {
				throw new Exception(
						i18nHelper
								.getText("com.zalviria.plugin.synapse.customfield.action.is.null"));
			}
			if (velocityParameters == null) {
				throw new Exception(
						i18nHelper
								.getText("com.zalviria.plugin.synapse.customfield.velocity.params.is.null"));
			}
			// A missing search context returns "" quietly, without the error log that the other
			// null arguments produce.
			if (searchContext == null) {
				return "";
			}
			
			List<Long> projectList = searchContext.getProjectIds();
			
			List testCaseList = new ArrayList();
			
			// An empty project list means the search covers all projects. With ids 10 and 11 only
			// those two projects are queried; with no ids, every project from getProjectObjects is
			// queried.
			if(projectList.size() != 0){
				for (Long p : projectList) {
					Project project = getProjectManager().getProjectObj(p);
					testCaseList.addAll(getTestCaseService2().getTestCaseByProject(project));
				}
			}else{				
				List<Project> projects = getProjectManager().getProjectObjects();
				for (Project project : projects) {
					testCaseList.addAll(getTestCaseService2().getTestCaseByProject(project));
				}
				
			}			
			velocityParameters.put("options", testCaseList);
			
			// velocityParameters is changed in place, so the caller's map also gains the options
			// entry.
			return this.descriptor.getSearchHtml(getField(), this.valueProvider,
					searchContext, fieldValuesHolder, displayParameters,
					action, velocityParameters);
		} catch (Exception ex) {
			log.error("error Exception while get html for edit", ex);
		}
		return "";
	}
}

/*
 * Builds the search-form HTML for the test-suite field, filling the "options" velocity parameter
 * with suite names before the searcher descriptor renders its template. A search over any projects
 * lists every suite. Otherwise the list holds global suites plus the category and project suites
 * of each selected project. Names are cleaned and duplicates dropped, and null arguments or
 * failures are logged and produce an empty string.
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
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import webwork.action.Action;

public class TestSuiteRenderer extends CustomFieldRenderer {
	private final CustomFieldValueProvider valueProvider;
	private static final Logger.Log log = JiraComponentCache.getLogger(TestSuiteRenderer.class);
	/**
	 * Static, so it is resolved once when the class is first used and shared by every renderer
	 * instance.
	 */
	private static TestSuiteService testSuiteService = JiraComponentCache.getTestSuiteService2();
	private static ProjectManager projectManager = JiraComponentCache.getProjectManager2();
	private final CustomFieldSearcherModuleDescriptor descriptor;

	public TestSuiteRenderer(ClauseNames names, CustomFieldSearcherModuleDescriptor descriptor,
			CustomField customField, CustomFieldValueProvider valueProvider,
			FieldVisibilityManager fieldVisibilityManager) {
		super(names, descriptor, customField, valueProvider, fieldVisibilityManager);
		this.descriptor = descriptor;
		this.valueProvider = valueProvider;
	}

	public String getEditHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map displayParameters,
			Action action, Map velocityParameters) {
		I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
		try {
			if (fieldValuesHolder == null) {
				throw new Exception(
						i18nHelper.getText("com.zalviria.plugin.synapse.customfield.field.values.holder.is.null"));
			}
			if (displayParameters == null) {
				throw new Exception(
						i18nHelper.getText("com.zalviria.plugin.synapse.customfield.display.parameters.is.null"));
			}
			if (action == null) {
				throw new Exception(i18nHelper.getText("com.zalviria.plugin.synapse.customfield.action.is.null"));
			}
			if (velocityParameters == null) {
				throw new Exception(
						i18nHelper.getText("com.zalviria.plugin.synapse.customfield.velocity.params.is.null"));
			}
			// A missing search context returns "" without logging.
			if (searchContext == null) {
				return "";
			}
			List<String> suiteList = null;
			if (searchContext.isForAnyProjects()) {
				suiteList = testSuiteService.getTestSuitesAll();
			} else {
				// Category and project suites are appended onto the list the service returned for
				// global suites.
				suiteList = testSuiteService.getTestSuitesByGlobal();
				List<Long> projectIds = null;
				projectIds = searchContext.getProjectIds();
				for (Long p : projectIds) {
					Project selectProject = projectManager.getProjectObj(p);
					// The category name is read from the "name" field of the category record.
					// Projects without a category contribute only their own suites.
					GenericValue value = selectProject.getProjectCategory();
					if (value != null) {
						suiteList.addAll(testSuiteService.getTestSuitesByCategory(value.getString("name")));
					}
					suiteList.addAll(testSuiteService.getTestSuitesByProject(selectProject.getKey()));
				}
			}
			List<String> cleanedSuiteslist = null;
			// Each name goes through removeBadSymbols and is kept once, in first-seen order. For
			// example, ["Smoke", "Regression", "Smoke"] becomes ["Smoke", "Regression"], and two
			// names that clean to the same text also merge.
			if (suiteList != null) {
				cleanedSuiteslist = new ArrayList();
				for (String suite : suiteList) {
					String cleaned = SynapseUtil.removeBadSymbols(suite);
					if (!cleanedSuiteslist.contains(cleaned)) {
						cleanedSuiteslist.add(cleaned);
					}
				}
			} else {
				// A null list from the service still yields an empty options list.
				cleanedSuiteslist = new ArrayList();
			}
			// The caller's velocity map is changed in place before rendering.
			velocityParameters.put("options", cleanedSuiteslist);
			return this.descriptor.getSearchHtml(getField(), this.valueProvider, searchContext, fieldValuesHolder,
					displayParameters, action, velocityParameters);
		} catch (Exception ex) {
			log.error("error Exception while get html for edit", ex);
		}
		return "";
	}
}

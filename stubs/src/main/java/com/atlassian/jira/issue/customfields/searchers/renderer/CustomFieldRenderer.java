/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Map;

import webwork.action.Action;

/** Renders a custom field's search form through its searcher module's "search" template. */
public class CustomFieldRenderer implements SearchRenderer {
	private final ClauseNames clauseNames;
	private final CustomFieldSearcherModuleDescriptor descriptor;
	private final CustomField field;
	private final CustomFieldValueProvider valueProvider;
	private final FieldVisibilityManager fieldVisibilityManager;

	public CustomFieldRenderer(ClauseNames clauseNames, CustomFieldSearcherModuleDescriptor descriptor, CustomField field,
			CustomFieldValueProvider valueProvider, FieldVisibilityManager fieldVisibilityManager) {
		this.clauseNames = clauseNames;
		this.descriptor = descriptor;
		this.field = field;
		this.valueProvider = valueProvider;
		this.fieldVisibilityManager = fieldVisibilityManager;
	}

	protected CustomField getField() {
		return field;
	}

	/**
	 * Only the edit form is rendered in this stub; Jira's renderer also renders the view and
	 * decides whether the searcher is shown.
	 */
	public String getEditHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map displayParameters, Action action, Map velocityParams) {
		return descriptor.getSearchHtml(field, valueProvider, searchContext, fieldValuesHolder, displayParameters, action, velocityParams);
	}
}

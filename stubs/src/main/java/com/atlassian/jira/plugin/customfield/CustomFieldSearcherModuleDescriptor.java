/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import jirastandin.Components;

import webwork.action.Action;

/** A customfield-searcher module: its key and its velocity resources by name. */
public class CustomFieldSearcherModuleDescriptor {
	private final String completeKey;
	private final Map<String, String> templates;

	public CustomFieldSearcherModuleDescriptor(String completeKey, Map<String, String> templates) {
		this.completeKey = completeKey;
		this.templates = new HashMap<String, String>(templates);
	}

	/**
	 * The module's "search" template with customField, value (the provider's string value of the
	 * form values), searchContext, fieldValuesHolder, displayParameters, action, textutils and the
	 * velocity parameters.
	 */
	public String getSearchHtml(CustomField customField, CustomFieldValueProvider provider, SearchContext searchContext,
			FieldValuesHolder fieldValuesHolder, Map displayParameters, Action action, Map velocityParams) {
		String template = templates.get("search");
		if (template == null) {
			throw new IllegalStateException("the searcher " + completeKey + " has no search template");
		}
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("customField", customField);
		context.put("value", provider.getStringValue(customField, fieldValuesHolder));
		context.put("searchContext", searchContext);
		context.put("fieldValuesHolder", fieldValuesHolder);
		context.put("displayParameters", displayParameters);
		context.put("action", action);
		context.put("textutils", new TextUtils());
		context.putAll(velocityParams);
		StringWriter html = new StringWriter();
		try {
			Components.get(TemplateRenderer.class).render(template, context, html);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return html.toString();
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.search.searchers.renderer;

import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

import java.util.Map;

import webwork.action.Action;

/** Renders a searcher's part of the search form. */
public interface SearchRenderer {
	/** The HTML of the searcher's form fields, showing the values in the holder. */
	String getEditHtml(SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map displayParameters, Action action, Map velocityParams);
}

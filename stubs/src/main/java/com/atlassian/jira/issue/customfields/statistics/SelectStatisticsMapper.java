/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.customfields.converters.SelectConverter;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.security.JiraAuthenticationContext;

/** The statistics mapper of a select field: an indexed value is an option id. */
public class SelectStatisticsMapper implements StatisticsMapper<Option> {
	private final CustomField customField;
	private final SelectConverter selectConverter;
	private final JiraAuthenticationContext authenticationContext;
	private final CustomFieldInputHelper customFieldInputHelper;

	public SelectStatisticsMapper(CustomField customField, SelectConverter selectConverter, JiraAuthenticationContext authenticationContext,
			CustomFieldInputHelper customFieldInputHelper) {
		this.customField = customField;
		this.selectConverter = selectConverter;
		this.authenticationContext = authenticationContext;
		this.customFieldInputHelper = customFieldInputHelper;
	}

	/**
	 * This is the only mapper method given here; Jira's mapper also supplies the document field
	 * name and a comparator.
	 */
	public Option getValueFromLuceneField(String documentValue) {
		return selectConverter.getObject(documentValue);
	}
}

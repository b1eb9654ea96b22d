/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.util.ErrorCollection;

/**
 * A field whose value is worked out from the issue on each read (getValueFromIssue); nothing is
 * stored and forms give it no value.
 */
public abstract class CalculatedCFType<T, S> extends AbstractCustomFieldType<T, S> {

	public abstract T getValueFromIssue(CustomField field, Issue issue);

	public void createValue(CustomField field, Issue issue, T value) {
	}

	public void updateValue(CustomField field, Issue issue, T value) {
	}

	public T getValueFromCustomFieldParams(CustomFieldParams params) {
		return null;
	}

	public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
		return null;
	}

	@Override
	public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) {
	}
}

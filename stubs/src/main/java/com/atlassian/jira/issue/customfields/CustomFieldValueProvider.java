/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

/** Gives a search template the field's value out of the search form's values. */
public interface CustomFieldValueProvider {
	Object getStringValue(CustomField customField, FieldValuesHolder fieldValuesHolder);

	Object getValue(CustomField customField, FieldValuesHolder fieldValuesHolder);
}

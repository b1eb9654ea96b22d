/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.context;

import com.atlassian.jira.issue.fields.CustomField;

/** The clause context of a custom field: where the field applies. */
public class CustomFieldClauseContextFactory implements ClauseContextFactory {
	/**
	 * Only stored; unlike Jira's factory, no context is derived from the field.
	 */
	private final CustomField customField;

	public CustomFieldClauseContextFactory(CustomField customField) {
		this.customField = customField;
	}
}

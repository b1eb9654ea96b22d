/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.issue.fields.CustomField;

/** Checks clauses on a custom field whose values match exactly. */
public class ExactTextCustomFieldValidator implements ClauseValidator {
	/**
	 * Only stored; unlike Jira's validator, nothing here checks a clause.
	 */
	private final CustomField customField;

	public ExactTextCustomFieldValidator(CustomField customField) {
		this.customField = customField;
	}
}

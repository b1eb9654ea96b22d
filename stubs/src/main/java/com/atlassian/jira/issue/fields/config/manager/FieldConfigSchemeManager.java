/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/** Adds and changes the configuration schemes of custom fields. */
public interface FieldConfigSchemeManager {
	/**
	 * Adds a scheme to the field, with the contexts and one new configuration shared by the issue
	 * types (a null element, or no issue types, stands for all issue types).
	 */
	FieldConfigScheme createFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts,
			List<GenericValue> issueTypes, CustomField field);

	/** Replaces the field's scheme of the same id: its name, configurations and the contexts given. */
	FieldConfigScheme updateFieldConfigScheme(FieldConfigScheme scheme, List<JiraContextNode> contexts, CustomField field);

	void removeFieldConfigScheme(Long schemeId);
}

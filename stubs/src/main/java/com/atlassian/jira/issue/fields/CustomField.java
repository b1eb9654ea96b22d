/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/**
 * A custom field. Values are read and stored through its type (the plugin's field-type class), so
 * the type's overrides run: getValue calls getValueFromIssue, createValue and updateValue call the
 * type's createValue and updateValue.
 */
public interface CustomField {
	/** "customfield_" followed by the numeric id. */
	String getId();

	Long getIdAsLong();

	String getName();

	void setName(String name);

	String getDescription();

	/** The name of the field, used where Jira takes an i18n key. */
	String getNameKey();

	/** Saves changes made with the setters. */
	void store();

	CustomFieldType getCustomFieldType();

	/** The field's searcher; null when it has none. */
	CustomFieldSearcher getCustomFieldSearcher();

	/** The names of the field in a clause: cf[N], then its name. */
	ClauseNames getClauseNames();

	/** The field's search form values in the holder (under the field id); empty when it has none. */
	CustomFieldParams getCustomFieldValues(FieldValuesHolder fieldValuesHolder);

	Object getValue(Issue issue);

	/** Stores the first value of a new issue through the type. */
	void createValue(Issue issue, Object value);

	/** Stores a changed value through the type (no value before and after is no change). */
	void updateValue(Issue issue, ModifiedValue value);

	/**
	 * The value that these strings make for the field on the issue: option ids for select fields
	 * (as IssueInputParameters.addCustomFieldValue gets them), the text for text fields. The strings
	 * go through the type's validateFromParams and getValueFromCustomFieldParams; no strings, or
	 * only blank ones, make null. Throws IllegalArgumentException, with the error text, when they do
	 * not make a value.
	 */
	Object getValueFromStrings(Issue issue, String... values);

	/** The configuration schemes of the field: where it applies and with which configuration. */
	List<FieldConfigScheme> getConfigurationSchemes();

	/** The configuration that applies to the issue's project and issue type; null when the field does not apply. */
	FieldConfig getRelevantConfig(Issue issue);

	/** The projects of the field's project contexts; empty when the field applies to all projects. */
	List<GenericValue> getAssociatedProjects();

	/** The issue types the field applies to; a null element stands for all issue types. */
	List<GenericValue> getAssociatedIssueTypes();
}

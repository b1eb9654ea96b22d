/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

/**
 * A custom field's type: how its values are read, stored, converted from form parameters and shown.
 * T is the value of a field on one issue (a String, or a Collection of options), S one element of it.
 * The host keeps one instance per customfield-type module and calls the plugin's overrides.
 */
public interface CustomFieldType<T, S> {
	/** The stored value of the field on the issue, or null when it has none. */
	T getValueFromIssue(CustomField field, Issue issue);

	/** Stores the first value of the field on an issue that has just been created. */
	void createValue(CustomField field, Issue issue, T value);

	/** Replaces the stored value; null removes it. */
	void updateValue(CustomField field, Issue issue, T value);

	/** Parameters for the field's view and edit templates (a new, mutable map). */
	Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);

	/** The value given as the default of new issues in this configuration of the field. */
	void setDefaultValue(FieldConfig config, T value);

	T getDefaultValue(FieldConfig config);

	/** Adds an error for each form parameter that does not make a value of this type. */
	void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config);

	/** The value that the form parameters of the field make; null when they make none. */
	T getValueFromCustomFieldParams(CustomFieldParams params);

	/** The form parameters in their string form: one String, or a Collection of Strings. */
	Object getStringValueFromCustomFieldParams(CustomFieldParams params);

	S getSingularObjectFromString(String string);

	String getStringFromSingularObject(S singularObject);

	/** The change history's stored value for a change to this value. */
	String getChangelogValue(CustomField field, T value);

	/** The change history's text for a change to this value. */
	String getChangelogString(CustomField field, T value);

	boolean isRenderable();
}

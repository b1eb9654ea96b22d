/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.option;

import com.atlassian.jira.issue.fields.config.FieldConfig;

/**
 * One option of a select field's configuration. Two options are equal when their ids are; toString
 * gives the value.
 */
public interface Option {
	Long getOptionId();

	String getValue();

	void setValue(String value);

	Long getSequence();

	Boolean getDisabled();

	Option getParentOption();

	FieldConfig getRelatedFieldConfig();

	/** Saves changes made with the setters. */
	void store();
}

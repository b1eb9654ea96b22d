/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.layout.field;

/** A field as it is laid out on an issue's view or screen: its id and whether it is required. */
public class FieldLayoutItem {
	/**
	 * Jira's item gives the field object itself, not its id.
	 */
	private final String fieldId;
	private final boolean required;

	public FieldLayoutItem(String fieldId, boolean required) {
		this.fieldId = fieldId;
		this.required = required;
	}

	public String getFieldId() {
		return fieldId;
	}

	public boolean isRequired() {
		return required;
	}
}

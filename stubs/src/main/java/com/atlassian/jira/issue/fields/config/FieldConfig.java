/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

/**
 * One configuration of a field: of a custom field (its options and default value belong to it) or of
 * a system field (such as the issue types of an issue type scheme).
 */
public class FieldConfig {
	/**
	 * A concrete class here; in Jira FieldConfig is an interface.
	 */
	private final Long id;
	private final String name;
	private final String fieldId;
	private final CustomField customField;

	/** A configuration of a custom field. */
	public FieldConfig(Long id, String name, CustomField customField) {
		this(id, name, customField.getId(), customField);
	}

	/** A configuration of the field with this id; customField is null for a system field. */
	public FieldConfig(Long id, String name, String fieldId, CustomField customField) {
		this.id = id;
		this.name = name;
		this.fieldId = fieldId;
		this.customField = customField;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The custom field; null for a configuration of a system field. */
	public CustomField getCustomField() {
		return customField;
	}

	public String getFieldId() {
		return fieldId;
	}

	@Override
	public String toString() {
		return name;
	}
}

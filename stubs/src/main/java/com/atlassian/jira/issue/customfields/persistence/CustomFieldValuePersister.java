/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;

/** The stored values of custom fields, kept per (field, issue) in their database form. */
public interface CustomFieldValuePersister {
	/** The values of the field on the issue, in the order stored; an empty list when none. */
	List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type);

	/** Adds values for the field on the issue. */
	void createValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> values);

	/** Replaces the values of the field on the issue; null or empty removes them. */
	void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection<?> values);

	/** Removes the field's values from every issue. */
	void removeAllValues(String customFieldId);
}

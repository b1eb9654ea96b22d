/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collections;
import java.util.List;

/** A type whose value is one element, kept by the CustomFieldValuePersister in its database form. */
public abstract class AbstractSingleFieldType<T> extends AbstractCustomFieldType<T, T> {
	protected final CustomFieldValuePersister customFieldValuePersister;
	protected final GenericConfigManager genericConfigManager;

	protected AbstractSingleFieldType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
		this.customFieldValuePersister = customFieldValuePersister;
		this.genericConfigManager = genericConfigManager;
	}

	/** The kind of column the value is kept in. */
	protected abstract PersistenceFieldType getDatabaseType();

	protected abstract Object getDbValueFromObject(T value);

	protected abstract T getObjectFromDbValue(Object databaseValue);

	@Override
	protected GenericConfigManager getGenericConfigManager() {
		return genericConfigManager;
	}

	public T getValueFromIssue(CustomField field, Issue issue) {
		if (issue == null || issue.getId() == null) {
			return null;
		}
		List<Object> values = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
		return values.isEmpty() ? null : getObjectFromDbValue(values.get(0));
	}

	public void createValue(CustomField field, Issue issue, T value) {
		if (value != null) {
			customFieldValuePersister.createValues(field, issue.getId(), getDatabaseType(),
					Collections.singletonList(getDbValueFromObject(value)));
		}
	}

	public void updateValue(CustomField field, Issue issue, T value) {
		customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(),
				value == null ? null : Collections.singletonList(getDbValueFromObject(value)));
	}

	/** The first value given for the field; a blank one makes no value. */
	public T getValueFromCustomFieldParams(CustomFieldParams params) {
		String value = params.getFirstValueForNullKey();
		return value == null || value.trim().isEmpty() ? null : getSingularObjectFromString(value);
	}

	public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
		return params.getFirstValueForNullKey();
	}
}

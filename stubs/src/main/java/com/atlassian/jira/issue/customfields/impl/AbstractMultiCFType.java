/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A type whose value is a collection of elements, each kept by the CustomFieldValuePersister in its
 * database form. An issue without elements has the value null.
 */
public abstract class AbstractMultiCFType<T> extends AbstractCustomFieldType<Collection<T>, T> {
	protected final CustomFieldValuePersister customFieldValuePersister;
	protected final GenericConfigManager genericConfigManager;

	protected AbstractMultiCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
		this.customFieldValuePersister = customFieldValuePersister;
		this.genericConfigManager = genericConfigManager;
	}

	protected PersistenceFieldType getDatabaseType() {
		return PersistenceFieldType.TYPE_LIMITED_TEXT;
	}

	protected abstract Object convertTypeToDbValue(T value);

	/** The element kept as this database value; null when it no longer exists. */
	protected abstract T convertDbValueToType(Object databaseValue);

	@Override
	protected GenericConfigManager getGenericConfigManager() {
		return genericConfigManager;
	}

	/** A new list of the issue's elements (callers may change it), or null when there are none. */
	public Collection<T> getValueFromIssue(CustomField field, Issue issue) {
		if (issue == null || issue.getId() == null) {
			return null;
		}
		List<T> values = new ArrayList<T>();
		for (Object databaseValue : customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType())) {
			T value = convertDbValueToType(databaseValue);
			if (value != null) {
				values.add(value);
			}
		}
		return values.isEmpty() ? null : values;
	}

	public void createValue(CustomField field, Issue issue, Collection<T> value) {
		if (value != null && !value.isEmpty()) {
			customFieldValuePersister.createValues(field, issue.getId(), getDatabaseType(), toDbValues(value));
		}
	}

	public void updateValue(CustomField field, Issue issue, Collection<T> value) {
		customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(), value == null ? null : toDbValues(value));
	}

	private List<Object> toDbValues(Collection<T> value) {
		List<Object> databaseValues = new ArrayList<Object>();
		for (T element : value) {
			if (element != null) {
				Object databaseValue = convertTypeToDbValue(element);
				if (!databaseValues.contains(databaseValue)) {
					databaseValues.add(databaseValue);
				}
			}
		}
		return databaseValues;
	}

	/** The elements that the values given for the field name; blanks and "-1" (none) are skipped. */
	public Collection<T> getValueFromCustomFieldParams(CustomFieldParams params) {
		List<T> values = new ArrayList<T>();
		for (String string : params.getValuesForNullKey()) {
			if (string == null || string.trim().isEmpty() || "-1".equals(string.trim())) {
				continue;
			}
			T value = getSingularObjectFromString(string.trim());
			if (value != null && !values.contains(value)) {
				values.add(value);
			}
		}
		return values.isEmpty() ? null : values;
	}

	public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
		return params.getValuesForNullKey();
	}

	@Override
	public String getChangelogValue(CustomField field, Collection<T> value) {
		if (value == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (T element : value) {
			text.append(text.length() == 0 ? "" : ", ").append(getStringFromSingularObject(element));
		}
		return text.toString();
	}
}

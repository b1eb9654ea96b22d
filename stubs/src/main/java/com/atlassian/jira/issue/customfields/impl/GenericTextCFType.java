/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;

/** A text field: the value is a String, kept as it is. */
public class GenericTextCFType extends AbstractSingleFieldType<String> {

	public GenericTextCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
		super(customFieldValuePersister, genericConfigManager);
	}

	@Override
	protected PersistenceFieldType getDatabaseType() {
		return PersistenceFieldType.TYPE_LIMITED_TEXT;
	}

	@Override
	protected Object getDbValueFromObject(String value) {
		return value;
	}

	@Override
	protected String getObjectFromDbValue(Object databaseValue) {
		return databaseValue == null ? null : databaseValue.toString();
	}

	public String getSingularObjectFromString(String string) {
		return string;
	}

	public String getStringFromSingularObject(String singularObject) {
		return singularObject;
	}
}

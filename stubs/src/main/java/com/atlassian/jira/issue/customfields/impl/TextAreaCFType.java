/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.converters.StringConverter;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;

/** A multi-line text field: unlimited text, renderable. */
public class TextAreaCFType extends GenericTextCFType {
	private final StringConverter stringConverter;

	public TextAreaCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
		this(customFieldValuePersister, new StringConverter(), genericConfigManager);
	}

	public TextAreaCFType(CustomFieldValuePersister customFieldValuePersister, StringConverter stringConverter,
			GenericConfigManager genericConfigManager) {
		super(customFieldValuePersister, genericConfigManager);
		this.stringConverter = stringConverter;
	}

	@Override
	protected PersistenceFieldType getDatabaseType() {
		return PersistenceFieldType.TYPE_UNLIMITED_TEXT;
	}

	@Override
	public String getSingularObjectFromString(String string) {
		return stringConverter.getObject(string);
	}

	@Override
	public String getStringFromSingularObject(String singularObject) {
		return stringConverter.getString(singularObject);
	}

	@Override
	public boolean isRenderable() {
		return true;
	}
}

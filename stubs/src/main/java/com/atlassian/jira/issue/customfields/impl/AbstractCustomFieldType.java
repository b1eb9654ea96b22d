/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * What every custom field type shares: the i18n bean of the logged-in user, a fresh parameter map
 * for the templates, default values kept per field configuration, and validation by conversion.
 */
public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {
	/** The GenericConfigManager data type under which default values are kept. */
	public static final String DEFAULT_VALUE_TYPE = "DefaultValue";

	public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		return new HashMap();
	}

	public I18nHelper getI18nBean() {
		return ComponentAccessor.getComponentOfType(JiraAuthenticationContext.class).getI18nHelper();
	}

	/** Where default values are kept; types built with a GenericConfigManager use theirs. */
	protected GenericConfigManager getGenericConfigManager() {
		return ComponentAccessor.getComponentOfType(GenericConfigManager.class);
	}

	public void setDefaultValue(FieldConfig config, T value) {
		if (config != null) {
			getGenericConfigManager().store(DEFAULT_VALUE_TYPE, config.getId().toString(), value);
		}
	}

	@SuppressWarnings("unchecked")
	public T getDefaultValue(FieldConfig config) {
		return config == null ? null : (T) getGenericConfigManager().retrieve(DEFAULT_VALUE_TYPE, config.getId().toString());
	}

	/** Each value given for the field must convert to an element of this type. */
	public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) {
		CustomField field = params.getCustomField();
		for (String value : params.getValuesForNullKey()) {
			if (value == null || value.trim().isEmpty()) {
				continue;
			}
			Object converted;
			try {
				converted = getSingularObjectFromString(value);
			} catch (RuntimeException e) {
				converted = null;
			}
			if (converted == null) {
				errors.addError(field.getId(), "Invalid value '" + value + "' passed for custom field '" + field.getName() + "'.");
			}
		}
	}

	public String getChangelogValue(CustomField field, T value) {
		return value == null ? null : value.toString();
	}

	public String getChangelogString(CustomField field, T value) {
		return null;
	}

	public boolean isRenderable() {
		return false;
	}
}

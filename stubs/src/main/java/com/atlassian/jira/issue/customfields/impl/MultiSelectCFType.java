/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;

/**
 * A field whose value is a collection of the options of its configuration. Form values and the
 * strings of IssueInputParameters are option ids; the database keeps the option ids.
 */
public class MultiSelectCFType extends AbstractMultiCFType<Option> {
	protected final OptionsManager optionsManager;
	protected final JiraBaseUrls jiraBaseUrls;
	protected final SearchService searchService;
	protected final FeatureManager featureManager;

	public MultiSelectCFType(OptionsManager optionsManager, CustomFieldValuePersister customFieldValuePersister,
			GenericConfigManager genericConfigManager, JiraBaseUrls jiraBaseUrls, SearchService searchService,
			FeatureManager featureManager) {
		super(customFieldValuePersister, genericConfigManager);
		this.optionsManager = optionsManager;
		this.jiraBaseUrls = jiraBaseUrls;
		this.searchService = searchService;
		this.featureManager = featureManager;
	}

	@Override
	protected Object convertTypeToDbValue(Option value) {
		return value.getOptionId().toString();
	}

	@Override
	protected Option convertDbValueToType(Object databaseValue) {
		return optionsManager.findByOptionId(Long.valueOf(databaseValue.toString()));
	}

	/** The option with this id; null when there is none. A string that is not a number is refused. */
	public Option getSingularObjectFromString(String string) {
		return optionsManager.findByOptionId(Long.valueOf(string.trim()));
	}

	public String getStringFromSingularObject(Option singularObject) {
		return singularObject == null ? null : singularObject.getOptionId().toString();
	}

	/** Each value must be the id of an option of the field's configuration. */
	@Override
	public void validateFromParams(CustomFieldParams params, ErrorCollection errors, FieldConfig config) {
		CustomField field = params.getCustomField();
		for (String value : params.getValuesForNullKey()) {
			if (value == null || value.trim().isEmpty() || "-1".equals(value.trim())) {
				continue;
			}
			Option option;
			try {
				option = getSingularObjectFromString(value);
			} catch (NumberFormatException e) {
				option = null;
			}
			if (option == null || (config != null && !config.getId().equals(option.getRelatedFieldConfig().getId()))) {
				errors.addError(field.getId(), "Invalid value '" + value + "' passed for custom field '" + field.getName() + "'.");
			}
		}
	}

	/** The option values, as the change history shows them. */
	@Override
	public String getChangelogString(CustomField field, Collection<Option> value) {
		if (value == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (Option option : value) {
			text.append(text.length() == 0 ? "" : ", ").append(option.getValue());
		}
		return text.toString();
	}
}

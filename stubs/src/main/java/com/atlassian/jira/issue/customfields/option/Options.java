/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.option;

import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.List;

/** The options of one field configuration, in sequence order. */
public interface Options extends List<Option> {
	/** The option with this value (exact match) under the parent option (null: top level), or null. */
	Option getOptionForValue(String value, Long parentOptionId);

	Option getOptionById(Long optionId);

	FieldConfig getRelatedFieldConfig();

	/** Deletes the option from its configuration; issues that held it no longer do. */
	void removeOption(Option option);
}

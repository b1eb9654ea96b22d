/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.converters;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;

/** Converts select options to and from their string form, the option id. */
public class SelectConverter {
	private final OptionsManager optionsManager;

	public SelectConverter(OptionsManager optionsManager) {
		this.optionsManager = optionsManager;
	}

	public String getString(Option option) {
		return option == null ? null : option.getOptionId().toString();
	}

	/** The option with this id; null for a blank string or an unknown id. */
	public Option getObject(String string) {
		if (string == null || string.trim().isEmpty()) {
			return null;
		}
		return optionsManager.findByOptionId(Long.valueOf(string.trim()));
	}
}

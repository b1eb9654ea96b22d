/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

/** The options of select fields, kept per field configuration; option ids are unique overall. */
public interface OptionsManager {
	/** The options of the configuration in sequence order; no options for a null configuration. */
	Options getOptions(FieldConfig config);

	/** A new enabled option of the configuration (parentOptionId: for cascading options, else null). */
	Option createOption(FieldConfig config, Long parentOptionId, Long sequence, String value);

	void enableOption(Option option);

	void disableOption(Option option);

	/** The option with this id, or null. */
	Option findByOptionId(Long optionId);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.option;

import com.atlassian.jira.issue.fields.config.FieldConfig;

/** The option sets of system field configurations (the issue types of an issue type scheme). */
public interface OptionSetManager {
	OptionSet getOptionsForConfig(FieldConfig config);
}

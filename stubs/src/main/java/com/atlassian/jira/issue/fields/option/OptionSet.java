/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.option;

import java.util.Collection;

/** The options of a system field configuration. */
public interface OptionSet {
	Collection<Option> getOptions();
}

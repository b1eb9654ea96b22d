/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.fields.option;

/** An option of a system field configuration, such as an issue type of an issue type scheme. */
public interface Option {
	/** The id of the thing offered (for issue types: the issue type id). */
	String getId();

	String getName();
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.converters;

/** Converts text field values to and from their string form (they are the same). */
public class StringConverter {

	public String getString(String value) {
		return value;
	}

	public String getObject(String string) {
		return string;
	}
}

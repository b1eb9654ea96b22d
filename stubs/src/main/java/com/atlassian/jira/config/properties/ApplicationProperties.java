/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
	String getString(String key);

	void setString(String key, String value);

	String getText(String key);

	void setText(String key, String value);

	String getDefaultBackedString(String key);
}

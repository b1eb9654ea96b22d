/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.util;

public interface I18nHelper {
	String getText(String key);

	String getText(String key, String value1);

	String getText(String key, String value1, String value2);

	String getText(String key, Object parameters);

	String getText(String key, String value1, String value2, String value3);

	String getUnescapedText(String key);
}

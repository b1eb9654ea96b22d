/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.core.user.preferences;

import com.atlassian.core.AtlassianCoreException;

/** One user's preferences: named string values. */
public interface Preferences {
	/**
	 * Only string values are kept here, whereas Jira's Preferences also has getLong, setLong,
	 * getBoolean and setBoolean.
	 */
	String getString(String key);

	void setString(String key, String value) throws AtlassianCoreException;

	void remove(String key) throws AtlassianCoreException;
}

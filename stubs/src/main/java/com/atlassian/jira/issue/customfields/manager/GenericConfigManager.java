/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.issue.customfields.manager;

/** Configuration objects of custom fields (such as default values), kept per (data type, key). */
public interface GenericConfigManager {
	/** Keeps the object under (dataType, key), replacing what was there; null removes it. */
	void store(String dataType, String key, Object object);

	Object retrieve(String dataType, String key);
}

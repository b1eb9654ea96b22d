/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.plugin;

/** The installed plugins by key. */
public interface PluginAccessor {
	/** The installed plugin with this key, or null. */
	Plugin getPlugin(String key);

	boolean isPluginEnabled(String key);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.plugin;

/** An installed plugin: its key, name and plugin-info. */
public interface Plugin {
	String getKey();

	String getName();

	PluginInformation getPluginInformation();
}

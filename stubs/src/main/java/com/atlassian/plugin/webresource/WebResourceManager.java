/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.plugin.webresource;

/** Web resources (scripts and styles) that a page asks for. */
public interface WebResourceManager {
	/** Asks for the resources of a web-resource module ("pluginKey:moduleKey") on the current page. */
	void requireResource(String moduleCompleteKey);
}

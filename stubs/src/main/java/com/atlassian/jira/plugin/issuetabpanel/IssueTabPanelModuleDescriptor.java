/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

/**
 * The issue-tabpanel module of a tab panel: its key and its Velocity resources. The host gives it
 * to the panel (field descriptor) and the panel's actions render with getHtml.
 */
public interface IssueTabPanelModuleDescriptor {
	/** "pluginKey:moduleKey". */
	String getCompleteKey();

	String getLabel();

	/** Renders the module's Velocity resource of this name (e.g. "view") with the params. */
	String getHtml(String resourceName, Map<String, ?> params);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.projectpanel;

import java.util.Map;

/** The project-tabpanel module of a project tab panel: renders the module's Velocity resources. */
public interface ProjectTabPanelModuleDescriptor {
	/** Renders the module's Velocity resource of this name (e.g. "view") with the params. */
	@SuppressWarnings("rawtypes")
	String getHtml(String resourceName, Map params);
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.projectpanel.impl;

import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;

import jirastandin.Components;

/**
 * A project tab panel: the host gives it its module descriptor (init), asks showPanel for the
 * project and shows getHtml. The authentication context is the host's.
 */
public abstract class AbstractProjectTabPanel {
	protected ProjectTabPanelModuleDescriptor descriptor;
	protected final JiraAuthenticationContext authenticationContext;

	public AbstractProjectTabPanel() {
		this.authenticationContext = Components.get(JiraAuthenticationContext.class);
	}

	public void init(ProjectTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public abstract boolean showPanel(BrowseContext context);

	public abstract String getHtml(BrowseContext context);
}

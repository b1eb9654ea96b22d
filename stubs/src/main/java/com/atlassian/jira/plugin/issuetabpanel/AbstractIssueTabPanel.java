/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

import java.util.List;

/**
 * An issue tab panel: the host gives it its module descriptor (init), asks showPanel for an issue
 * and renders the getHtml of each action that getActions returns.
 */
public abstract class AbstractIssueTabPanel {
	protected IssueTabPanelModuleDescriptor descriptor;

	public void init(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public abstract boolean showPanel(Issue issue, User remoteUser);

	/** The panel's actions (AbstractIssueAction) for the issue. */
	@SuppressWarnings("rawtypes")
	public abstract List getActions(Issue issue, User remoteUser);
}

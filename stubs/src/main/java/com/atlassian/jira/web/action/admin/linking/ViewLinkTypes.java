/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.web.action.admin.linking;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import jirastandin.Components;
import jirastandin.IssueStore;

/** The admin page's "activate issue linking": switches linking on. */
public class ViewLinkTypes {
	private final IssueLinkTypeManager issueLinkTypeManager;

	public ViewLinkTypes(IssueLinkTypeManager issueLinkTypeManager) {
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	public String doActivate() throws Exception {
		// Sets IssueStore's flag; Jira keeps this switch in application properties.
		Components.get(IssueStore.class).setLinkingEnabled(true);
		return "success";
	}

	public IssueLinkTypeManager getIssueLinkTypeManager() {
		return issueLinkTypeManager;
	}
}

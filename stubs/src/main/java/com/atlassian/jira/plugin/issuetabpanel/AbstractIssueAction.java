/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** One entry of an issue tab panel: its params rendered with the module's "view" resource. */
public abstract class AbstractIssueAction {
	protected final IssueTabPanelModuleDescriptor descriptor;

	public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public abstract Date getTimePerformed();

	@SuppressWarnings("rawtypes")
	protected abstract void populateVelocityParams(Map params);

	/** Fills the params (populateVelocityParams) and renders the "view" resource with them. */
	public String getHtml() {
		Map<String, Object> params = new HashMap<String, Object>();
		populateVelocityParams(params);
		return descriptor.getHtml("view", params);
	}

	public boolean isDisplayActionAllTab() {
		return false;
	}
}

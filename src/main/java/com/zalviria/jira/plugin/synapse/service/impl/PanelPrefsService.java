/*
 * Reads, saves and clears one number per user and panel type in a property set, with the dashboard
 * configuration's panel limit as the shared default.
 */
package com.zalviria.jira.plugin.synapse.service.impl;

import com.atlassian.crowd.embedded.api.User;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;

import org.apache.commons.lang.StringUtils;

/**
 * Each user's number of rows per page of a panel, kept like the field display limits: in the
 * property set "com.zalviria.synapse.display.limit." + panel type, id 1, under the user name.
 */
public class PanelPrefsService {
	private static final String LIMIT_ENTITY = "com.zalviria.synapse.display.limit.";

	/** The user's saved limit for the panel type, 0 when none is saved. */
	public int getLimit(String panelType, User user) {
		// Non-digit characters are stripped before parsing, and text that leaves nothing, like a
		// missing entry, reads as 0.
		String limit = SynapseUtil.filterNonDigits(getPropertySet(panelType).getText(user.getName()));
		return StringUtils.isBlank(limit) ? 0 : Integer.parseInt(limit);
	}

	public void saveLimit(String panelType, User user, int limit) {
		getPropertySet(panelType).setText(user.getName(), String.valueOf(limit));
	}

	public void resetLimit(String panelType, User user) {
		PropertySet propertySet = getPropertySet(panelType);
		// Removal happens only for an existing key, so resetting a user with nothing saved does
		// nothing.
		if (propertySet.exists(user.getName())) {
			propertySet.remove(user.getName());
		}
	}

	/** The panel limit of the dashboard configuration. */
	public int getDefaultLimit() {
		return DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel");
	}

	private static PropertySet getPropertySet(String panelType) {
		// All users share the entity with id 1 for a panel type, each stored under their user
		// name.
		return SynapseUtil.getPropertySetForId(Long.valueOf(1L), LIMIT_ENTITY + panelType);
	}
}

package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds the Velocity context for the test case tab on bug issues.
 */
final class TestCaseAction extends AbstractIssueAction {
	private final Issue issue;
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	/**
	 * Comes from the panel's cached test case field and can be null.
	 */
	private final CustomField customField;
	private List errors = new ArrayList();	
	private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

	public TestCaseAction(IssueTabPanelModuleDescriptor issuetabpanelmoduledescriptor, Issue issue, CustomField customField,
			ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(issuetabpanelmoduledescriptor);
		this.customField = customField;
		this.issue = issue;
		this.licenseManager = licenseManager;		
	}

	public final Date getTimePerformed() {
		return new Date(System.currentTimeMillis());
	}

	protected final void populateVelocityParams(Map map) {		
		// Cleared on each render so errors from earlier renders do not stay in the list.
		errors.clear();		
		SynapseUtil.validateCustomFieldLicense(errors, licenseManager);	

		// Adds the not-installed text only if validation did not already add it.
		if(!SynapseUtil.isSynapseConfigured() && !errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))) {	
			TestCasePanel.log.error("The plugin was not properly installed");
			errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
		}
		
					
		map.put("msgErrors", errors);
		map.put("fisheyeEnabled", DashboardConfig.isFisheyeEnabled());

		// A null field skips the permission, issue and mode entries. Errors, the fisheye flag and
		// the panel key still reach the template.
		if(customField != null) {
			try {
				map.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
				map.put("issue", issue);
				
				// mode is set only when subtests are enabled and the issue is a bug. Otherwise the
				// map has no mode entry at all.
				if(SynapseUtil.isUseSubtests() && SynapseUtil.isBug(issue.getIssueTypeObject().getId()) ) {
					map.put("mode", "subtests");
				}
			} catch(Exception ex) {
					// Logged with the issue key. Entries put before the failure stay in the map.
					TestCasePanel.log.error("Error loading mercury test case data for issue " + issue.getKey() + ": " + ex.getMessage(), ex);
			}
		} else 
			TestCasePanel.log.debug("Requirement CF is null, so won't display anything");
		
		// Set on every path.
		map.put("issuePanelKey", "test_case_issue_panel");
		
	}
}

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
 * Builds the Velocity context for the requirement tab on bug, test case and subtest issues.
 */
final class RequirementAction extends AbstractIssueAction {
	private final Issue issue;
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	/**
	 * Comes from the panel's cached field and can be null.
	 */
	private final CustomField customField;
	private List errors = new ArrayList();	
	private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
	private RequirementPanel panel;

	public RequirementAction(RequirementPanel panel, IssueTabPanelModuleDescriptor issuetabpanelmoduledescriptor, CustomField customField, Issue issue,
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
		// Cleared before validation so each render starts from an empty error list.
		errors.clear();		
		SynapseUtil.validateCustomFieldLicense(errors, licenseManager);	

		// Adds the not-installed text only when validation did not already add it, so it appears
		// once.
		if(!SynapseUtil.isSynapseConfigured() && !errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))) {	
			RequirementPanel.log.error("The plugin was not properly installed");
			errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
		}


		map.put("msgErrors", errors);
		map.put("fisheyeEnabled", DashboardConfig.isFisheyeEnabled());
		
		// A null field skips the permission and issue entries. Errors, the fisheye flag and the
		// panel key are always set.
		if(customField != null) {			
			try {												
				map.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
				map.put("issue", issue);
	
			} catch(Exception ex) {
				// Exceptions are logged with the issue key, and rendering goes on with the entries
				// already in the map.
				RequirementPanel.log.error("Error loading defects data for test case issue " + issue.getKey() + ": " + ex.getMessage(), ex);				
			}					
		} else 
			RequirementPanel.log.debug("Requirement CF is null, so won't display anything");
		
		// Set whichever branch ran.
		map.put("issuePanelKey", "requirement_issue_panel");
	}
}

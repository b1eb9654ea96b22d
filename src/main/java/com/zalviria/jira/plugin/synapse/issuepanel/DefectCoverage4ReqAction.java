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
 * Builds the Velocity context for the defect coverage tab on requirement issues.
 */
final class DefectCoverage4ReqAction extends AbstractIssueAction {
	private final Issue issue;
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	private List errors = new ArrayList();
	/**
	 * Resolved when the action is built, so messages use the locale of the user logged in at that
	 * time.
	 */
	private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper(); 
	
	public DefectCoverage4ReqAction(IssueTabPanelModuleDescriptor issuetabpanelmoduledescriptor, Issue issue,
			ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(issuetabpanelmoduledescriptor);
		this.issue = issue;
		this.licenseManager = licenseManager;		
	}

	/**
	 * Read at each call, so the time reflects rendering rather than any change to the issue.
	 */
	public final Date getTimePerformed() {
		return new Date(System.currentTimeMillis());
	}

	protected final void populateVelocityParams(Map map) {		
		// The list lives as long as the action, so clearing it keeps errors from earlier renders
		// out.
		errors.clear();		
		SynapseUtil.validateCustomFieldLicense(errors, licenseManager);		
		
		// Adds the not-installed message only if license validation did not already add the same
		// text.
		if(!SynapseUtil.isSynapseConfigured() && !errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))) {	
			DefectCoverage4ReqPanel.log.error("The plugin was not properly installed");
			errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
		}
		
		map.put("msgErrors", errors);
		map.put("fisheyeEnabled", DashboardConfig.isFisheyeEnabled());		

		// Looked up again on every render rather than taken from the panel.
		CustomField cfReq = SynapseUtil.getRequirementField();

		// Without the requirement field, permissionPass and issue stay out of the map. Errors, the
		// fisheye flag and the panel key are set either way.
		if(cfReq != null) {			
			try {												
				map.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
				map.put("issue", issue);

			} catch(Exception ex) {
				// A failure is logged with the issue key, and the remaining keys are still set.
				DefectCoverage4ReqPanel.log.error("Error loading defects data for test case issue " + issue.getKey() + ": " + ex.getMessage(), ex);				
			}			
		} else 
			DefectCoverage4ReqPanel.log.debug("Requirement CF is null, so won't display anything");
		
		// Set on every path, including the error and null-field paths.
		map.put("issuePanelKey", "defect_coverage_issue_panel");
	}
}

package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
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
 * Builds the Velocity context for the test case coverage tab on requirement issues.
 */
final class TestCaseCoverageAction extends AbstractIssueAction {
	private final Issue issue;
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	private List errors = new ArrayList();	
	private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();	

	public TestCaseCoverageAction(IssueTabPanelModuleDescriptor issuetabpanelmoduledescriptor, Issue issue,
			ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(issuetabpanelmoduledescriptor);		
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
			TestCaseCoveragePanel.log.error("The plugin was not properly installed");
			errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
		}

		map.put("msgErrors", errors);
		map.put("fisheyeEnabled", DashboardConfig.isFisheyeEnabled());

		// Looked up on every render. Only whether it is null affects what goes into the map.
		CustomField cfReq = SynapseUtil.getRequirementField();

		// A null field skips the permission and issue entries. The other keys are still set.
		if(cfReq != null) {
			try {
				map.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
				map.put("issue", issue);
	
			} catch(Exception ex) {
				TestCaseCoveragePanel.log.error("Error loading mercury test case data for issue " + issue.getKey() + ": " + ex.getMessage(), ex);
			}		
		} else 
			TestCaseCoveragePanel.log.debug("Requirement CF is null, so won't display anything");
		
		// Uses the same panel key as the test case tab.
		map.put("issuePanelKey", "test_case_issue_panel");	
		
		// This lookup runs outside the try block. If no issue type is found, issueLabel is not
		// put.
		IssueType bugType = JiraComponentCache.getConstantsManager2().getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.bug.name"));
		TestCaseCoveragePanel.log.debug("----" + (bugType != null ? bugType.getName() : null));
		
		// issueLabel is the name of the issue type found by the value stored under the bug
		// property key.
		if(bugType != null)
			map.put("issueLabel", bugType.getName());
	}
}

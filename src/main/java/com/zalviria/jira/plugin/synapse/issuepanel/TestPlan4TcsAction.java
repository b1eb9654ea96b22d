package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Builds the Velocity context for the test run tab on test case and subtest issues. It carries
 * only license errors and two keys.
 */
final class TestPlan4TcsAction extends AbstractIssueAction {
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	private List errors = new ArrayList();
	private ApplicationProperties applicationProperties;

	public TestPlan4TcsAction(IssueTabPanelModuleDescriptor issuetabpanelmoduledescriptor, ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(issuetabpanelmoduledescriptor);
		JiraComponentCache.getApplicationProperties2();
		this.licenseManager = licenseManager;
	}

	public final Date getTimePerformed() {
		return new Date(System.currentTimeMillis());
	}

	protected final void populateVelocityParams(Map map) {		
		// Cleared on each render so errors from earlier renders do not stay in the list.
		errors.clear();
		// No configuration check here, so only license validation errors reach the template.
		SynapseUtil.validateCustomFieldLicense(errors, licenseManager);	
		map.put("msgErrors", errors);				

		map.put("issuePanelKey", "test_plan4tcs_issue_panel");	
		// A second key, passed alongside the panel key for the subtables.
		map.put("issuePanelSubtablesKey", "test_plan4tcs_issue_panel_subtables");			
	}
}

package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Test case tab, shown only on bug issues once the plugin is configured.
 */
public class TestCasePanel extends AbstractIssueTabPanel {
	static final Logger.Log log = JiraComponentCache.getLogger(TestCasePanel.class);
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	/**
	 * showPanel caches this for getActions. It is null until showPanel accepts an issue and keeps
	 * the value from the last accepted one.
	 */
	private CustomField cfTests = null;

	public TestCasePanel(ThirdPartyPluginLicenseStorageManager licenseManager)
	{
		this.licenseManager = licenseManager;		
	}

	public boolean showPanel(Issue issue, User user) {

		// Short-circuits, so the bug type check runs only when the plugin is configured.
		if(SynapseUtil.isSynapseConfigured() && SynapseUtil.isBug(issue.getIssueTypeObject().getId())) {
			cfTests = SynapseUtil.getTestCaseField();	
			return true;
		} else {
			return false;
		}	

	}

	public List getActions(Issue issue, User user) {
		List list = new ArrayList();
		// Hands over the field cached by the last accepted showPanel call.
		list.add(new TestCaseAction(super.descriptor, issue, cfTests, licenseManager));
		return list;
	}

}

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
 * Requirement tab, shown on bug, test case and subtest issues once the plugin is configured.
 */
public class RequirementPanel extends AbstractIssueTabPanel {
	static final Logger.Log log = JiraComponentCache.getLogger(RequirementPanel.class);
	private final ThirdPartyPluginLicenseStorageManager licenseManager;
	/**
	 * showPanel sets this and getActions reads it, so getActions depends on showPanel having run
	 * first. It is null until showPanel accepts an issue.
	 */
	private CustomField cfReq = null;

	public RequirementPanel(ThirdPartyPluginLicenseStorageManager licenseManager)
	{
		this.licenseManager = licenseManager;
		log.debug("loading RequirementPanel");
	}

	public boolean showPanel(Issue issue, User user) {
		
		// The configuration check runs first, and all three type checks use the same issue type
		// id.
		if(SynapseUtil.isSynapseConfigured()
			&& (SynapseUtil.isBug(issue.getIssueTypeObject().getId()) || SynapseUtil.isTestCase(issue.getIssueTypeObject().getId()) || SynapseUtil.isSubtest(issue.getIssueTypeObject().getId()))) {
			
			cfReq = SynapseUtil.getRequirementField();
			return true;
		} else
			return false;
		
		
	}

	public List getActions(Issue issue, User user) {
		List list = new ArrayList();
		// Passes this panel and the field cached by the last accepted showPanel call.
		list.add(new RequirementAction(this, super.descriptor, cfReq, issue, licenseManager));
		return list;
	}

}

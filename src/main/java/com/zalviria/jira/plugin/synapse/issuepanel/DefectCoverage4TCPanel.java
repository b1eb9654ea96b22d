package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.IsSubtestTypeCondition;
import com.zalviria.jira.plugin.synapse.operation.IsTestCaseTypeCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue tab panel for defect coverage on test case and subtest issues.
 */
public class DefectCoverage4TCPanel extends AbstractIssueTabPanel {
	static final Logger.Log log = JiraComponentCache.getLogger(DefectCoverage4TCPanel.class);
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    
    public DefectCoverage4TCPanel(ThirdPartyPluginLicenseStorageManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * Either condition is enough to show the tab. Both checks use the menu variant of their
     * condition, and the user is not consulted.
     */
    public boolean showPanel(Issue issue, User user) {
    	if(IsTestCaseTypeCondition.shouldDisplayMenu(issue) || IsSubtestTypeCondition.shouldDisplayMenu(issue)){
    		return true;
    	}
    	return false;    	    	    		
    }

    /**
     * Returns a one-element list with a new action on every call, holding the issue and the
     * license manager.
     */
    public List getActions(Issue issue, User user) {
        List list = new ArrayList();
        list.add(new DefectCoveragePanelAction(super.descriptor, issue, licenseManager));
        return list;
    }

}

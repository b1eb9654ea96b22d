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
 * Test run tab for test case and subtest issues.
 */
public class TestRun4TCPanel extends AbstractIssueTabPanel {
    static final Logger.Log log = JiraComponentCache.getLogger(TestRun4TCPanel.class);
    
    
    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    public TestRun4TCPanel(ThirdPartyPluginLicenseStorageManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }
    
    public boolean showPanel(Issue issue, User user) {//show the panel only for test cases and subtests
    	// The test case check uses the panel condition, while the subtest check uses the menu
    	// condition. Either one passing shows the tab.
    	if(IsTestCaseTypeCondition.shouldDisplayPanel(issue)||IsSubtestTypeCondition.shouldDisplayMenu(issue)){
    		return true;
		}
    	return false;
    }

    public List getActions(Issue issue, User user) {
        List list = new ArrayList();
        // The action gets no issue, only the descriptor and the license manager.
        list.add(new TestPlan4TcsAction(super.descriptor, licenseManager));
        return list;
    }

}

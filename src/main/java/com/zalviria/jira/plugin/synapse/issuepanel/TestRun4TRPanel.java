package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.IsTestRunTypeCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Test run tab, shown only on test run issues.
 */
public class TestRun4TRPanel extends AbstractIssueTabPanel {
    static final Logger.Log log = JiraComponentCache.getLogger(TestRun4TRPanel.class);
    
    
    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    public TestRun4TRPanel(ThirdPartyPluginLicenseStorageManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * Visibility rests on the test run type condition alone. The user is not consulted.
     */
    public boolean showPanel(Issue issue, User user) {//only show the panel for test runs
    	return IsTestRunTypeCondition.shouldDisplayMenu(issue);
    }

    public List getActions(Issue issue, User user) {
        List list = new ArrayList();
        // Returns a one-element list with a new action on every call, bound to this issue.
        list.add(new TestRunIssuePanelAction(super.descriptor, issue, licenseManager));
        return list;
    }

}

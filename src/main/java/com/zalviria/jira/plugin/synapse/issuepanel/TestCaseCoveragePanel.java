package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.IsRequirementTypeCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue tab panel for test case coverage on requirement issues.
 */
public class TestCaseCoveragePanel extends AbstractIssueTabPanel {
    
    static final Logger.Log log = JiraComponentCache.getLogger(TestCaseCoveragePanel.class);
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    /**
     * Read once when the class loads and shared by every instance.
     */
    private static ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

    public TestCaseCoveragePanel(ThirdPartyPluginLicenseStorageManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }
    
    /**
     * Uses the same visibility rule as the requirement defect coverage tab. The user is not
     * consulted.
     */
    public boolean showPanel(Issue issue, User user) {
    	return IsRequirementTypeCondition.shouldDisplayMenu(issue);    	    	    		
    }

    public List getActions(Issue issue, User user) {
        List list = new ArrayList();
        // Returns a one-element list with a new action on every call, bound to this issue.
        list.add(new TestCaseCoverageAction(super.descriptor, issue, licenseManager));
        return list;
    }

}

package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.IsRequirementTypeCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue tab panel for defect coverage on requirement issues. Whether it shows is decided per
 * issue, and a single action builds its content.
 */
public class DefectCoverage4ReqPanel extends AbstractIssueTabPanel {
	static final Logger.Log log = JiraComponentCache.getLogger(DefectCoverage4ReqPanel.class);
    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    public DefectCoverage4ReqPanel(ThirdPartyPluginLicenseStorageManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * The tab shows only where the requirement type condition allows it. The user argument is not
     * consulted.
     */
    public boolean showPanel(Issue issue, User user) {
    	return IsRequirementTypeCondition.shouldDisplayMenu(issue);
    }

    /**
     * Returns a one-element list with a new action on every call, bound to this issue.
     */
    public List getActions(Issue issue, User user) {
        List list = new ArrayList();
        list.add(new DefectCoverage4ReqAction(super.descriptor, issue, licenseManager));
        return list;
    }

}

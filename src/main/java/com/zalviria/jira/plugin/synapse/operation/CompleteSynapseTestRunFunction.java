/*
 * Workflow post function that completes the test plan of the transitioning issue. It hands the
 * issue, the logged-in user and two services to the PanelJsonBuilder obtained from ServiceFactory.
 * Both services arrive through setters and stay null until those are called; execute passes
 * whatever is set at that moment.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.impl.PanelJsonBuilder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;

import java.util.Map;

public class CompleteSynapseTestRunFunction implements FunctionProvider
{
    private static final Log log = JiraComponentCache.getLogger(CompleteSynapseTestRunFunction.class);
    private TestCaseSnapshotService testCaseSnapshotService;
    private ThirdPartyPluginLicenseStorageManager licenseManager;
    
    public void execute(Map transientVars, Map param, PropertySet ps) {
        MutableIssue issue;
        try {
            issue = (MutableIssue) transientVars.get("issue");
            PanelJsonBuilder operationService = ServiceFactory.getInstance().getTestPlanOperationService();
            // The license manager and snapshot service are passed along unchanged, and the builder
            // does the completion work.
            operationService.completeTestPlan(issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(), licenseManager, testCaseSnapshotService);
		} catch (Exception e) {
			log.error("Cannot complete test plan", e);
		}
    }
    
    public void setIssueSnapShotService(TestCaseSnapshotService testCaseSnapshotService) {
        this.testCaseSnapshotService = testCaseSnapshotService;
    }

    public void setThirdPartyPluginLicenseStorageManager(ThirdPartyPluginLicenseStorageManager licenseManager) {
        this.licenseManager = licenseManager;
    }
}

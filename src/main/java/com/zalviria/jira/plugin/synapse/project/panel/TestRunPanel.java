/*
 * Decides whether the test-run project tab appears and renders it through the plugin descriptor's
 * "view" template. showPanel shows the tab when the configured test case custom field applies to
 * the browsed project. getHtml gathers license and configuration errors into the shared msgErrors
 * list, reads the logged-in user's stored test-plan state and two issue type labels, and puts them
 * all into one parameter map for the template. msgErrors is instance state, so each render clears
 * it before checking again.
 */
package com.zalviria.jira.plugin.synapse.project.panel;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestRunPanel extends AbstractProjectTabPanel
{
    private static final Logger.Log log = JiraComponentCache.getLogger(TestRunPanel.class);
    private RequirementTreeService testRunUtil = new RequirementTreeService();
    private BugService bugService = new BugService();
    private TestCaseSearcher testCaseUtil = new TestCaseSearcher();
    /**
     * Reused across renders: getHtml clears it first, then places this same list object in the
     * template map under "msgErrors".
     */
    private List msgErrors = new ArrayList();
    /**
     * Supplied by the constructor and handed to SynapseUtil.validateCustomFieldLicense on every
     * render.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

    public TestRunPanel(ThirdPartyPluginLicenseStorageManager tpls)
    {
        licenseManager = tpls;
    }

    @Override
    public boolean showPanel(BrowseContext ctx )
    {
        // With no test case field configured there is nothing to show, so the tab stays hidden.
        CustomField testCaseField = SynapseUtil.getTestCaseField();

        if (testCaseField == null)
        {
            return false;
        }

        boolean showPanel = false;
        // A null list keeps the tab hidden. An empty list means the field is global and the tab
        // shows everywhere. Otherwise the project's generic value must be in the list: a field
        // tied to projects A and B hides the tab in project C.
        List associatedProjects = testCaseField.getAssociatedProjects();
        if (associatedProjects != null)
        {
            if (associatedProjects.contains(ctx.getProject().getGenericValue()))
            {
                showPanel = true;
            }
            else if (associatedProjects.size() == 0)
            {
                // Applies to all the projects.
                showPanel = true;
            }
        }
        return showPanel;
    }

    @Override
    public String getHtml(BrowseContext ctx)
    {
        msgErrors.clear();
        Map paramMap = new HashMap();
        I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

        // Validation may add messages to msgErrors. The check below looks for the same translated
        // text first, so the not-installed message is never listed twice.
        SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);

        if(!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled")))
        {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
        }

        // Test plan state is stored per user
        String testPlanState = authenticationContext.getLoggedInUser() == null ? null
                                : JiraComponentCache.getApplicationProperties2()
                                                 .getString("com.zalviria.jira.plugin.synapse.testplan.state"+authenticationContext.getLoggedInUser().getName());

        // "value" carries the test-plan state stored under a property key ending in the user's
        // name; with no logged-in user it is null.
        paramMap.put("msgErrors", msgErrors);
        paramMap.put("useSubtests", SynapseUtil.getPropertyUseSubtests());
        paramMap.put("removeStatus", SynapseUtil.getPropertyRemoveStatus());
        paramMap.put("testRunTypeId", SynapseUtil.getTestRunIssueType().getId());
        paramMap.put("projectId", ctx.getProject().getId());
        paramMap.put("value", testPlanState);
        paramMap.put("issuePanelKey", "test_plan_issue_panel");
        paramMap.put("issuePanelSubtablesKey", "test_plan4tps_issue_panel");
        // The property holds an issue type id. The label is the name of the issue type found by
        // that id, so renaming the issue type changes the label.
        paramMap.put("trLabelName", JiraComponentCache.getConstantsManager2()
                                                         .getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testrun.name"))
                                                         .getName().toString());
        paramMap.put("tcLabelName", JiraComponentCache.getConstantsManager2()
                                                         .getIssueTypeObject(JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testcase.name"))
                                                         .getName().toString());
        // The template sees only the keys put into paramMap above.
        return descriptor.getHtml("view", paramMap);
    }
}

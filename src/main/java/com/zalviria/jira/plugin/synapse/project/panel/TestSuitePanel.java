/*
 * Renders the test-suite project tab and applies administrator create, update and delete actions
 * before building the listing. getHtml first works out isAdmin and the token-checked action, then
 * validates license and configuration. Only when no errors were found does it run at most one
 * action through the static TestSuiteService and rebuild the suite list with getTestSuites and
 * buildTestSuiteVOs. It then adds fix versions, workflow statuses, per-suite test case keys from
 * two ofbiz property sets, and progress from OperationQueue, all keyed by "projectKey_summary".
 * Because the action runs before the listing is built, a suite created or deleted in this request
 * already shows in the result. showPanel applies the test suite field's project associations.
 */
package com.zalviria.jira.plugin.synapse.project.panel;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.project.panel.vo.TestSuiteVO;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

/**
 * Project tab listing the test suites visible to a project, from global, category and project
 * containers. Administrators can also create, update or delete project suites through the "act"
 * request parameter, sent with their anti-forgery token.
 */
public class TestSuitePanel extends AbstractProjectTabPanel
{
    private static final Logger.Log log = JiraComponentCache.getLogger(TestSuitePanel.class);
    /**
     * The action codes are compared with the sanitized "act" request parameter. Any other value
     * runs none of the action branches.
     */
    private static String ACTION_CREATE = "c";
    private static String ACTION_UPDATE = "u";
    private static String ACTION_DELETE = "d";
    /**
     * A static instance, obtained from ServiceFactory when the class loads, shared by all panel
     * instances.
     */
    private static TestSuiteService service = ServiceFactory.getInstance().getTestSuiteService();
    private List msgErrors = new ArrayList();
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();
    /**
     * Used by buildTestSuiteVOs to search for the test cases of each suite name.
     */
    private TestCaseSearcher testCaseUtil = new TestCaseSearcher();

    public TestSuitePanel(ThirdPartyPluginLicenseStorageManager tpls)
    {
        licenseManager = tpls;
    }

    @Override
    public String getHtml(BrowseContext ctx)
    {
        msgErrors.clear();
        I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

        String action = null;
        HttpServletRequest request = ActionContext.getRequest();

        Project project = ctx.getProject();
        // Only system or project administrators get an action read from the request, and only with
        // the token that this tab's forms carry. Otherwise action stays null, so none of the
        // create, update or delete branches can run.
        boolean isAdmin = false;
        // Either permission is enough: a system administrator or an administrator of the browsed
        // project.
        if (JiraComponentCache.getPermissionManager2().hasPermission(
            Permissions.ADMINISTER,
            JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())
            ||
            JiraComponentCache.getPermissionManager2().hasPermission(
            Permissions.PROJECT_ADMIN,
            project,
            JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
        {
            isAdmin = true;
            // When the token fails, isAdmin stays true but action stays null, so the admin
            // controls still render and nothing is changed.
            if (ComponentAccessor.getComponentOfType(XsrfTokenGenerator.class).validateToken(request, request.getParameter("atl_token")))
                action = SynapseUtil.removeBadSymbols(request.getParameter("act"));
        }

        log.debug("TestSuitePanel] action is:" + action);

        Map paramMap = new HashMap();
        SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);

        if(!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled")))
        {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
        }

        paramMap.put("msgErrors", msgErrors);
        paramMap.put("isAdmin", isAdmin);
        // A token is generated on every render. Forms on this tab send it back as atl_token, which
        // the check above validates on the next request.
        paramMap.put("atl_token", ComponentAccessor.getComponentOfType(XsrfTokenGenerator.class).generateToken(request));
        paramMap.put("removeStatus", SynapseUtil.getPropertyRemoveStatus());

        // Suite data and actions are only processed when license and configuration checks passed.
        // Otherwise the template receives only msgErrors, isAdmin, atl_token and removeStatus.
        if (msgErrors.isEmpty())
        {
            // The "upgrade" key is set only when the service reports an upgrade; otherwise it is
            // absent from the map.
            if (service.isUpgrade())
            {
                paramMap.put("upgrade", "true");
            }

            // A null or empty action only clears the summary fields. An unknown non-empty action
            // falls through every branch and leaves them unset.
            if (StringUtils.isEmpty(action))
            {
                paramMap.put("currentSummary", null);
                paramMap.put("summary", null);
            }
            else if (action.equals(ACTION_CREATE))
            {
                // Creates a suite named by the sanitized "summary" parameter in the "Project"
                // container under this project's key.
                service.createTestSuite(SynapseUtil.removeBadSymbols(request.getParameter("summary")), "Project", project.getKey());
                // After any action the form keys are set to null, so the re-rendered form is
                // empty.
                paramMap.put("act", null);
                paramMap.put("summary", null);
                paramMap.put("currentSummary", null);
            }
            else if (action.equals(ACTION_UPDATE))
            {
                // "currentSummary" names the existing suite and "summary" its new name. The
                // current user is passed along with the project container and key.
                service.updateTestSuite(SynapseUtil.removeBadSymbols(request.getParameter("currentSummary")),
                                        SynapseUtil.removeBadSymbols(request.getParameter("summary")),
                                        "Project",
                                        project.getKey(),
                                        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
                paramMap.put("act", null);
                paramMap.put("currentSummary", null);
                paramMap.put("summary", null);
            }
            else if (action.equals(ACTION_DELETE))
            {
                // Deletes the suite named by "currentSummary" in this project's container, passing
                // true as the last argument to deleteTestSuite.
                service.deleteTestSuite(SynapseUtil.removeBadSymbols(request.getParameter("currentSummary")),
                                        "Project",
                                        project.getKey(),
                                        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
                                        true);
                paramMap.put("act", null);
                paramMap.put("currentSummary", null);
                paramMap.put("summary", null);
            }

            paramMap.put("issuePanelKey", "test_suite_issue_panel");
            // The custom design property reaches the template as it is stored.
            String css = properties.getString("com.zalviria.jira.plugin.synapse.custom.design");
            log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + css);
            paramMap.put("customDesign", css);
            paramMap.put("projectKey", SynapseUtil.removeBadSymbols(project.getKey()));
            paramMap.put("projectId", project.getId());
            // Built after any action above, so the list already reflects this request's change.
            List testSuites = getTestSuites(project);
            paramMap.put("testSuites", testSuites);
            paramMap.put("testCaseStates", ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap());

            String showTcInfo = SynapseUtil.removeBadSymbolsLimit(properties.getString("com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info"));
            log.debug("show linked tcs info: " + showTcInfo);
            paramMap.put("showTcInfo", showTcInfo);

            // Maps each sanitized test case key to the HTML-encoded names of its fix versions,
            // each encoded with a limit of 100.
            Map fixVersions = new HashMap();

            log.debug("going to parse fix versions");
            if(testSuites != null && !testSuites.isEmpty())
            {
                log.debug("test suites list exists with size " + testSuites.size());
                for(int i = 0; i < testSuites.size(); i++)
                {
                    List testCases = ((TestSuiteVO) testSuites.get(i)).getTestcases();
                    if(testCases != null && !testCases.isEmpty())
                    {
                        log.debug("test cases list exists with size " + testCases.size());
                        for(Iterator it = testCases.iterator(); it.hasNext();)
                        {
                            Issue tc = (Issue) it.next();
                            List currFixVersions = new ArrayList();
                            for(Iterator it2 = tc.getFixVersions().iterator(); it2.hasNext();)
                            {
                                Version version = (Version) it2.next();
                                currFixVersions.add(SynapseUtil.htmlEncodeStrLimit(version.getName(), 100));
                            }
                            log.debug("put fix versions " + currFixVersions + " for issue " + tc.getKey());
                            // A test case listed in several suites gets a single entry, because
                            // each later put replaces the value under the same key.
                            fixVersions.put(SynapseUtil.removeBadSymbols(tc.getKey()), currFixVersions);
                            log.debug("Test Case Status icon URL is: " + tc.getStatusObject().getIconUrl());
                            log.debug("Test Case Status icon URL html is: " + tc.getStatusObject().getIconUrlHtml());
                        }
                    }
                }
            }


            // One status list serves every suite. It comes from the workflow of the first test
            // case in the first suite that has any, and the break stops the search there. With no
            // test cases in any suite, "statuses" is never put.
            if(testSuites != null && !testSuites.isEmpty())
            {
                log.debug("test suites list exists");
                for(int i = 0; i < testSuites.size(); i++)
                {
                    List testCases = ((TestSuiteVO) testSuites.get(i)).getTestcases();
                    if(testCases != null && !testCases.isEmpty())
                    {
                        WorkflowManager workflowManager = JiraComponentCache.getWorkflowManager2();
                        log.debug("testCases(0) = " + ((Issue) testCases.get(0)).getKey());
                        List statuses = workflowManager.getWorkflow((Issue) testCases.get(0)).getLinkedStatusObjects();

                        paramMap.put("statuses", statuses);
                        break;
                    }
                }
            }

            paramMap.put("fixVersions", fixVersions);
            paramMap.put("tsLabelName", SynapseUtil.getTestSuiteField().getName().toString());
            paramMap.put("tcLabelName",
                         JiraComponentCache.getConstantsManager2()
                                           .getIssueTypeObject(JiraComponentCache.getApplicationProperties2()
                                                                                 .getString("com.zalviria.jira.plugin.synapse.testcase.name"))
                                           .getName().toString());
            OperationQueue manager = OperationQueue.getInstance();
            Map mapProgress = new HashMap();
            Map mapTCsChangeNo = new HashMap();
            Map mapTCsChangeYes = new HashMap();
            PropertySet ps = null;
            PropertySet psStatusChangeNo = null;
            PropertySet psStatusChangeYes = null;
            PropertySet psTemp = null;
            // Both property sets use entity id 1 and differ only by entity name. Each property key
            // is projectKey + "_" + suite summary, and each value is a comma-separated list of
            // test case keys.
            psStatusChangeNo = getPropertySetForId(new Long("1"), "com.zalviria.synapse.tc.change.status.false");
            psStatusChangeYes = getPropertySetForId(new Long("1"), "com.zalviria.synapse.tc.change.status.true");
            Operation operation = null;
            Operation operationTemp = null;
            // testSuites comes from getTestSuites, which always returns a list, so this loop needs
            // no null check.
            for (Iterator it = testSuites.iterator(); it.hasNext();)
            {
                TestSuiteVO currTestSuite = (TestSuiteVO) it.next();

                if (psStatusChangeNo != null)
                {
                    List tcKeys = new ArrayList();
                    String currTestCaseKeys = "";
                    String currTCKey = "";

                    // Example: project ABC with suite Smoke reads key "ABC_Smoke". Text "T1,T2,T1"
                    // gives two entries, because a key already in the list after sanitizing is
                    // skipped.
                    if (psStatusChangeNo.exists(project.getKey() + "_" + currTestSuite.getSummary()))
                    {
                        currTestCaseKeys = psStatusChangeNo.getText(project.getKey() + "_" + currTestSuite.getSummary());
                        if (StringUtils.isNotBlank(currTestCaseKeys))
                        {
                            for (String currTCKeyTemp : currTestCaseKeys.split(","))
                            {
                                currTCKey = SynapseUtil.removeBadSymbols(currTCKeyTemp);
                                if(!tcKeys.contains(currTCKey))
                                {
                                    tcKeys.add(currTCKey);
                                }
                            }
                        }
                    }
                    // Suites with no stored keys get no map entry rather than an empty list.
                    if(!tcKeys.isEmpty())
                    {
                        mapTCsChangeNo.put(SynapseUtil.removeBadSymbols(currTestSuite.getSummary()), tcKeys);
                    }
                }

                // Same parsing as the block above, applied to the property set for changed status.
                if (psStatusChangeYes != null)
                {
                    List tcKeys = new ArrayList();
                    String currTestCaseKeys = "";
                    String currTCKey = "";

                    if (psStatusChangeYes.exists(project.getKey() + "_" + currTestSuite.getSummary()))
                    {
                        currTestCaseKeys = psStatusChangeYes.getText(project.getKey() + "_" + currTestSuite.getSummary());
                        if(StringUtils.isNotBlank(currTestCaseKeys))
                        {
                            for (String currTCKeyTemp : currTestCaseKeys.split(","))
                            {
                                currTCKey = SynapseUtil.removeBadSymbols(currTCKeyTemp);
                                if(!tcKeys.contains(currTCKey))
                                {
                                    tcKeys.add(currTCKey);
                                }
                            }
                        }
                    }
                    if(!tcKeys.isEmpty())
                    {
                        mapTCsChangeYes.put(SynapseUtil.removeBadSymbols(currTestSuite.getSummary()), tcKeys);
                    }
                }

                // Operations are looked up by the same "projectKey_summary" id. Only operations
                // below 100 percent are reported, so a finished or missing operation leaves no
                // entry. A suite at 40 percent maps to "40".
                operation = manager.getOperationById(project.getKey() + "_" + currTestSuite.getSummary());
                if (operation != null && operation.getPercent() < 100)
                {
                    mapProgress.put(SynapseUtil.removeBadSymbols(currTestSuite.getSummary()), SynapseUtil.removeBadSymbols(String.valueOf(operation.getPercent())));
                }
            }
            paramMap.put("noChangeTCByTS", mapTCsChangeNo);
            paramMap.put("yesChangeTCByTS", mapTCsChangeYes);
            paramMap.put("progress", mapProgress);
        }



        // When msgErrors is non-empty, the template receives only the four keys set before the
        // check.
        return descriptor.getHtml("view", paramMap);
    }

    @Override
    public boolean showPanel(BrowseContext ctx )
    {
        // Applies the same visibility rule as the test case field check: no field means hidden, an
        // empty association list means every project, and otherwise the project must be listed.
        CustomField testSuiteField = SynapseUtil.getTestSuiteField();

        if (testSuiteField == null)
        {
            return false;
        }

        boolean showPanel = false;
        List associatedProjects = testSuiteField.getAssociatedProjects();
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

    /**
     * Lists suites in a fixed order: global, then category (only when the project has a category),
     * then project. The same summary in two containers yields two separate entries. A null project
     * gives an empty list.
     */
    private List getTestSuites(Project project)
    {
        List testSuites = new ArrayList();

        if(project != null)
        {
            testSuites.addAll(buildTestSuiteVOs(project.getKey(), service.getTestSuitesByGlobal(), "Global"));
            ProjectCategory category;
            if((category = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(project)) != null)
            {
                testSuites.addAll(buildTestSuiteVOs(project.getKey(), service.getTestSuitesByCategory(category.getName()),
                                                    "Category"));
            }
            testSuites.addAll(buildTestSuiteVOs(project.getKey(), service.getTestSuitesByProject(project.getKey()),
                                                "Project"));
        }
        return testSuites;
    }


    /**
     * Builds one TestSuiteVO for each suite name, with test cases searched within projectKey.
     * Project suites are kept even when empty; global and category suites are kept only when their
     * test cases are non-null and non-empty.
     */
    private List buildTestSuiteVOs(String projectKey, List testSuiteNames, String container)
    {
        List testSuites = new ArrayList();
        TestSuiteVO testSuiteVO = null;
        List testcases = null;
        if(testSuiteNames != null && !testSuiteNames.isEmpty())
        {
            for(Iterator itr = testSuiteNames.iterator(); itr.hasNext();)
            {
                String summary = (String) itr.next();
                try
                {
                    // A SearchException is logged instead of thrown, so one failed search does not
                    // stop the tab from rendering.
                    testcases = testCaseUtil.findTestCasesInSuite(projectKey, summary);
                }
                catch(SearchException e)
                {
                    log.error(e);
                }
                // Project suites are listed even when empty; global and category suites only with test cases
                if(container.equals("Project"))
                {
                    testSuiteVO = new TestSuiteVO();
                    testSuiteVO.setSummary(summary);
                    testSuiteVO.setContainer(container);
                    testSuiteVO.setTestcases(testcases);
                    testSuites.add(testSuiteVO);
                }
                else if(testcases != null && !testcases.isEmpty())
                {
                    testSuiteVO = new TestSuiteVO();
                    testSuiteVO.setSummary(summary);
                    testSuiteVO.setContainer(container);
                    testSuiteVO.setTestcases(testcases);
                    testSuites.add(testSuiteVO);
                }

            }
        }
        return testSuites;
    }

    /**
     * Looks up an ofbiz-backed property set identified by entity name and id through
     * PropertySetManager.
     */
    private static PropertySet getPropertySetForId(Long id, String entityName)
    {
        Map args = new HashMap();
        args.put("entityName", entityName);
        args.put("entityId", id);
        return PropertySetManager.getInstance("ofbiz", args);
    }
}

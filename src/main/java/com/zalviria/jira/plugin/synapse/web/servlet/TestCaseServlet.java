/*
 * Clears or changes the status of all test cases in one test suite of a project. doService checks
 * the license and BROWSE permission first. For "clear" it deletes the two stored change-status
 * flags for the project key and suite name. For "change" it loads the suite's test cases and hands
 * a TestSuiteUpdateOperation to the shared OperationQueue, so the bulk update runs outside the
 * request. The reply body is always an empty JSON object, and the flags live in two OFBiz property
 * sets reached through getPropertySetForId.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseUtil.filterNonDigits;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.removeBadSymbols;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.TestCaseBulkUpdater;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestCaseServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final Log log = JiraComponentCache.getLogger(TestCaseServlet.class);
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    /**
     * Shared service fetched once when the class loads and used by every request.
     */
    private static TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
    private ProjectManager projectManager = JiraComponentCache.getProjectManager2();

    private static final String ACTION_CLEAR = "clear";
    private static final String ACTION_CHANGE = "change";

    public TestCaseServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        this.licenseStorageManager = licenseStorageManager;
    }

    protected void doGet(HttpServletRequest params, HttpServletResponse response) throws IOException {

        try {
            doService(params, response);
        } catch (JSONException e) {
            log.error(e);
        }
    }

    protected void doPost(HttpServletRequest params, HttpServletResponse response) throws IOException {
        try {
            doService(params, response);
        } catch (JSONException e) {
            log.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void doService(HttpServletRequest params, HttpServletResponse response) throws IOException, JSONException {
        final String action = removeBadSymbols(params.getParameter("action"));
        final String testSuite = removeBadSymbols(params.getParameter("testSuite"));
        final String projectId = filterNonDigits(params.getParameter("projectId"));
        
        // Both flag sets use the fixed entity id 1, so each one holds flags for all projects,
        // keyed as project key, underscore and suite name, for example PRJ_Smoke.
        PropertySet changeStatusFalse = getPropertySetForId(new Long(1), "com.zalviria.synapse.tc.change.status.false");
        PropertySet changeStatusTrue = getPropertySetForId(new Long(1), "com.zalviria.synapse.tc.change.status.true");

        final JSONObject result = new JSONObject();

        // Without both a suite and a project id nothing is done, and the empty reply is sent.
        if (isNotBlank(testSuite) && isNotBlank(projectId)) {
            final Project project = projectManager.getProjectObj(Long.valueOf(projectId));

            // check if licence validated
            if (!SynapseUtil.validateCustomFieldLicense(new ArrayList<String>(), licenseStorageManager)) {
                log.error("License invalid!");
                return;
            }

            // check if has permission
            if (project != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, project,
                    JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())) {
                log.error("No permission!");
                return;
            }
            // exists is checked before remove, so absent keys are left alone.
            if (action.equals(ACTION_CLEAR)) {
                if (changeStatusFalse.exists(project.getKey() + "_" + testSuite)) {
                    changeStatusFalse.remove(project.getKey() + "_" + testSuite);
                }
                if (changeStatusTrue.exists(project.getKey() + "_" + testSuite)) {
                    changeStatusTrue.remove(project.getKey() + "_" + testSuite);
                }
            } else if (action.equals(ACTION_CHANGE)) {
                final String status = removeBadSymbols(params.getParameter("status"));
                final String state = removeBadSymbols(params.getParameter("state"));
               
              
                // Test cases are fetched by suite name with "Project" and the project key as
                // arguments, for the logged-in user.
                List testCases = testSuiteService.getTestCasesByTestSuite(testSuite, "Project",
                        project.getKey(), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
                
                if (testCases != null && !testCases.isEmpty()) {
                    // At least one of status or state must be given; otherwise no update is
                    // queued.
                    if (isNotBlank(status) || isNotBlank(state)) {

                        final TestCaseBulkUpdater tccu = new TestCaseBulkUpdater();
                        TestSuiteUpdateOperation operation = new TestSuiteUpdateOperation(this,
                                project.getKey() + "_" + testSuite, tccu, project, testSuite, testCases, state, status);
                        // Both flags for this suite are removed before the new operation is
                        // queued.
                        if (changeStatusFalse.exists(project.getKey() + "_" + testSuite)) {
                            changeStatusFalse.remove(project.getKey() + "_" + testSuite);
                        }
                        if (changeStatusTrue.exists(project.getKey() + "_" + testSuite)) {
                            changeStatusTrue.remove(project.getKey() + "_" + testSuite);
                        }
                        // enqueueOperation only hands the work over, so the request returns before
                        // the updates are done; the operation's name is the same project_suite key
                        // used for the flags.
                        OperationQueue operationManager = OperationQueue.getInstance();
                        operationManager.enqueueOperation(operation);
                    }
                }
            }
        }

        response.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter pw = response.getWriter();
        pw.write(result.toString());
    }

    /**
     * Gets the OFBiz-backed property set whose entityName is the given type and whose entityId is
     * the given number, the two arguments the ofbiz provider reads.
     */
    private static PropertySet getPropertySetForId(Long issueId, String propertySetType) {
        Map map = new HashMap();
        map.put("entityName", propertySetType);
        map.put("entityId", issueId);
        return PropertySetManager.getInstance("ofbiz", map);
    }
}

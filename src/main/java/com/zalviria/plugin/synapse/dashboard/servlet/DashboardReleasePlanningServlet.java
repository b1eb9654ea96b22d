/*
 * Serves the release-planning dashboard's JSON data: after a permission check it fetches one page
 * of requirements or test cases, either by ad-hoc filter fields or by a saved filter, groups them
 * into columns and writes the result as text. doService dispatches on the "type" parameter to
 * doGetReqData or doGetTcData. Both call fillDefaultHeaderAndMap to pre-build status or priority
 * columns, then route each issue to a column through an id-to-column map, falling back to a
 * catch-all column that addDefaultMap creates on demand. The ordered header list and the lookup
 * map hold the same column maps, so adding an issue through one shows up in the other.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.zalviria.plugin.synapse.dashboard.model.SearchFilterItem;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

/**
 * Holds no per-request data in fields; each request builds its own header list, lookup map and
 * result object inside the methods.
 */
public class DashboardReleasePlanningServlet extends HttpServlet {

    private static final long serialVersionUID = -81680464139345852L;

    private static final Logger.Log log = JiraComponentCache.getLogger(DashboardReleasePlanningServlet.class);

    /**
     * The search services and the condition are created once per servlet instance and are shared
     * by every request it handles.
     */
    private RequirementSearch requirementSearchService = new RequirementSearch();

    private TestCaseSearcher testCaseSearchService = new TestCaseSearcher();

    private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();

    /**
     * Key of the catch-all column that receives issues no other column matches; when created, that
     * column is inserted at index 0 of the header list so it always comes first.
     */
    private static final String UNDEFINED_KEY = "0";

    /**
     * A JSONException from doService is only logged, and no body is written to the response in
     * that case.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            doService(request, response);
        } catch (JSONException e) {
            log.error(e);
        }
    }

    /**
     * Behaves exactly like doGet, so clients may use either method with the same parameters.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            doService(request, response);
        } catch (JSONException e) {
            log.error(e);
        }
    }

    /**
     * Clients detect failure by the presence of the "error" key, since every failing path returns
     * this object in place of the "header" and "pages" data.
     */
    private JSONObject getError(String message) throws JSONException {
        JSONObject retObject = new JSONObject();
        retObject.put("error", message);
        return retObject;
    }

    /**
     * Checks the dashboard permission for the logged-in user, then picks the data builder from the
     * "type" parameter ("req" for requirements, "tc" for test cases), and writes the resulting
     * JSON as the response body.
     */
    public void doService(HttpServletRequest request, HttpServletResponse response)
            throws JSONException, IOException {
        String type;
        JSONObject retObject = null;
        User currentUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        // The permission check comes before any request parameter is read, so a user without
        // access gets only the error object and no search runs.
        if (!allowedCondition.shouldDisplay(currentUser, null)) {
            log.error("No permission!");
            retObject = getError("No permission!");
        } else {
            // The parameter is assigned inside the condition; a missing or empty "type" yields an
            // error object rather than a default.
            if (StringUtils.isNotEmpty(type = request.getParameter("type"))) {
                if ("req".equals(type)) {
                    retObject = doGetReqData(request);
                } else if ("tc".equals(type)) {
                    retObject = doGetTcData(request);
                }
            } else {
                retObject = getError("No action type information in request");
            }
        }
        // Every branch funnels into this single write, so the response is produced in one place
        // whatever result was chosen.
        response.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter out = response.getWriter();
        out.write(retObject.toString());
        out.flush();
    }

    /**
     * Pre-builds columns for the "status" and "priority" orders, appending each to headerMap and
     * indexing it by id in map; any other order leaves both empty, so later routing sends every
     * issue to the catch-all column. For "status" it gathers the linked statuses of the workflow
     * for every project and relevant issue type, keeping the first occurrence of each id. Example:
     * two projects whose workflows both link Open and Closed give exactly two columns, Open then
     * Closed.
     */
    public void fillDefaultHeaderAndMap(List headerMap, Map map, SearchFilterItem filterItem,
            boolean testcase) {
        ProjectManager pm = JiraComponentCache.getProjectManager2();
        if (filterItem.getOrder().equals("status")) {
            JiraWorkflow wf = null;
            List tempStatusList = new ArrayList();
            List currentProjectIds = filterItem.getProjectIds();
            // A filter without project ids means all projects, so their ids are collected here to
            // widen the status search.
            if (currentProjectIds == null) {
                currentProjectIds = new ArrayList();
                List<Project> projects = pm.getProjectObjects();
                for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
                    Project project = (Project) iterator.next();
                    currentProjectIds.add(project.getId());
                }
            }
            for (Iterator iteratorProject = currentProjectIds.iterator(); iteratorProject
                    .hasNext();) {
                Long requestProjectId = (Long) iteratorProject.next();
                List<String> requestIssueTypeIds = null;
                // Test cases use the single test-case issue type; requirements may span several
                // types per project, looked up for each project separately.
                if (testcase) {
                    requestIssueTypeIds = new ArrayList<String>();
                    requestIssueTypeIds.add(SynapseUtil.getTestCaseIssueType().getId());
                } else {
                    requestIssueTypeIds = SynapseUtil.getRequirementIssueTypeIds(pm
                            .getProjectObj(requestProjectId), true);
                }
                // Projects for which no requirement issue types are returned contribute no
                // statuses.
                if (requestIssueTypeIds != null)
                    for (Iterator iteratorIssue = requestIssueTypeIds.iterator(); iteratorIssue
                            .hasNext();) {
                        String requestIssueTypeId = (String) iteratorIssue.next();
                        wf = JiraComponentCache.getWorkflowManager2().getWorkflow(requestProjectId,
                                requestIssueTypeId);
                        tempStatusList.addAll(wf.getLinkedStatusObjects());
                    }
            }
            for (Iterator iterator = tempStatusList.iterator(); iterator.hasNext();) {
                Status status = (Status) iterator.next();
                // Workflows shared between projects or issue types repeat statuses; the map check
                // keeps one column per status id.
                if (map.get(status.getId()) == null) {
                    Map tempMap = getHeader(status.getId(), status.getName());
                    headerMap.add(tempMap);
                    map.put(status.getId(), tempMap);
                }
            }
        } else if (filterItem.getOrder().equals("priority")) {
            // Priority columns come from the global priority list, so they do not depend on the
            // filtered projects.
            Collection<Priority> priorities = JiraComponentCache.getConstantsManager2()
                    .getPriorityObjects();
            for (Iterator iterator = priorities.iterator(); iterator.hasNext();) {
                Priority priority = (Priority) iterator.next();
                Map tempMap = getHeader(priority.getId(), priority.getName());
                headerMap.add(tempMap);
                map.put(priority.getId(), tempMap);
            }
        }
    }

    /**
     * Creates one column: its id and display name plus an empty issue list and an empty statistics
     * map, both filled later while issues are routed.
     */
    private Map getHeader(String id, String name) {
        Map retMap = new HashMap();
        List relateIssue = new ArrayList();
        Map statistic = new HashMap();
        retMap.put("id", id);
        retMap.put("name", name);
        retMap.put("issues", relateIssue);
        retMap.put("statistics", statistic);
        return retMap;
    }

    /**
     * The column label comes from the user's i18n text, and inserting at index 0 places the
     * catch-all column first even when it is created after the others.
     */
    private void addDefaultMap(List headerMap, Map map) {
        String name = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper().getText(
                "com.zalviria.synapse.issue.priority.undefined");
        Map tempMap = getHeader(UNDEFINED_KEY, name);
        headerMap.add(0, tempMap);
        map.put(UNDEFINED_KEY, tempMap);
    }

    /**
     * Builds the test-case grouping: searches a page of test cases, creates columns for the
     * requested order (status, priority, test case state or test suite), routes each issue into a
     * column, and counts issues per test case state within each column.
     */
    public JSONObject doGetTcData(HttpServletRequest request) throws JSONException {
        String filterId = request.getParameter("filterId");
        SearchFilterItem filterItem = new SearchFilterItem(request);
        String order = filterItem.getOrder();
        // pageId is a zero-based page number; a missing or unparsable value becomes page 0.
        Long pageId = SynapseUtil.parseLongOrNull(request.getParameter("pageId"));
        request.getParameter("issueInfo");
        int startIndex = (pageId == null) ? 0 : pageId.intValue();

        JSONObject retObj = new JSONObject();
        Map returnMap = null;
        try {
            // A blank filterId searches by the individual filter fields; otherwise filterId is
            // parsed with Long.parseLong as a saved filter id. Both paths use offset = page ×
            // configured test-case limit, e.g. page 3 with a limit of 25 starts at result 75 and
            // asks for 25 results.
            if (StringUtils.isBlank(filterId)) {
                // The test suite list is passed as an array, and a null list stays null rather
                // than becoming an empty array.
                returnMap = testCaseSearchService.searchTestCasesWithFilters(
                        filterItem.getProjectIds(), filterItem.getVersionIds(), filterItem
                                .getProjectComponents(), filterItem.getAssigneeName(), filterItem
                                .getReporterName(), (String[]) ((filterItem.getTestSuites() == null) ? null
                                : filterItem.getTestSuites().toArray(new String[0])),
                        filterItem.getTextValue(), filterItem.getTcissuetype(), startIndex
                                * DashboardConfig
                                        .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase"),
                        DashboardConfig
                                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase"));
            } else {
                returnMap = testCaseSearchService.getTestCasesFromFilter(Long
                        .parseLong(filterId), startIndex
                        * DashboardConfig
                                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase"),
                        DashboardConfig
                                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase"),
                        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
            }
        } catch (SearchException e) {
            // A failed search returns the error object immediately, so no partial header is sent.
            log.error("Search exception ot ReleasePanelRequirementServlet");
            return getError("Could not search throuhg issues, please check log file for details");
        }
        // The search result is read as a map holding the "issues" list and the "pages" value that
        // is passed through to the client unchanged.
        List issues = (List) returnMap.get("issues");
        List headerMap = new ArrayList();
        Map map = new HashMap();
        // Status and priority columns are built here; the two test-case-only orders below add
        // their own columns afterwards.
        fillDefaultHeaderAndMap(headerMap, map, filterItem, true);
        Map tempMap;
        Map keyMap = null;
        // Test case state columns get keys "1" to "n" in the order of the field's option list,
        // named by each entry's "value"; keyMap translates the entry's stored "key" to that column
        // key. Example: a list of three states gives columns "1", "2", "3", and an issue whose
        // state equals the second entry's "key" lands in column "2".
        if (order.equals("testcasestate")) {
            List statusList = ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap();
            keyMap = new HashMap();
            for (int i = 0; i < statusList.size(); i++) {
                String key = new Integer(i + 1).toString();
                String value = (String) ((Map) statusList.get(i)).get("value");
                tempMap = getHeader(key, value);
                headerMap.add(tempMap);
                map.put(key, tempMap);
                keyMap.put(((Map) statusList.get(i)).get("key"), key);
            }
        } else if (order.equals("testsuite")) {
            TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
            List<String> suites = testSuiteService.getTestSuitesByGlobal();
            for (Iterator iterator = suites.iterator(); iterator.hasNext();) {
                String suite = (String) iterator.next();
                tempMap = getHeader(suite, suite);
                headerMap.add(tempMap);
                map.put(suite, tempMap);
            }
            // Without project ids only the global suites become columns.
            if (filterItem.getProjectIds() != null) {
                for (Iterator iterator = filterItem.getProjectIds().iterator(); iterator.hasNext();) {
                    Long projectId = (Long) iterator.next();
                    Project project = JiraComponentCache.getProjectManager2().getProjectObj(
                            projectId);
                    GenericValue projectCategory = project.getProjectCategory();
                    // Projects without a category skip the category lookup but still add their own
                    // suites.
                    if (projectCategory != null) {
                        List<String> suites1 = testSuiteService.getTestSuitesByCategory(projectCategory
                                .getString("name"));
                        for (Iterator iterator1 = suites1.iterator(); iterator1.hasNext();) {
                            String suite = (String) iterator1.next();
                            if (map.get(suite) == null) {
                                tempMap = getHeader(suite, suite);
                                headerMap.add(tempMap);
                                map.put(suite, tempMap);
                            }
                        }
                    }
                    suites = testSuiteService.getTestSuitesByProject(project.getKey());
                    for (Iterator iterator1 = suites.iterator(); iterator1.hasNext();) {
                        String suite = (String) iterator1.next();
                        if (map.get(suite) == null) {
                            tempMap = getHeader(suite, suite);
                            headerMap.add(tempMap);
                            map.put(suite, tempMap);
                        }
                    }
                }
            }
        }
        // Routes each test case into the column matching its value for the chosen order; issues
        // with no value, or with a value not among the columns, fall through to the catch-all
        // column.
        for (Iterator iterator = issues.iterator(); iterator.hasNext();) {
            Issue issue = (Issue) iterator.next();
            Map returnTempMap = null;
            if (order.equals("status")) {
                returnTempMap = (Map) map.get(issue.getStatusObject().getId());
            } else if (order.equals("priority")) {
                if (issue.getPriorityObject() != null) {
                    returnTempMap = (Map) map.get(issue.getPriorityObject().getId());
                }
            } else if (order.equals("testcasestate")) {
                Object stateObj = issue
                        .getCustomFieldValue(SynapseUtil.getTestCaseStateField());
                if (stateObj != null) {
                    if (keyMap != null) {

                        // The stored state value is translated through keyMap to the numbered
                        // column key before the lookup.
                        returnTempMap = (Map) map.get((String) keyMap.get(stateObj.toString()));
                    } else {
                        returnTempMap = (Map) map.get(stateObj.toString());
                    }
                }
            } else if (order.equals("testsuite")) {
                Object tempObj = issue.getCustomFieldValue(SynapseUtil.getTestSuiteField());
                if (tempObj != null) {
                    // Only a suite field holding exactly one entry is placed in a suite column; an
                    // issue in several suites, or in none, goes to the catch-all column.
                    if (tempObj instanceof List) {
                        List value = (List) tempObj;
                        if (value.size() == 1) {
                            String key = null;
                            tempObj = value.get(0);
                            // Option entries are matched by their option value; any other entry by
                            // its string form.
                            if (tempObj instanceof Option)
                                key = ((Option) tempObj).getValue();
                            else
                                key = tempObj.toString();
                            returnTempMap = (Map) map.get(key);
                        }
                    }
                }
            } else {
                returnTempMap = null;
            }
            // The catch-all column is created only when the first unmatched issue appears, so it
            // is absent when every issue found a column.
            if (returnTempMap == null) {
                returnTempMap = (Map) map.get(UNDEFINED_KEY);
                if (returnTempMap == null) {
                    addDefaultMap(headerMap, map);
                    returnTempMap = (Map) map.get(UNDEFINED_KEY);
                }
            }
            List outGroupIssueList = (List) returnTempMap.get("issues");
            Map statisticsMap = (Map) returnTempMap.get("statistics");
            // Counts issues per test case state within the column, e.g. two issues in one state
            // and one in another give counts of 2 and 1 under their two state keys.
            String key = SynapseUtil.getTestCaseStateForIssue(issue);
            Integer num = (Integer) statisticsMap.get(key);
            if (num == null) {
                num = 1;
            } else {
                num = num + 1;
            }
            statisticsMap.put(key, num);
            log.debug("[DashboardReleasePlanningServlet] add '" + key + "' key with value "
                    + num);
            // Every routed test case is added with brief issue info; unlike the requirement data
            // there is no summary-only mode here.
            outGroupIssueList.add(SynapseUtil.getIssueInfo(issue.getKey(),
                    SynapseUtil.JsonOutputInfo.BREAF));
        }
        // The header list carries column order to the client; each column already holds its issues
        // and statistics.
        retObj.put("header", headerMap);
        retObj.put("pages", returnMap.get("pages"));
        return retObj;
    }

    /**
     * Builds the requirement grouping like doGetTcData, but only "status" and "priority" produce
     * columns, the order must come from the raw "order" parameter, and issueInfo=summary keeps the
     * counts while leaving the issue lists empty.
     */
    public JSONObject doGetReqData(HttpServletRequest request) throws JSONException {
        String filterId = request.getParameter("filterId");
        SearchFilterItem filterItem = new SearchFilterItem(request);
        String issueInfo = request.getParameter("issueInfo");
        boolean summaryInfo = "summary".equals(issueInfo);
        Long pageId = SynapseUtil.parseLongOrNull(request.getParameter("pageId"));
        // The order is read straight from the request rather than from SearchFilterItem, and a
        // blank value is rejected before any search runs.
        String order = request.getParameter("order");
        if (StringUtils.isBlank(order))
            return getError("Order was not provided");
        int startIndex = (pageId == null) ? 0 : pageId.intValue();
        JSONObject retObj = new JSONObject();
        Map returnMap = null;
        try {
            // Same paging as the test-case search but using the requirement limit, e.g. page 2
            // with a limit of 10 gives offset 20 and 10 results.
            if (StringUtils.isBlank(filterId)) {
                returnMap = requirementSearchService.searchRequirementsInProjectsOrAll(filterItem
                        .getProjectIds(), filterItem.getVersionIds(), filterItem
                        .getProjectComponents(), filterItem.getAssigneeName(), filterItem
                        .getReporterName(), filterItem.getTextValue(), startIndex
                        * DashboardConfig
                                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement"),
                        DashboardConfig
                                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement"),
                        null);
            } else {
                returnMap = requirementSearchService.getRequirementsByFilterAll(Long
                        .parseLong(filterId),
                        startIndex
                                * DashboardConfig
                                        .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement"),
                        DashboardConfig
                                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement"),
                        JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
            }
        } catch (SearchException e) {
            log.error("Search exception ot ReleasePanelRequirementServlet");
            return getError("Could not search throuhg issues, please check log file for details");
        }
        List issues = (List) returnMap.get("issues");
        List headerMap = new ArrayList();
        Map map = new HashMap();
        // Passing false selects the requirement issue types per project when building status
        // columns.
        fillDefaultHeaderAndMap(headerMap, map, filterItem, false);
        for (Iterator iterator = issues.iterator(); iterator.hasNext();) {
            Issue issue = (Issue) iterator.next();
            Map returnTempMap = null;
            // Requirements with no priority, or a status outside the pre-built columns, land in
            // the catch-all column.
            if (order.equals("status"))
                returnTempMap = (Map) map.get(issue.getStatusObject().getId());
            else if (order.equals("priority")) {
                if (issue.getPriorityObject() != null)
                    returnTempMap = (Map) map.get(issue.getPriorityObject().getId());
            }
            if (returnTempMap == null) {
                returnTempMap = (Map) map.get(UNDEFINED_KEY);
                if (returnTempMap == null) {
                    addDefaultMap(headerMap, map);
                    returnTempMap = (Map) map.get(UNDEFINED_KEY);
                }
            }
            List outGroupIssueList = (List) returnTempMap.get("issues");

            Map statisticsMap = (Map) returnTempMap.get("statistics");
            // Statistics are keyed by the value getTestCaseStateForIssue returns for each issue,
            // counted per column just as for test cases.
            String key = SynapseUtil.getTestCaseStateForIssue(issue);
            Integer num = (Integer) statisticsMap.get(key);
            if (num == null) {
                num = 1;
            } else {
                num = num + 1;
            }
            statisticsMap.put(key, num);

            // In summary mode the counts above are still updated, so the client gets per-column
            // totals without issue details.
            if (!summaryInfo) {
                outGroupIssueList.add(SynapseUtil.getIssueInfo(issue.getKey(),
                        SynapseUtil.JsonOutputInfo.BREAF));
            }
        }
        retObj.put("header", headerMap);
        retObj.put("pages", returnMap.get("pages"));
        return retObj;
    }

}

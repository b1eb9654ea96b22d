/*
 * Serves paged issue suggestions as JSON for an autocomplete field. The contextOf parameter picks
 * which issue types to search (bug types, test case and subtest types, or requirement types),
 * projectId limits the projects, and index and first drive paging. doService checks login, license
 * and browse permission and builds the type and project id lists. It then calls getIssue, which
 * runs a JQL search ordered by issue key and returns one page. The reply has the form {"index": n,
 * "issues": [{key, summary}]}, and the client sends index back to fetch the next page.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class IssueAutoCompleteServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Logger
     */
    private static final Log logger = JiraComponentCache.getLogger(IssueAutoCompleteServlet.class);
    
    /**
     * Supplied through the constructor and used by the license check in doService.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    
    /**
     * Context
     */
    private static final String DEFECT_COVERAGE_TYPE = "defectcoverage";
    
    private static final String TEST_CASE_TYPE = "testcase";
    
    private static final String REQUIREMENT_TYPE = "requirement";
    
    private static final String PARENT_REQUIREMENT_TYPE = "parentRequirement";
    
    /**
     * Recreated at the start of every getIssue call, so no clauses carry over from one search to
     * the next.
     */
    private JqlQueryBuilder jqlQueryBuilder;
    
    /**
     * Querying
     */
    private SearchService searchService = JiraComponentCache.getSearchService2();
    
    private User loggedInUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
    
    public IssueAutoCompleteServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        this.licenseStorageManager = licenseStorageManager;
    }
    
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        try {
            doService(req, resp);
        } catch (JSONException e) {
            logger.error(e);
        }
    }
    
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        try {
            doService(req, resp);
        } catch (JSONException e) {
            logger.error(e);
        }
    }
    
    public void doService(final HttpServletRequest req, final HttpServletResponse resp) throws JSONException, IOException {
        String context = SynapseUtil.removeBadSymbols(req.getParameter("contextOf"));
        // projectId is a comma-separated list, so "10000,10001" gives two ids. When the split
        // yields null or an empty array, every project is searched below.
        String[] projectId = StringUtils.split(SynapseUtil.removeBadSymbols(req.getParameter("projectId")), ",");
        IssueManager mgr = JiraComponentCache.getIssueManager2();
        final User currentUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        // Each failed check here and below returns without writing a response body.
        if (currentUser == null) {
            logger.error("User not logged!");
            return;
        }
        if(!SynapseUtil.validateCustomFieldLicense(new ArrayList<CustomField>(), licenseStorageManager)) {
            logger.error("License invalid!");
            return;
        }
        if (projectId != null && projectId.length > 0) {
            ProjectManager projectManager = JiraComponentCache.getProjectManager2();
            PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
            // The BROWSE check uses only the first listed project id.
            if(!permissionManager.hasPermission(Permissions.BROWSE, projectManager.getProjectObj(Long.parseLong(projectId[0])), currentUser)) {
                logger.error("No permission!");
                return;
            }
        }
        // new Boolean treats any value other than a case-insensitive "true", including a missing
        // one, as false.
        boolean first = new Boolean(req.getParameter("first"));
        int index = new Integer(req.getParameter("index"));
        List<Long> ids = new ArrayList<Long>();
        if (projectId != null && projectId.length > 0) {
            for (int i = 0; i < projectId.length; i++) {
                logger.debug("Filling project ids "+projectId[i]);
                ids.add(new Long(projectId[i]));
            }
        } else {
            logger.debug("Get all project for context");
            List<Project> projects = JiraComponentCache.getProjectManager2().getProjectObjects();
            for (Project project : projects) {
                ids.add(project.getId());
            }
        }
        if (ids.isEmpty())
            return;
        String filter = SynapseUtil.removeBadSymbols(req.getParameter("issue"));
        Issue issue = mgr.getIssueObject(filter);
        logger.debug("issue: "+filter);
        List<String> typeIds = new ArrayList<String>();
        // Unknown contexts leave typeIds empty. The bug and requirement contexts collect type ids
        // per project, so the same id may appear more than once.
        if (context.equals(DEFECT_COVERAGE_TYPE)) {
            for (Long i : ids) {
                Project project = JiraComponentCache.getProjectManager2().getProjectObj(i);
                typeIds.addAll(SynapseUtil.getBugIssueTypeIds(project));
            }
        } else if (context.equals(TEST_CASE_TYPE)) {
            // The test case type is left out only when subtests are in use and the given issue is
            // a bug. The subtest type is always included.
            if(!SynapseUtil.isUseSubtests() || issue == null || !SynapseUtil.isBug(issue.getIssueTypeObject().getId())) {
                typeIds.add(SynapseUtil.getTestCaseIssueType().getId());
            }
            typeIds.add(SynapseUtil.getSubtestIssueType().getId());
        } else if (context.equals(REQUIREMENT_TYPE)) {
            for (Long i : ids) {
                Project project = JiraComponentCache.getProjectManager2().getProjectObj(i);
                typeIds.addAll(SynapseUtil.getRequirementIssueTypeIds(project, true));
            }
        } else if (context.equals(PARENT_REQUIREMENT_TYPE)) {
            for (Long i : ids) {
                Project project = JiraComponentCache.getProjectManager2().getProjectObj(i);
                typeIds.addAll(SynapseUtil.getRequirementIssueTypeIds(project, false));
            }
        }
        // ind keeps the offset the client sent. For a follow-up request with index 20 and a limit
        // of 10, the search starts at 30, and ind lets the reply fall back to 20 if that page is
        // empty.
        int ind = index;
        if (!first) {
            index += DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field");
        }
        List<Issue> issues = new ArrayList<Issue>();
        try {
            issues.addAll(getIssue(ids, typeIds, index));
            // An empty page restores the offset that was sent, so the client stays at its last
            // position instead of moving past the end.
            if (issues.isEmpty())
                index = ind;
        } catch (SearchException e) {
            logger.error("Error while search issues",e);
        }
        logger.debug("Found issue: "+issues.size());
        JSONArray jsonIssues = new JSONArray();
        for (Issue i : issues) {
            JSONObject item = new JSONObject();
            // Keys pass through removeBadSymbols and summaries are HTML-encoded before they go
            // into the JSON.
            item.put("key", SynapseUtil.removeBadSymbols(i.getKey()));
            item.put("summary", SynapseUtil.htmlEncode(i.getSummary()));
            jsonIssues.put(item);
        }
        JSONObject json = new JSONObject();
        // The returned index is the offset of the page just served, and the client passes it back
        // as index on its next request.
        json.put("index", index);
        json.put("issues", jsonIssues);
        resp.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter w = resp.getWriter();
        w.write(json.toString());
    }
    
    private String validateString(final String in) {
        if (in.length() > 20)
            return in.substring(0, 20) + "...";
        else
            return in;
    }
    
    /**
     * Builds "issuetype in (...) and project in (...)" ordered by key ascending. The second
     * where() continues the same clause, so and() joins both conditions. One page is returned,
     * starting at index, with the configured dashboard limit as its size. A null issue list
     * becomes an empty list.
     */
    private List<Issue> getIssue(final List<Long> projects, final List<String> issueType, final int index) throws SearchException {
        jqlQueryBuilder = JqlQueryBuilder.newBuilder();
        jqlQueryBuilder.orderBy().issueKey(SortOrder.ASC);
        jqlQueryBuilder.where().issueType(issueType.toArray(new String[0]));
        jqlQueryBuilder.where().and().project(projects.toArray(new Long[0]));
        final User currentUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        // The search runs as the user logged in at call time, so the search service filters
        // results by that user's permissions.
        SearchResults searchResults = searchService.search(currentUser, jqlQueryBuilder.buildQuery(), new PagerFilter(index, DashboardConfig
                .getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field")));
        List<Issue> res = searchResults.getIssues();
        return res == null ? new ArrayList<Issue>() : res;
    }
}

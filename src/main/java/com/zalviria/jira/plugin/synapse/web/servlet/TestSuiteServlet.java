/*
 * Serves JSON to a project page: it checks the projectId parameter, the plugin license, the
 * logged-in user and BROWSE permission, then either answers an asynchronous statistics request or
 * returns one page of test plans. A stats request starts a background TpStatsThread named after
 * the project key and user name, later polls report its progress, and the finished chart data is
 * collected from the shared statsResults map. The thread's name is the map key, so doService and
 * the worker find each other only through that string. Separate helpers group test suites by
 * global, category and project scope and attach their test cases.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.project.panel.vo.TestSuiteVO;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TestSuiteServlet extends HttpServlet
{

    private static final long                serialVersionUID      = 1L;
    /**
     * Static, so it is resolved once when the class loads and is shared by every servlet instance
     * and request.
     */
    private static TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
    private static final Log           log                   = JiraComponentCache.getLogger(TestPlanServlet.class);
    /**
     * Shared across all requests. A stats worker stores its result here under its thread name,
     * "testsuite_query_stats_<projectKey>_<userName>". The next stats request for that id takes the result
     * out, so each result is returned once.
     */
    public static ConcurrentMap statsResults              = new ConcurrentHashMap();

    private User              currentUser;
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    /**
     * Used by buildTestSuiteVOs; the stats worker creates its own searcher instead of sharing this
     * one.
     */
    private TestCaseSearcher testCaseSearcher = new TestCaseSearcher();

    public TestSuiteServlet(ThirdPartyPluginLicenseStorageManager tpPluginLicenseStorageManager)
    {
        // Kept only for the license check in doService.
        this.licenseStorageManager = tpPluginLicenseStorageManager;
    }

    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException
    {
        try
        {
            // A JSONException is only logged here; since doService writes the body at its end, the
            // client then gets no JSON at all.
            doService(httpServletRequest, httpServletResponse);
        }
        catch (JSONException e)
        {
        	log.error(e);
        }
    }

    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException
    {
        try
        {
            // Same handling as doGet, so both verbs behave identically.
            doService(httpServletRequest, httpServletResponse);
        }
        catch (JSONException e)
        {
        	log.error(e);
        }
    }
    
    /**
     * Collects suites in a fixed order: global first, then the project's category when it has one,
     * then the project itself. Test cases are always searched within the given project's key,
     * whatever the suite's scope. A null project yields an empty list.
     */
    private List getTestSuites(Project project){
    	List testSuiteVOs = new ArrayList();
    	if (project != null)
    	{
    		testSuiteVOs.addAll(buildTestSuiteVOs(project.getKey(), testSuiteService.getTestSuitesByGlobal(), "Global"));
    		ProjectCategory projectCategory = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(project);
    		if (projectCategory != null){
    			testSuiteVOs.addAll(buildTestSuiteVOs(project.getKey(), testSuiteService.getTestSuitesByCategory(projectCategory.getName()), "Category"));
    		}
    		testSuiteVOs.addAll(buildTestSuiteVOs(project.getKey(), testSuiteService.getTestSuitesByProject(project.getKey()), "Project"));
    	}
    	return testSuiteVOs;
    }
    
    /**
     * Each suite name is searched for its test cases in the project. Suites in the "Project" group
     * are always listed, even with a null or empty test case list; "Global" and "Category" suites
     * are listed only when the search found at least one test case. Null or empty names give an
     * empty list.
     */
    private List<TestSuiteVO> buildTestSuiteVOs(String projectKey, List testSuiteNames, String group){
    	List testSuiteVOs = new ArrayList();
    	List testCaseVOs = null;
    	if (testSuiteNames != null && !testSuiteNames.isEmpty()){
    		for (Iterator iter = testSuiteNames.iterator(); iter.hasNext();){
    			String name = (String) iter.next();
    			try {
					testCaseVOs = testCaseSearcher.findTestCasesInSuite(projectKey, name);
				} catch (SearchException e) {
					log.error(e);
				}
				if (group.equals("Project")){
					TestSuiteVO testSuiteVO = new TestSuiteVO();
					testSuiteVO.setSummary(name);
					testSuiteVO.setContainer(group);
					testSuiteVO.setTestcases(testCaseVOs);
					testSuiteVOs.add(testSuiteVO);
				}
				else {
					if (testCaseVOs != null && !testCaseVOs.isEmpty()){
						// We need to add test suites in the case that there is at least 1 test case
						TestSuiteVO testSuiteVO = new TestSuiteVO();
						testSuiteVO.setSummary(name);
						testSuiteVO.setContainer(group);
						testSuiteVO.setTestcases(testCaseVOs);
						testSuiteVOs.add(testSuiteVO);
					}
				}
    		}
    	}
    	return testSuiteVOs;
    	
    }

    /**
     * Validation is ordered: a blank projectId, then the license, then the project or user lookup,
     * then permission. Only the first failing check takes effect.
     */
    public void doService(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws JSONException, IOException
    {
    	RequirementTreeService requirementTreeService = new RequirementTreeService();
    	
        JSONObject jsonObject = new JSONObject();
        // Starts as "finished"; only the stats branch switches it to "pending" while a worker is
        // still running.
        jsonObject.put("status", "finished");

        // the user is kept per request, the servlet instance is shared between requests
        User currentUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        this.currentUser = currentUser;
        String projectIdQuery = SynapseUtil.filterNonDigits(httpServletRequest.getParameter("projectId"));
        String page = SynapseUtil.filterNonDigits(httpServletRequest.getParameter("pageId"));
        log.debug("pageId:" + page);
        String actionType = SynapseUtil.removeBadSymbols(httpServletRequest.getParameter("actionType"));
        log.debug("actionType:" + actionType);
        log.debug("projectId:" + projectIdQuery);

        String strNumberTcToLoad = SynapseUtil.filterNonDigits(httpServletRequest.getParameter("numberTrToLoad"));
        log.debug("string numberTcToLoad: " + strNumberTcToLoad);
        // The default page size comes from the dashboard config limit. A positive numberTrToLoad
        // replaces it, so "25" gives 25, while blank or "0" keeps the configured limit.
        int numberTcToLoad = DashboardConfig.getLimit
        		("com.zalviria.jira.plugin.synapse.dashboard.config.limit.test.run.project.tab");
        if (StringUtils.isNotBlank(strNumberTcToLoad) && Integer.valueOf(strNumberTcToLoad) > 0)
        {
        	numberTcToLoad = Integer.valueOf(strNumberTcToLoad);
        }

        if (StringUtils.isBlank(projectIdQuery))
        {
            jsonObject.put("error", "Query parameter is null");
        }
        else if (!SynapseUtil.validateCustomFieldLicense(new ArrayList(), this.licenseStorageManager))
        {
            jsonObject.put("error", "Invalid license!");
        }
        else
        {
            Project project = JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(projectIdQuery));

            // A missing project or user is only logged; the response still goes out with status
            // "finished" and no error key.
            if ((project == null) || (currentUser == null))
            {
                if (currentUser == null)
                {
                	log.error("Can not find current user");
                }
                if (project == null)
                {
                	log.error("Can not find project " + projectIdQuery);
                }
            }
            else if (JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, project, currentUser))
            {
            	
            
            	// The stats branch writes its own response and returns, skipping the page search
            	// and the final write below.
            	if ("stats".equalsIgnoreCase(actionType))
                {
                    User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
                    if (user == null)
                    {
                    	log.error("User is null");
                    }
                    else
                    {
                        // The same string names the worker thread and its entry in statsResults,
                        // so repeated polls by one user for one project reach the same worker and
                        // result.
                        String operationId = "testsuite_query_stats_" + project.getKey() + '_' + user.getName();
                        log.debug("operation id " + operationId);
                        log.debug("check if result exists");
                        // A stored result means the worker has finished. It is returned once,
                        // marked finished, and removed so the next poll starts a fresh
                        // computation.
                        if (statsResults.containsKey(operationId))
                        {
                            log.debug("result exists");
                            jsonObject = (JSONObject) statsResults.get(operationId);
                            // ConcurrentHashMap holds no null values, so get returns null only if
                            // another request removed the entry between containsKey and get.
                            if (jsonObject == null)
                            {
                            	log.error("got result null");
                                jsonObject = new JSONObject();
                            }
                            jsonObject.put("status", "finished");
                            statsResults.remove(operationId);
                        }
                        else
                        {
                            log.debug("no result yet");
                            try
                            {
                                TpStatsThread t = null;
                                Thread[] tempArray = null;
                                // Walking up to the root group lets the recursive enumerate below
                                // see every thread in that group tree, not only this request's
                                // group.
                                ThreadGroup group = Thread.currentThread().getThreadGroup();
                                ThreadGroup topGroup = group;

                                /* traverse the ThreadGroup tree to the top */
                                while (group != null)
                                {
                                    topGroup = group;
                                    group = group.getParent();
                                }

                                /*
                                 * System thread count is growing and decreasing, so try to give enough space for our
                                 * thread array
                                 */
                                int estimatedSize = ManagementFactory.getThreadMXBean().getThreadCount();
                                int enumeratedSize;
                                do
                                {
                                    // The array is doubled before each try, because enumerate
                                    // silently drops threads beyond the array length. For example,
                                    // a reported count of 40 gives 80 slots; if exactly 80 are
                                    // returned, the array may have been full, so the loop retries
                                    // with 160.
                                    tempArray = new Thread[estimatedSize *= 2];
                                    enumeratedSize = topGroup.enumerate(tempArray, true);
                                    /*
                                     * Try again while the array was too small for all threads
                                     */
                                } while (enumeratedSize == estimatedSize);

                                for (Thread tempArray2 : tempArray)
                                {
                                    if (tempArray2 != null)
                                    {
                                        log.debug("thread " + tempArray2.getName());
                                    	// Any thread with this name is cast to TpStatsThread; a
                                    	// failing cast lands in the catch below.
                                    	if (tempArray2.getName().equals(operationId))
                                        {
                                            t = (TpStatsThread) tempArray2;
                                            break;
                                        }
                                    }
                                }
                                if (t == null)
                                {
                                    log.debug("thread does not exist");
                                    // With no running worker and no stored result, a new worker is
                                    // started. It stores its result only at the end of run, so
                                    // polls see it alive until then.
                                    t = new TpStatsThread(this, operationId, project, user);
                                    t.start();
                                    log.debug("first result: " + t.getProgress());
                                }
                                else
                                {
                                    log.debug("result: " + t.getProgress());
                                }
                                // Progress is reported only while the worker is alive. The status
                                // is "pending" either way, and a just-finished result is picked up
                                // on the next poll through the containsKey branch.
                                if (t.isAlive())
                                {
                                    log.debug("operation in progress: " + t.getProgress());
                                    jsonObject.put("progress", t.getProgress());
                                }
                                jsonObject.put("status", "pending");
                            }
                            catch (Exception e)
                            {
                            	log.error("Error getting statistics from thread");
                                // Any failure drops the stored result for this id; the response
                                // still carries "pending".
                                statsResults.remove(operationId);
                            }
                        }
                    }
                    log.debug("stats result: " + jsonObject.toString());
                    httpServletResponse.setContentType("plain/text; charset=\"utf-8\"");
                    PrintWriter writer = httpServletResponse.getWriter();
                    writer.write(jsonObject.toString());
                    return;
                }

                Map tmpObj = null;
                int pageNumber = 0;

                // pageId is 1-based and converted to a 0-based index. A blank value or "0" ends up
                // as page 0.
                if (StringUtils.isNotBlank(page))
                {
                    pageNumber = Integer.valueOf(page);
                    pageNumber--;
                }

                if (pageNumber < 0)
                {
                    pageNumber = 0;
                }

                try
                {
                    // The offset is page index times page size, so pageId 3 with a size of 20 asks
                    // for 20 plans starting at 40.
                    tmpObj = requirementTreeService.searchTestPlans(project.getKey(), pageNumber * numberTcToLoad, numberTcToLoad);
                }
                catch (SearchException ex)
                {
                	log.error("Error searching for Test Plans: ", ex);
                }

                List<Issue> issues = null;
                // Both "issues" and "pages" must be present before the issues are used, since
                // "pages" is copied into the response below.
                if (tmpObj != null && tmpObj.get("issues") != null && tmpObj.get("pages") != null)
                {
                    issues = (List<Issue>) tmpObj.get("issues");
                }
                if ( issues != null && !issues.isEmpty())
                {
                    log.debug("got test runs ");
                    JSONArray jsonArray = null;
                    jsonArray = new JSONArray();

                    JSONObject j = null;
                    Issue issue = null;
                    for (Iterator<Issue> issuesIterator = issues.iterator(); issuesIterator.hasNext();)
                    {
                        issue = issuesIterator.next();
                        j = new JSONObject();
                        // Text fields are HTML-encoded before going into the JSON. A blank
                        // description becomes "" and a null run-state value becomes "".
                        j.put("key", SynapseUtil.removeBadSymbols(issue.getKey()));
                        j.put("summary", SynapseUtil.htmlEncode(issue.getSummary()));
                        String description = SynapseUtil.htmlEncode(issue.getDescription());
                        j.put("description", StringUtils.isNotBlank(description) ? description : "");
                        j.put("statusIcon", issue.getStatusObject().getIconUrl());
                        j.put("statusName", issue.getStatusObject().getName());
                        Object state = issue.getCustomFieldValue(SynapseUtil.getTestRunStateField());
                        j.put("state", (state == null) ? "" : SynapseUtil.htmlEncode(state.toString()));

                        jsonArray.put(j);
                    }

                    // These keys are added only when at least one issue was found; otherwise the
                    // response carries only status.
                    jsonObject.put("issues", jsonArray);
                    jsonObject.put("pages", tmpObj.get("pages"));
                    jsonObject.put("removeStatus", SynapseUtil.getPropertyRemoveStatus());                    
                }
            }
            else
            {
                log.error("No permission!");
                // Sent together with status "finished" by the final write below.
                jsonObject.put("error", "No permission!");
            }
        }

        // Final write for every non-stats path, including the error responses above.
        httpServletResponse.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter writer = httpServletResponse.getWriter();
        log.debug(jsonObject.toString());
        writer.write(jsonObject.toString());
        writer.flush();
    }

    /**
     * Background worker that counts test cases per state across the issues returned by
     * findAllTestRuns for one project and user. It then turns the counts into percentages and
     * stores the result in statsResults under its own name.
     */
    static class TpStatsThread extends Thread
    {

        /**
         * Number of test case entries handled so far, not a percentage; doService reports it to
         * the client while the thread is alive.
         */
        private long                     progress = 0;
        private Project                  project;
        private User                     user;
        private final Log       log      = JiraComponentCache.getLogger(TpStatsThread.class);
        private TestSuiteServlet            servlet;

        public TpStatsThread(TestSuiteServlet servlet, String name, Project project, User user)
        {
            // The name is the operation id built in doService, which is how later polls locate
            // this thread.
            super(name);
            this.project = project;
            this.user = user;
            this.progress = 0;
        }

        public void run()
        {
            List<Issue> issues = null;
            RequirementTreeService requirementTreeService = new RequirementTreeService();
            TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
            // Open runs read each test case's current state, while closed runs read a stored
            // snapshot. Both feed the same per-state totals in totalJSON.
            progress = 0;
            JSONObject jsonObject = new JSONObject();

            log.debug("start thread for project " + project.getKey());
            try
            {
                issues = requirementTreeService.findAllTestRuns(project.getKey(), user);
                if (issues != null && !issues.isEmpty())
                {
                    log.debug("got all test runs ");
                    Collection tcKeys = null;
                    PropertySet ps = null;
                    Issue issue = null;
                    JSONObject totalJSON = new JSONObject();
                    String testCaseState = null;
                    double totalInProjects = 0;
                    String totalTCs = null;
                    List<Issue> testCases = null;
                    for (Iterator iterator = issues.iterator(); iterator.hasNext();)
                    {
                        issue = (Issue) iterator.next();
                        // test run open
                        if (!issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
                        {
                            tcKeys = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil
                                    .getTestCaseField());
                            log.debug("adding test cases");
                            try{
                                // The test case keys from the run's custom field are passed as a
                                // String array, with both leading arguments null.
                                testCases = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(null, null, (String[])tcKeys.toArray(new String[0]), user);
                            }
                            catch(SearchException e)
                            {
                            	log.error(e);
                            }
                            log.debug("test run open");
                        
                            if (testCases != null && !testCases.isEmpty())
                            {
                                // Every test case found adds to the grand total, matching the one
                                // count per case added to totalJSON below.
                                totalInProjects += testCases.size();
                            	log.debug("Test Plan " + issue.getKey() + " has " + testCases.size() + " Test Cases");
                                for (Iterator iterator2a = testCases.iterator(); iterator2a.hasNext();)
                                {
                                    progress++;

                                    testCaseState = SynapseUtil.getTestCaseStateInTestRun(issue, (Issue) iterator2a
                                                    .next());
                                    // The HTML-encoded apostrophe form is normalised, so both open
                                    // and closed runs count under the same "Can't Test" key.
                                    if (testCaseState.equals("Can&#39;t Test"))
                                    {
                                        testCaseState = "Can't Test";
                                    }
                                    JSONObject st = null;
                                    // Each state key maps to {color, amount}: the first occurrence
                                    // creates it with amount 1, and later ones increment it.
                                    if (!totalJSON.has(testCaseState))
                                    {
                                        st = new JSONObject();
                                        st.put("color", ChangeSynapseTestCaseFactory.getColor(testCaseState));
                                        st.put("amount", 1);
                                    }
                                    else
                                    {
                                        st = totalJSON.getJSONObject(testCaseState);
                                        st.put("amount", st.getInt("amount") + 1);
                                    }
                                    totalJSON.put(testCaseState, st);
                                }
                            }
                        }
                        else
                        {
                            // test run closed
                            log.debug("test run closed");
                            // For a closed run, each key in the "com.zalviria.synapse.testrundata"
                            // property set holds one test case's stored JSON text.
                            ps = SynapseUtil.getPropertySetForId(issue.getId(),
                                    "com.zalviria.synapse.testrundata");
                            tcKeys = ps.getKeys();
                            JSONObject stTmp = null;
                            int amountTC = 0;
                            if (tcKeys != null && !tcKeys.isEmpty())
                            {
                                for (Iterator iterator2 = tcKeys.iterator(); iterator2.hasNext();)
                                {
                                    // Progress is incremented before parsing, so blank, unparsable
                                    // and skipped entries still count toward it.
                                    progress++;
                                    stTmp = new JSONObject();

                                    totalTCs = ps.getText((String) iterator2.next());
                                    if (StringUtils.isNotBlank(totalTCs))
                                    {
                                        try
                                        {
                                            stTmp = new JSONObject(totalTCs);
                                            // Only entries with a "key" different from the run's
                                            // own key are counted; an entry lacking "key" is
                                            // ignored.
                                            if (stTmp.has("key")
                                                    && !issue.getKey().equalsIgnoreCase(stTmp.getString("key")))
                                            {
                                                amountTC++;
                                                testCaseState = SynapseUtil.htmlEncode(stTmp
                                                        .getString("testCaseState"));
                                                if (StringUtils.isBlank(testCaseState))
                                                {
                                                    // A blank stored state is counted as "In Progress".
                                                    testCaseState = "In Progress";
                                                }
                                                if (testCaseState.equals("Can&#39;t Test"))
                                                {
                                                    testCaseState = "Can't Test";
                                                }
                                                JSONObject st = null;
                                                if (!totalJSON.has(testCaseState))
                                                {
                                                    st = new JSONObject();
                                                    st.put("color", ChangeSynapseTestCaseFactory
                                                            .getColor(testCaseState));
                                                    st.put("amount", 1);
                                                }
                                                else
                                                {
                                                    st = totalJSON.getJSONObject(testCaseState);
                                                    st.put("amount", st.getInt("amount") + 1);
                                                }
                                                totalJSON.put(testCaseState, st);
                                            }
                                        }
                                        catch (JSONException e)
                                        {
                                            // A malformed stored entry is logged and skipped; the
                                            // remaining entries are still processed.
                                            log.error(e);
                                        }
                                    }
                                }
                                log.debug("Test Plan " + issue.getKey() + " has " + amountTC
                                        + " Test Cases");
                                totalInProjects += amountTC;
                            }
                        }
                    }
                    // Turns raw counts into shares of the grand total: "count" keeps the raw
                    // number, and "amount" becomes a percentage rounded half-up to one decimal.
                    // For example, 3 of 8 gives 37.5 and 1 of 3 gives 33.3, so the shares need not
                    // sum to exactly 100. Every state key was created alongside an increase of
                    // totalInProjects, so the divisor is never zero when this loop runs.
                    for (Iterator keysIterator = totalJSON.keys(); keysIterator.hasNext();)
                    {
                        String tmpKey = (String) keysIterator.next();
                        JSONObject tmpObj2 = null;
                        tmpObj2 = totalJSON.getJSONObject(tmpKey);
                        tmpObj2.put("count", tmpObj2.getInt("amount"));
                        tmpObj2.put("amount", (new BigDecimal((tmpObj2.getDouble("amount") * 100) / totalInProjects)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
                        totalJSON.put(tmpKey, tmpObj2);
                    }
                    log.debug("chart datas" + totalJSON.toString());
                    jsonObject.put("chartDatas", totalJSON);
                    // The total is a whole count, so the double is cast back to int.
                    jsonObject.put("total", (int) totalInProjects);
                }
                else
                {
                	log.debug("test runs null or empty");
                }
            }
            catch (Exception e)
            {
            	// A failure is logged, and the thread still stores whatever it built, so polling
            	// ends rather than waiting forever.
            	log.error(e);

            }
            // This is the only place the result is published. When no test runs were found the
            // stored object is empty, and doService then returns just status "finished".
            TestSuiteServlet.statsResults.put(getName(), jsonObject);
            log.debug("finish thread for project " + project.getKey());
        }

        /**
         * @return the progress
         */
        public long getProgress()
        {
            // Reads the counter as updated by the worker; no total is known in advance, so clients
            // see a running count rather than a fraction.
            log.debug("getting prgress: " + progress);
            return progress;
        }
    }
}

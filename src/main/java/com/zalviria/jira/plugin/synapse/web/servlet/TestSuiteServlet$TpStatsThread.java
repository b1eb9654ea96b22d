package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.opensymphony.module.propertyset.PropertySet;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Background worker that counts the test cases of every test plan in one project by state. It
 * stores per-state shares under its own thread name in TestSuiteServlet.statsResults.
 */
class TestSuiteServlet$TpStatsThread extends Thread
{

    /**
     * The number of test cases processed so far. Polling requests read it through getProgress
     * while run is still counting.
     */
    private long                     progress = 0;
    private Project                  project;
    private User                     user;
    private final Log       log      = JiraComponentCache.getLogger(TestSuiteServlet$TpStatsThread.class);
    private TestSuiteServlet            servlet;

    public TestSuiteServlet$TpStatsThread(TestSuiteServlet servlet, String name, Project project, User user)
    {
        super(name);
        this.project = project;
        this.user = user;
        this.progress = 0;
    }

    /**
     * The result is always stored at the end, even when there are no plans or an exception occurs.
     * A failed run therefore still ends the client's polling, with an empty object.
     */
    public void run()
    {
        List<Issue> issues = null;
        RequirementTreeService requirementTreeService = new RequirementTreeService();
        TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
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
                            testCases = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(null, null, (String[])tcKeys.toArray(new String[0]), user);
                        }
                        catch(SearchException e)
                        {
                        	log.error(e);
                        }
                        log.debug("test run open");
                        
                        if (testCases != null && !testCases.isEmpty())
                        {
                            // A test case counts toward the total only after the search succeeds.
                            // Its state is tallied in the loop below.
                            totalInProjects += testCases.size();
                        	log.debug("Test Plan " + issue.getKey() + " has " + testCases.size() + " Test Cases");
                            for (Iterator iterator2a = testCases.iterator(); iterator2a.hasNext();)
                            {
                                progress++;

                                testCaseState = SynapseUtil.getTestCaseStateInTestRun(issue, (Issue) iterator2a
                                                .next());
                                // The encoded apostrophe is turned back so this state shares one
                                // key with the same state from closed plans.
                                if (testCaseState.equals("Can&#39;t Test"))
                                {
                                    testCaseState = "Can't Test";
                                }
                                JSONObject st = null;
                                // totalJSON maps each state name to {color, amount}. The first
                                // occurrence creates the entry and later ones add 1.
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
                        ps = SynapseUtil.getPropertySetForId(issue.getId(),
                                "com.zalviria.synapse.testrundata");
                        tcKeys = ps.getKeys();
                        JSONObject stTmp = null;
                        int amountTC = 0;
                        if (tcKeys != null && !tcKeys.isEmpty())
                        {
                            for (Iterator iterator2 = tcKeys.iterator(); iterator2.hasNext();)
                            {
                                progress++;
                                stTmp = new JSONObject();

                                totalTCs = ps.getText((String) iterator2.next());
                                if (StringUtils.isNotBlank(totalTCs))
                                {
                                    try
                                    {
                                        stTmp = new JSONObject(totalTCs);
                                        // Entries with no "key", or with the plan's own key, are
                                        // skipped and do not count toward amountTC.
                                        if (stTmp.has("key")
                                                && !issue.getKey().equalsIgnoreCase(stTmp.getString("key")))
                                        {
                                            amountTC++;
                                            testCaseState = SynapseUtil.htmlEncode(stTmp
                                                    .getString("testCaseState"));
                                            // A blank stored state is counted as "In Progress".
                                            if (StringUtils.isBlank(testCaseState))
                                            {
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
                                        // An entry that cannot be parsed is logged and skipped. It
                                        // has already been counted in progress.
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
                // Each amount becomes a percentage of all counted test cases, rounded half-up to
                // one decimal, and the raw figure is kept as "count". For example, 3 of 8 gives
                // 37.5. Every entry in totalJSON also raised totalInProjects, so the divisor is
                // never zero here.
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
                // The total is always a whole number, because only integer counts were added.
                jsonObject.put("total", (int) totalInProjects);
            }
            else
            {
            	log.debug("test runs null or empty");
            }
        }
        catch (Exception e)
        {
        	log.error(e);

        }
        TestSuiteServlet.statsResults.put(getName(), jsonObject);
        log.debug("finish thread for project " + project.getKey());
    }

    /**
     * @return the progress
     */
    public long getProgress()
    {
        log.debug("getting prgress: " + progress);
        return progress;
    }
}

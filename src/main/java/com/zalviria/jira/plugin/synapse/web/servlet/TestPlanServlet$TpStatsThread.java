package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Thread collecting test case state statistics over the test plans of a project.
 * 
 */
class TestPlanServlet$TpStatsThread extends Thread
{

	private long progress = 0;

	private Project project;
	private User user;
	private String state;
	private final Logger.Log log = JiraComponentCache.getLogger(TestPlanServlet$TpStatsThread.class);
	private TestPlanServlet servlet;

	public TestPlanServlet$TpStatsThread(TestPlanServlet servlet, String name, Project project, User user, String state)
	{
		super(name);
		this.project = project;
		this.user = user;
		this.state = state;
		progress = 0;
	}

	@Override
	public void run()
	{
		RequirementTreeService requirementTreeService = new RequirementTreeService();
		TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
		progress = 0;
		JSONObject jsonResult = new JSONObject();
		
		try
		{
			List<Issue> testRuns = null;
			// Using for TP open/Closed
			log.debug("start thread for project " + project.getKey());
			if (state.equalsIgnoreCase("Open"))
			{
				testRuns = requirementTreeService.findOpenTestRuns(project.getKey(), user);
			}
			else if (state.equalsIgnoreCase("Closed"))
			{
				testRuns = requirementTreeService.findClosedTestRuns(project.getKey(), user);
			}
			else
			{
				testRuns = requirementTreeService.findAllTestRuns(project.getKey(), user);
			}
			if (testRuns == null || testRuns.isEmpty())
			{
				log.debug("test runs null or empty");
			}
			else
			{
				log.debug("got all test runs ");
				JSONObject statsData = new JSONObject();
				JSONObject testCaseData = null;
				double totalTCs = 0;
				List<Issue> testCases = null;
				
				for (Issue tp : testRuns)
				{
					// get Test Cases for testplan
					Collection<String> keys = SynapseUtil.getStringCollectionFromCustomField(tp, SynapseUtil.getTestCaseField());

					List<String> list = new ArrayList<String>(keys);
					Collection<String> testCaseField = SynapseUtil.getStringCollectionFromCustomField(tp, SynapseUtil.getTestCaseField());
					// get all test cases for this test plan
					log.debug("adding test cases");
					try
					{
						testCases = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(null, null, testCaseField.toArray(new String[] {}), user);
					}
					catch (SearchException e)
					{
						log.error(e);
					}
					log.debug("test run open");
					if (testCases == null || testCases.isEmpty())
					{
						continue;
					}
					totalTCs += testCases.size();
					log.debug("Test Plan " + tp.getKey() + " has " + testCases.size() + " Test Cases");
					for (Issue testCase : testCases)
					{
						progress += 1;
						Object stateValue = SynapseUtil.getTestCaseStateInTestRun(tp, testCase);
						String currentState = stateValue.equals("Can&#39;t Test") ? "Can't Test" : stateValue.toString();
						if (!statsData.has(currentState))
						{
							testCaseData = new JSONObject();
							testCaseData.put("color", ChangeSynapseTestCaseFactory.getColor(currentState));
							testCaseData.put("amount", 1);
						}
						else
						{
							testCaseData = statsData.getJSONObject(currentState);
							testCaseData.put("amount", testCaseData.getInt("amount") + 1);
						}
						statsData.put(currentState, testCaseData);
					}
				}

				Iterator<String> it = statsData.keys();

				while (it.hasNext())
				{
					String state = (String) it.next();

					testCaseData = statsData.getJSONObject(state);
					testCaseData.put("count", testCaseData.getInt("amount"));

					double percentage = testCaseData.getDouble("amount") * 100 / totalTCs;
					testCaseData.put("amount", new BigDecimal(percentage).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
					statsData.put(state, testCaseData);
				}

				log.debug("chart datas" + statsData.toString());

				jsonResult.put("chartDatas", statsData);
				jsonResult.put("total", (int) totalTCs);
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}

		TestPlanServlet.pendingResults.put(getName(), jsonResult);
		log.debug("finish thread for project " + project.getKey());
	}

	public long getProgress()
	{
		log.debug("getting prgress: " + progress);
		return progress;
	}
}

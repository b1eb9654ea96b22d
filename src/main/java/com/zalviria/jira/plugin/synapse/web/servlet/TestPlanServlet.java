/*
 * Serves a project's test plans as JSON: either one page of plans with their status and state, or,
 * for actionType "stats", per-state test case statistics computed in the background. The
 * statistics follow a polling protocol. The first request starts a TpStatsThread named with an
 * operation id built from the project key and user name. Later requests find that thread by name
 * and answer status "pending" with its progress. Once the thread has stored its result in the
 * static pendingResults map under that id, the next request returns it with status "finished" and
 * removes it, so each result is delivered once.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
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

/**
 * 
 * Servlet listing the test plans of a project and computing their statistics.
 * 
 */
public class TestPlanServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	private static final Logger.Log log = JiraComponentCache.getLogger(TestPlanServlet.class);
	// object to store operation results to be loaded on the client
	public static ConcurrentMap pendingResults = new ConcurrentHashMap();
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

	public TestPlanServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager)
	{
		this.licenseStorageManager = licenseStorageManager;
	}

	/**
	 * GET and POST share doService; a JSONException is only logged and not rethrown, so the client
	 * receives whatever was written before it, possibly nothing.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			doService(request, response);
		}
		catch (JSONException e)
		{
			log.error(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			doService(request, response);
		}
		catch (JSONException e)
		{
			log.error(e);
		}
	}

	/**
	 * Checks parameters, license, project and user, then BROWSE permission, in that order, adding
	 * the first failure as an "error" entry; only when all pass does it branch to the statistics
	 * poll or the paged list.
	 */
	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
	{
		RequirementTreeService requirementTreeService = new RequirementTreeService();
		
		JSONObject jsonResponse = new JSONObject();
		// Status starts as "finished" so error replies and the list reply need no other status;
		// only the stats branch sets "pending".
		jsonResponse.put("status", "finished");
		
		// get logged user
		User loggedInUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		// Get current project
		String projectId = SynapseUtil.filterNonDigits(request.getParameter("projectId"));
		// the state of test plan to search: all, open, closed.
		String tpState = SynapseUtil.removeBadSymbols(request.getParameter("tpState"));
		// get the page of search test plans
		String pageId = SynapseUtil.filterNonDigits(request.getParameter("pageId"));
		log.debug("pageId:" + pageId);
		String actionType = SynapseUtil.removeBadSymbols(request.getParameter("actionType"));
		log.debug("actionType:" + actionType);
		log.debug("projectId:" + projectId);
		String strNumberTcToLoad = SynapseUtil.filterNonDigits(request.getParameter("numberTrToLoad"));
		log.debug("string numberTcToLoad: " + strNumberTcToLoad);
		// get default number of items per page.
		int numberPerPage = DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.test.run.project.tab");
		// A positive numberTrToLoad replaces the configured page size, so numberTrToLoad=50 gives
		// 50 plans per page; a blank value or "0" keeps the default.
		if (StringUtils.isNotBlank(strNumberTcToLoad) && Integer.valueOf(strNumberTcToLoad) > 0)
		{
			numberPerPage = Integer.valueOf(strNumberTcToLoad);
		}
		// Both parameters are required even for the stats branch, although that branch may replace
		// tpState with a stored per-user value.
		if (StringUtils.isBlank(projectId) || StringUtils.isBlank(tpState))
		{
			jsonResponse.put("error", "Query parameter is null");
		}
		else
		{
			if (SynapseUtil.validateCustomFieldLicense(new ArrayList<String>(), licenseStorageManager) == false)
			{
				jsonResponse.put("error", "Invalid license!");
			}
			else
			{
				ProjectManager pm = JiraComponentCache.getProjectManager2();
				Project project = pm.getProjectObj(Long.parseLong(projectId));

				// A missing project or user falls to the else branch, which only logs, so the
				// reply carries just status "finished".
				if (project != null && loggedInUser != null)
				{
					PermissionManager pmgr = JiraComponentCache.getPermissionManager2();
					if (!pmgr.hasPermission(Permissions.BROWSE, project, loggedInUser))
					{
						log.error("No permission!");
						jsonResponse.put("error", "No permission!");
					}
					else
					{
						if ("stats".equalsIgnoreCase(actionType))
						{
							// get current logged in user for use in statistic thread.
							User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

							if (user == null)
							{
								log.error("User is null");
							}
							else
							{
								// One id per project and user: it names the worker thread and keys
								// pendingResults, so repeated polls by the same user for the same
								// project reach the same computation.
								String operationId = "query_stats_" + project.getKey() + '_' + user.getName();
								log.debug("operation id " + operationId);
								// look in pending results
								log.debug("check if result exists");
								// A stored result means the worker has finished; removing it after
								// returning it makes the next stats request start a fresh
								// computation.
								if (pendingResults.containsKey(operationId))
								{
									log.debug("result exists");
									jsonResponse = (JSONObject) pendingResults.get(operationId);
									// ConcurrentHashMap holds no null values, so get returns null
									// only if another request removed the entry after containsKey.
									if (jsonResponse == null)
									{
										log.error("got result null");
										jsonResponse = new JSONObject();
									}

									jsonResponse.put("status", "finished");
									// do not store results anymore
									pendingResults.remove(operationId);
								}
								else
								{
									log.debug("no result yet");
									TpStatsThread tpStatsThread = null;
									// check if the thread is still running (when result is not grabbed)
									try
									{
										// The search starts from the root thread group so a worker
										// started from any request thread is found.
										ThreadGroup tg = Thread.currentThread().getThreadGroup();
										ThreadGroup ptg;
										while ((ptg = tg.getParent()) != null)
										{
											tg = ptg;
										}

										Thread[] tarray;
										ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
										int origNumThreads = mbean.getThreadCount();
										int n = 0;
										// grow the array until all threads fit into it
										do
										{
											// The shift doubles origNumThreads on every pass, and
											// a completely filled array may mean threads were cut
											// off, so the loop retries with a larger one; with 40
											// live threads the first array holds 80, enumerate
											// returns 40 and the loop stops.
											tarray = new Thread[origNumThreads <<= 1];
										} while ((n = tg.enumerate(tarray, true)) == tarray.length);

										Thread[] threads = tarray;
										for (Thread tp : threads)
										{
											if (tp != null)
											{
												log.debug("thread " + tp.getName());
												// The cast holds only while no other thread carries
												// this operation id as its name.
												if (tp.getName().equals(operationId))
												{
													tpStatsThread = (TpStatsThread) tp;
													break;
												}
											}
										}

										// if thread does not exist, start one
										if (tpStatsThread == null)
										{
											log.debug("thread does not exist");
											// A state saved in the application properties under
											// this key plus the user name overrides the tpState
											// parameter for the new computation.
											String state = JiraComponentCache.getApplicationProperties2().getString(
													"com.zalviria.jira.plugin.synapse.testplan.state" + user.getName());
											if (state != null)
											{
												tpState = state;
											}

											// start a new thread that get the statistics
											tpStatsThread = new TpStatsThread(this, operationId, project, user, tpState);
											tpStatsThread.start();
											log.debug("first result: " + tpStatsThread.getProgress());
										}
										else
										{
											log.debug("result: " + tpStatsThread.getProgress());
										}

										// if thread is alive, we will add the progress
										if (tpStatsThread.isAlive())
										{
											// number of test cases processed so far
											log.debug("operation in progress: " + tpStatsThread.getProgress());
											// Progress is reported only while the worker is alive.
											jsonResponse.put("progress", tpStatsThread.getProgress());
										}
										// Status is "pending" even if the worker has just
										// finished, because its result is taken from
										// pendingResults on the next poll.
										jsonResponse.put("status", "pending");
									}
									catch (Exception e)
									{
										// On any failure the stored result for this id is dropped
										// and the reply keeps status "finished" with no data.
										log.error("Error getting statistics from thread");
										pendingResults.remove(operationId);
									}
								}
							}
							log.debug("stats result: " + jsonResponse.toString());
							PrintWriter pw = null;
							response.setContentType("plain/text; charset=\"utf-8\"");
							pw = response.getWriter();
							pw.write(jsonResponse.toString());
							return;
						}
						Map<String, Object> searchResult = null;
						List<Issue> testPlans = null;
						int pageOffset = 0;
						// pageId is 1-based: pageId=3 with 20 per page gives offset 2 and start
						// index 40; a blank pageId or "0" gives the first page.
						if (StringUtils.isNotBlank(pageId))
						{
							pageOffset = Integer.valueOf(pageId) - 1;
						}
						if (pageOffset < 0)
						{
							pageOffset = 0;
						}
						try
						{
							// A SearchException is logged and leaves searchResult null, so the
							// reply carries only the status.
							searchResult = requirementTreeService.searchTestPlans(project.getKey(), pageOffset * numberPerPage, numberPerPage);
						}
						catch (SearchException e)
						{
							log.error("Error searching for Test Plans: ", e);
						}
						// Both "issues" and "pages" must be present; an empty plan list also
						// yields a reply with only the status.
						if (searchResult != null && searchResult.get("issues") != null && searchResult.get("pages") != null)
						{
							testPlans = (List<Issue>) searchResult.get("issues");
							if (testPlans != null && !testPlans.isEmpty())
							{
								log.debug("got test runs ");

								JSONObject curentTP = null;
								JSONArray jsonTPs = new JSONArray();
								String description = null;
								String tpTransition = "";
								Object stateValue = null;
								
								for (Issue tp : testPlans)
								{
									curentTP = new JSONObject();
									// Summary and description are HTML-encoded; a blank
									// description becomes an empty string so the key is always
									// present.
									curentTP.put("key", SynapseUtil.removeBadSymbols(tp.getKey()));
									curentTP.put("summary", SynapseUtil.htmlEncode(tp.getSummary()));
									description = SynapseUtil.htmlEncode(tp.getDescription());
									curentTP.put("description", StringUtils.isNotBlank(description) ? description : "");
								
									curentTP.put("statusIcon", tp.getStatusObject().getIconUrl());
									curentTP.put("statusName", tp.getStatusObject().getName());
									// The plan's state comes from the test run state custom field;
									// an unset value gives an empty string.
									stateValue = tp.getCustomFieldValue(SynapseUtil.getTestRunStateField());
									tpTransition = stateValue == null ? "" : SynapseUtil.htmlEncode(stateValue.toString());
									curentTP.put("state", tpTransition);
									jsonTPs.put(curentTP);
								}
								jsonResponse.put("issues", jsonTPs);
								jsonResponse.put("pages", searchResult.get("pages"));
								jsonResponse.put("removeStatus", SynapseUtil.getPropertyRemoveStatus());
							}
						}
					}
				}
				else
				{
					if (loggedInUser == null)
					{
						log.error("Can not find current user");
					}
					if (project == null)
					{
						log.error("Can not find project " + projectId);
					}
				}
			}
		}

		PrintWriter pw = null;
		response.setContentType("plain/text; charset=\"utf-8\"");
		pw = response.getWriter();
		log.debug(jsonResponse.toString());
		pw.write(jsonResponse.toString());
		pw.flush();
	}

	/**
	 * Thread collecting test case state statistics over the test plans of a project.
	 * 
	 */
	static class TpStatsThread extends Thread
	{

		/**
		 * Number of test cases processed so far, summed over all runs and not reset between them;
		 * request threads read it through getProgress while run increases it.
		 */
		private long progress = 0;

		private Project project;
		private User user;
		private String state;
		private final Logger.Log log = JiraComponentCache.getLogger(TpStatsThread.class);
		private TestPlanServlet servlet;

		/**
		 * The thread name is the operation id, and run stores its result under getName(), so the
		 * poll finds both the thread and the result by the same key.
		 */
		public TpStatsThread(TestPlanServlet servlet, String name, Project project, User user, String state)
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
			// Fetches the project's test runs for the requested state, counts each test case's
			// state within each run, then turns the counts into percentages. A result is always
			// stored, as an empty JSON object when no runs exist or an exception occurs.
			RequirementTreeService requirementTreeService = new RequirementTreeService();
			TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
			progress = 0;
			JSONObject jsonResult = new JSONObject();
		
			try
			{
				List<Issue> testRuns = null;
				// Using for TP open/Closed
				log.debug("start thread for project " + project.getKey());
				// Any state other than Open or Closed, compared case-insensitively, selects all
				// test runs.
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
							// A test case listed in two runs is counted in both, and totalTCs
							// counts it twice as well, so percentages stay consistent.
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
							// The encoded-apostrophe form of "Can't Test" is mapped to the plain
							// text so both forms count under one key.
							Object stateValue = SynapseUtil.getTestCaseStateInTestRun(tp, testCase);
							String currentState = stateValue.equals("Can&#39;t Test") ? "Can't Test" : stateValue.toString();
							// Each distinct state gets one entry holding its colour, fixed when
							// the state is first seen, and amount, the number of its test cases.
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

					// Second pass: count keeps the raw number and amount becomes its share of
					// totalTCs in percent, rounded half-up to one decimal; 3 of 7 test cases gives
					// 42.857..., stored as 42.9 with count 3.
					Iterator<String> it = statsData.keys();

					while (it.hasNext())
					{
						String state = (String) it.next();

						testCaseData = statsData.getJSONObject(state);
						testCaseData.put("count", testCaseData.getInt("amount"));

						// totalTCs is positive here, because a state entry exists only after at
						// least one test case was counted.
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

			// Placed after the catch so every run leaves a result, even after a failure; the next
			// stats poll returns and removes it.
			TestPlanServlet.pendingResults.put(getName(), jsonResult);
			log.debug("finish thread for project " + project.getKey());
		}

		/**
		 * Called by request threads while the worker runs; the value is a running count of test
		 * cases, not a percentage.
		 */
		public long getProgress()
		{
			log.debug("getting prgress: " + progress);
			return progress;
		}
	}
}

/*
 * Serves the JSON that a test plan's test-case tab loads, answering GET and POST alike through
 * doService. After a license check and a browse-permission check, a request either lists test
 * cases or, with act=stats, polls for chart statistics. An open plan is listed from a live, paged
 * search of its test cases and subtests. A closed plan is listed from JSON snapshots kept in a
 * property set, and both listings read per-case results from a second property set. Statistics
 * come from a TpStatsThread named after the plan and user, which stores its result in the shared
 * statsResults map; the first poll starts the thread and answers pending, and a later poll takes
 * the stored result out of the map and answers finished.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.FieldSnapshot;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TestCaseTPTabServlet extends HttpServlet {

	private static final Log logger = JiraComponentCache.getLogger(TestCaseTPTabServlet.class);

	/**
	 * A single instance per servlet, shared by all requests; it is used only to find the bugs
	 * linked to each listed test case.
	 */
	private BugService bugService = new BugService();

	/**
	 * Holds finished statistics, keyed by the stats thread name, such as
	 * project_tp_query_stats_TP-1_admin. Each TpStatsThread puts its result here when run ends,
	 * and doService removes the entry when it hands the result out. An entry therefore lives from
	 * the end of a computation until the next poll for it.
	 */
	public static ConcurrentMap statsResults = new ConcurrentHashMap();

	/**
	 * Passed to the license check that runs on every request; a failed check records an error, and
	 * that error blocks the listing.
	 */
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
	/**
	 * Package-visible so that TpStatsThread can reach it through its servlet reference and load
	 * the snapshots of a closed test run.
	 */
	TestCaseSnapshotService snapshotService;

	/**
	 * Only these two collaborators come in through the constructor; the other helpers are created
	 * here or reached statically through JiraComponentCache.
	 */
	public TestCaseTPTabServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager,
			TestCaseSnapshotService snapshotService) {
		this.licenseStorageManager = licenseStorageManager;
		this.snapshotService = snapshotService;
	}

	/**
	 * A JSONException from doService is only printed, not turned into an error response; an
	 * IOException propagates to the container.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			doService(req, resp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handled the same way as doGet, so both methods accept the same parameters and give the same
	 * answers.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			doService(req, resp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one JSON object and writes it as the response body. Errors from the license and
	 * permission checks go under errors and stop all further work, and a missing test plan yields
	 * an empty object. Otherwise the body holds issues, pages and removeStatus. For act=stats it
	 * holds only a status of pending or finished, plus progress or the chart data.
	 */
	@SuppressWarnings("rawtypes")
	public void doService(HttpServletRequest req, HttpServletResponse resp) throws JSONException, IOException {
		JSONObject results = new JSONObject();
		JSONArray errors = new JSONArray();
		TestCaseSearcher searcher = new TestCaseSearcher();
		// Text parameters pass through removeBadSymbols, while pageId and limit keep only their
		// digits. A value such as 2a becomes 2, and a value with no digits becomes empty.
		String issueKey = SynapseUtil.removeBadSymbols(req.getParameter("issueKey"));
		String pageId = SynapseUtil.filterNonDigits(req.getParameter("pageId"));
		String assignee = SynapseUtil.removeBadSymbols(req.getParameter("assignee"));
		String assigneeDisplayName = SynapseUtil.removeBadSymbols(req.getParameter("assigneeDisplayName"));
		String state = SynapseUtil.removeBadSymbols(req.getParameter("state"));
		String actionType = SynapseUtil.removeBadSymbols(req.getParameter("act"));
		String numberTcToLoad = SynapseUtil.filterNonDigits(req.getParameter("limit"));

		logger.debug("issue key: " + issueKey);
		logger.debug("page id: " + pageId);
		logger.debug("assignee: " + assignee);
		logger.debug("assignee name: " + assigneeDisplayName);
		logger.debug("state: " + state);
		logger.debug("actionType: " + actionType);
		logger.debug("string numberTcToLoad: " + numberTcToLoad);

		// The page size defaults to the configured panel limit, and a positive limit parameter
		// replaces it. For example, limit=25 gives 25, while limit=0 or a limit with no digits
		// keeps the configured value.
		int limit = DashboardConfig
				.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel");

		if (StringUtils.isNotBlank(numberTcToLoad) && Integer.valueOf(numberTcToLoad) > 0)
			limit = Integer.valueOf(numberTcToLoad);

		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		// A null plan skips every check below, and the response is then an empty JSON object.
		Issue testPlan = issueManager.getIssueObject(issueKey);

		// Validate license
		List<String> tcIds = new ArrayList<String>();
		// The license check runs before the plan is examined, but its error is reported only when
		// a plan was found.
		boolean hasValidLicense = SynapseUtil.validateCustomFieldLicense(tcIds, licenseStorageManager);
		if (!hasValidLicense) {
			logger.error("License invalid!");
			errors.put("Invalid license!");
		}

		if (testPlan != null) {
			// Requires BROWSE on the plan's project for the logged-in user; without it an error is
			// recorded and nothing is listed.
			if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, testPlan.getProjectObject(),
					JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())) {
				logger.error("No permission!");
				errors.put("No permission!");
			}
			if (errors.length() == 0) {
				List<String> tcKeys = new ArrayList<String>();
				// While the plan is open, tcKeys comes from the test case custom field. Once the
				// plan's status equals the closed status, it comes from the keys of the
				// testrundata property set. Only the open listing below uses it.
				if (!testPlan.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())) {
					Collection<String> tcSet = SynapseUtil.getStringCollectionFromCustomField(testPlan,
							SynapseUtil.getTestCaseField());
					tcKeys = new ArrayList<String>(tcSet);
				} else {
					PropertySet ps;
					Collection<String> tcSet = (ps = SynapseUtil.getPropertySetForId(testPlan.getId(),
							"com.zalviria.synapse.testrundata")).getKeys();
					tcKeys = new ArrayList<String>(tcSet);
				}
				JSONArray array = new JSONArray();
				JSONObject temp = null;
				// Holds per-case results for this plan, keyed by test case key; both listings read
				// testCaseResults from here.
				PropertySet ps = SynapseUtil.getPropertySetForId(testPlan.getId(),
						"com.zalviria.synapse.testrundataresults");
				// Statistics requests write their own response and return inside this block, so
				// none of the listing code runs for them.
				if ("stats".equalsIgnoreCase(actionType)) {
					logger.debug("getting statistics for test plan");
					User logged = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
					// The id joins the plan key and the user name, so each user gets a separate
					// computation and result for each plan. For plan TP-1 and user admin it is
					// project_tp_query_stats_TP-1_admin. The same id serves as the thread name and
					// as the statsResults key.
					String name = "project_tp_query_stats_" + testPlan.getKey() + '_' + logged.getName();
					logger.debug("operation id " + name);
					logger.debug("check if result exists");
					if (!statsResults.containsKey(name)) {
						logger.debug("no result yet");
						// Look for a stats thread already running for this operation
						TpStatsThread tpt = null;
						// Climbs to the root thread group, so the search below sees every thread
						// in the JVM and not only those in the request thread's group.
						ThreadGroup root = Thread.currentThread().getThreadGroup();
						ThreadGroup parente;
						while ((parente = root.getParent()) != null)
							root = parente;

						ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

						// The buffer starts at twice the live thread count and doubles again while
						// enumerate fills it completely, since a full buffer may have dropped
						// threads. With 40 threads it holds 80 slots, and it grows to 160 only if
						// all 80 were filled.
						int estimatedSize = threadBean.getThreadCount();
						Thread[] slackList = null;
						int listSize;
						do
							slackList = new Thread[estimatedSize <<= 1];
						while ((listSize = root.enumerate(slackList, true)) == estimatedSize);
						Thread threadList[];
						// The whole buffer is scanned and empty slots are skipped. The first
						// thread whose name equals the operation id is reused instead of starting
						// a second computation.
						int j = (threadList = slackList).length;
						for (int i = 0; i < j; i++) {
							Thread t = threadList[i];
							if (t != null) {
								logger.debug("thread " + t.getName());
								if (t.getName().equals(name)) {
									tpt = (TpStatsThread) t;
									break;
								}
							}
						}

						// A new thread is started only when no result is stored and no thread with
						// this name is found. A poll made while a computation is running therefore
						// joins it.
						if (tpt == null) {
							logger.debug("thread does not exist");
							tpt = new TpStatsThread(this, name, testPlan, logged);
							tpt.start();
							logger.debug("first result: " + tpt.getProgress());
						} else {
							logger.debug("result: " + tpt.getProgress());
						}

						// progress is added only while the thread is alive. The answer from this
						// branch is always pending, even when the thread has already finished; the
						// next poll then picks up the stored result.
						if (tpt.isAlive()) {
							logger.debug("operation in progress : " + tpt.getProgress());
							results.put("progress", tpt.getProgress());
						}
						results.put("status", "pending");
					} else {
						logger.debug("result exists");
						// The entry is removed after it is read, so the next stats request for
						// this plan and user starts a fresh computation.
						if ((results = (JSONObject) statsResults.get(name)) == null) {
							logger.debug("got result null");
							results = new JSONObject();
						}

						results.put("status", "finished");
						statsResults.remove(name);
					}
					logger.debug("stats result: " + results.toString());
					resp.setContentType("plain/text; charset=\"utf-8\"");
					PrintWriter result = resp.getWriter();
					result.write(results.toString());
					return;
				}

				if (!testPlan.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())) {
					if (!tcKeys.isEmpty()) {
						Map tcIssues = null;
						// pageId is one-based and must hold a number. For example, page 3 with a
						// limit of 20 asks the searcher for entries starting at offset 40.
						int currentPage = Integer.valueOf(pageId) - 1;
						int start = currentPage * limit;
						// The search result is a map. Its issues entry is the page of test cases
						// and subtests, filtered by the assignee and state parameters, and its
						// pages entry is passed to the client unchanged. If either entry is
						// missing, an error is returned instead.
						if ((tcIssues = searcher.searchTestCasesAndSubtestsByKeysFiltered(tcKeys.toArray(new String[] {}), start, limit,
								assignee, state)) != null && !tcIssues.isEmpty() && tcIssues.get("issues") != null
								&& tcIssues.get("pages") != null) {
							List<Issue> issues = (List<Issue>) tcIssues.get("issues");
							results.put("pages", tcIssues.get("pages"));

							List<Issue> individualTestCases = new ArrayList<Issue>();
							List<Issue> parentedSubtestCases = new ArrayList<Issue>();
							List<Issue> workList = new ArrayList();
							List<String> parentTcKeys = new ArrayList<String>();
							Map<Issue, List<Issue>> subtests = new HashMap<Issue, List<Issue>>();
							// Subtests are grouped in a map under their parent issue, and other
							// test cases are kept in page order. A parent key is recorded once for
							// each of its subtests.
							for (Issue issue : issues) {
								if (SynapseUtil.isSubtest(issue.getIssueTypeObject().getId())) {
									Issue parent = issue.getParentObject();
									parentTcKeys.add(parent.getKey());
									List<Issue> children = new ArrayList<Issue>();
									if (subtests.containsKey(parent)) {
										children = (List<Issue>) subtests.get(parent);
									}
									children.add(issue);
									subtests.put(parent, children);
								} else {
									individualTestCases.add(issue);
								}
							}
							// Parents are fetched again by key and used as map keys to collect
							// their subtests. Only subtests whose parent comes back from that
							// search are listed, grouped in the order the parents are returned.
							List<Issue> parents;
							if (!parentTcKeys.isEmpty()
									&& (parents = searcher.getTestCasesByKeys2(parentTcKeys.toArray(new String[] {})))
									!= null && !parents.isEmpty()) {
								for (Issue p : parents) {
									parentedSubtestCases.addAll(subtests.get(p));
								}
							}
							// The output order puts all top-level test cases first, followed by
							// the subtests grouped by parent.
							workList.addAll(individualTestCases);
							workList.addAll(parentedSubtestCases);
							workList = new ArrayList<Issue>(workList);
							if (!workList.isEmpty()) {
								for (int i = 0; i < workList.size(); i++) {
									// Each listed case gets one JSON object, with largely the same
									// keys that the closed-plan listing builds from snapshots.
									temp = new JSONObject();
									Issue issue = workList.get(i);

									// Issue key
									temp.put("key", SynapseUtil.removeBadSymbols(issue.getKey()));
									temp.put("summary",
											SynapseUtil.htmlEncodeStrLimit(issue.getSummary()));
									// A blank description is sent as an empty string rather than
									// left out.
									String desc = SynapseUtil.htmlEncode(issue.getDescription());
									if (StringUtils.isNotBlank(desc))
										temp.put("description", desc);
									else
										temp.put("description", "");

									// Fix Versions
									Collection<Version> versions = issue.getFixVersions();
									// Version names pass through htmlEncodeStrLimit with 100, and
									// the versions key is left out when the issue has none.
									if (versions != null && !versions.isEmpty()) {
										List<String> p = new ArrayList();
										for (Version version : versions) {
											p.add(SynapseUtil.htmlEncodeStrLimit(version.getName(), 100));
										}
										temp.put("versions", p);
									}

									JSONObject status = new JSONObject();
									status.put("icon", issue.getStatusObject().getIconUrl());
									status.put("name", issue.getStatusObject().getName());
									temp.put("status", status);

									// Test suite
									Collection<String> testSuiteIds = null;
									if ((testSuiteIds = SynapseUtil.getStringCollectionFromCustomField(issue,
											SynapseUtil.getTestSuiteField())) != null && !testSuiteIds.isEmpty()) {
										temp.put("testSuites", testSuiteIds);
									}

									// Assignee
									User assignee2 = null;
									// Assignee and reporter are sent as display names and left out
									// when unset, whereas the closed listing sends an empty string
									// instead.
									if ((assignee2 = issue.getAssigneeUser()) != null) {
										temp.put("assignee", assignee2.getDisplayName());
									} else {
										logger.debug("assignee for issue " + issue.getKey() + "is null");
									}

									// Reporter
									User reporter = null;
									if ((reporter = issue.getReporter()) != null) {
										temp.put("reporter", reporter.getDisplayName());
									} else {
										logger.debug("reporter for issue " + workList.get(i).getKey() + "is null");
									}

									// Parent
									if (SynapseUtil.isSubtest(issue.getIssueTypeObject().getId())) {
										// Only subtests carry a parent key.
										temp.put("parent", issue.getParentObject().getKey());
									}

									// Components
									Collection<ProjectComponent> components = workList.get(i).getComponentObjects();
									if (components != null && !components.isEmpty()) {
										List<String> p = new ArrayList();
										for (ProjectComponent component : components) {
											p.add(SynapseUtil.htmlEncodeStrLimit(component.getName(), 100));
										}
										temp.put("components", p);
									}

									// Test case results
									String tcResults = SynapseUtil
											.htmlEncode(ps.getText(issue.getKey()));
									// Results stored for this case are sent HTML-encoded, and an
									// empty string is sent when nothing is stored.
									if (TextUtils.stringSet(tcResults)) {
										temp.put("testCaseResults", tcResults);
									} else {
										temp.put("testCaseResults", "");
									}

									// Test case state
									String testCaseState = SynapseUtil.getTestCaseStateInTestRun(testPlan, issue);
									// The state comes back HTML-encoded, so the encoded apostrophe
									// is turned back into Can't Test before the colour lookup and
									// the response use the value.
									if (testCaseState.equals("Can&#39;t Test")) {
										testCaseState = "Can't Test";
									}
									temp.put("state", testCaseState);
									temp.put("color", ChangeSynapseTestCaseFactory.getColor(testCaseState.toString()));

									// Picks the comment with the latest creation date by a linear
									// scan; when two dates are equal, the earlier comment in the
									// list wins.
									Comment comment = null;
									List<Comment> comments = JiraComponentCache.getCommentManager2()
											.getComments(issue);
									if (comments != null && !comments.isEmpty()) {
										comment = comments.get(0);
										for (int j = 1; j < comments.size(); j++) {
											if (comment.getCreated().before(comments.get(j).getCreated())) {
												comment = comments.get(j);
											}
										}
									}

									if (comment != null) {
										Map<String, String> commentData = new HashMap();
										commentData.put("author", SynapseUtil.htmlEncode(comment.getAuthorFullName()));
										commentData.put("body", SynapseUtil.htmlEncode(comment.getBody()));
										// The same date is rendered twice: once in an ISO-style
										// form with a numeric zone offset, and once in a 12-hour
										// display form with an abbreviated month and an AM/PM
										// marker.
										commentData.put("isoDate",
												new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(comment.getCreated()));
										commentData.put("date",
												new SimpleDateFormat("dd/MMM/yy hh:mm aaa").format(comment.getCreated()));

										temp.put("lastComment", commentData);
									}

									// Requirement keys
									Collection<String> reqKeys = SynapseUtil.getStringCollectionFromCustomField(issue,
											SynapseUtil.getRequirementField());

									// get keys for test case requirements
									RequirementSearch reqSearch = new RequirementSearch();
									// The raw requirement keys are replaced by the keys of the
									// requirements the search actually returns, so keys it does
									// not find are dropped. If the search throws, the raw keys are
									// sent unchanged, and an empty list leaves reqKeys out.
									try {
										if (reqKeys != null && !reqKeys.isEmpty()) {
											List<Issue> evaluatedRequirements = reqSearch
													.getRequirementsByKeys2(reqKeys.toArray(new String[] {}));
											reqKeys = new ArrayList();
											if (evaluatedRequirements != null) {
												for (Issue r : evaluatedRequirements)
													reqKeys.add(r.getKey());
											}
										}
									} catch (SearchException e) {
										logger.error("Error query reqs for the test case", e);
									}
									if (reqKeys != null && !reqKeys.isEmpty()) {
										temp.put("reqKeys", reqKeys);
									}

									// get bugs for this test case
									List<Issue> bugs = null;

									// A failed bug search is logged, and the case is then listed
									// without bugKeys.
									try {
										bugs = bugService.getBugByTestCase(issue);
									} catch (SearchException e) {
										logger.error(e);
									}
									if (bugs != null && !bugs.isEmpty()) {
										// Bug keys are de-duplicated while keeping their
										// first-seen order, so a bug found twice is listed once.
										List<String> bugKeys = new ArrayList();
										// collect distinct bug keys
										for (Issue i2 : bugs) {
											String bugKey = SynapseUtil.removeBadSymbols(
													i2.getKey());
											if (!bugKeys.contains(bugKey)) {
												bugKeys.add(bugKey);
											}
										}
										temp.put("bugKeys", bugKeys);
									}
									temp.put("color", ChangeSynapseTestCaseFactory.getColor(testCaseState.toString()));
									array.put(temp);
								}
							}

						} else {
							// Only a failed or empty search reports this error; a plan with no
							// test case keys returns an empty issues array instead.
							results.put("error", "Could not find test cases");
						}
					}
				} else {
					// The closed listing reads the testrundata property set again, where each key
					// holds JSON text for one test case.
					Collection<String> tcSet;
					PropertySet snapshotPs;
					if ((tcSet = (snapshotPs = SynapseUtil.getPropertySetForId(testPlan.getId(),
							"com.zalviria.synapse.testrundata")).getKeys()) != null && !tcSet.isEmpty()) {

						// The plan's own key is removed from the set before pages are counted, and
						// it is also skipped in the loop. Pages round up: 45 keys with a limit of
						// 20 gives 2 full pages plus 1, so 3 pages.
						tcSet.remove(testPlan.getKey());
						int pages = tcSet.size() / limit;
						if (tcSet.size() % limit > 0) {
							pages++;
						}

						int currentPage = Integer.valueOf(pageId) - 1;
						results.put("pages", pages);

						// A page number past the last page leaves issues empty.
						if (currentPage < pages) {
							List<String> snapshotTestKeys = new ArrayList<String>(tcSet);
							temp = null;
							String snapShotData = null;
							String tcKey = null;

							logger.debug("snapshot keys: " + tcSet.toString());
							// The loop always starts at index 0 and stops at limit times the page
							// number, so page 2 with a limit of 20 covers the first 40 keys. Page
							// 1 instead covers every key. pages is then reported as 1, whatever
							// page was asked for.
							int end = limit * (currentPage + 1);
							results.put("pages", 1);
							// the first page loads every snapshot
							if (currentPage == 0)
								end = snapshotTestKeys.size();
							// Seek snapshots
							for (int k = 0; k < end; k++) {
								tcKey = (String) snapshotTestKeys.get(k);
								logger.debug("snapshot for tc key " + tcKey);
								snapShotData = snapshotPs.getText(tcKey);

								logger.debug("tc data: " + snapShotData);

								if (StringUtils.isNotBlank(snapShotData)
										&& !testPlan.getKey().equals(tcKey)) {
									temp = null;

									try {
										temp = new JSONObject();
										JSONObject snpshot = new JSONObject(snapShotData);
										// Snapshots without a key field are skipped.
										if (!snpshot.has("key")) {
											continue;
										}

										// The assignee filter applies only when both assignee and
										// assigneeDisplayName are given and neither is -1. The
										// snapshot's assignee field must then equal one of them,
										// ignoring case, and snapshots without that field are
										// dropped.
										if ((StringUtils.isNotBlank(assignee))
												&& (!assignee.equalsIgnoreCase("-1"))
												&& (StringUtils.isNotBlank(assigneeDisplayName))
												&& (!assigneeDisplayName.equalsIgnoreCase("-1"))) {
											if (snpshot.has("assignee")) {
												logger.debug(
														"json has assignee" + snpshot.getString("assignee"));
												if ((assignee.equalsIgnoreCase(snpshot.getString("assignee")))
														|| (assigneeDisplayName.equalsIgnoreCase(snpshot
																.getString("assignee")))) {
												} else {
													continue;
												}
											} else {
												logger.debug("json has not assignee");
												continue;
											}
										}

										String tcStateName = snpshot.getString("testCaseState");
										if (tcStateName == null) {
											tcStateName = "";
										}
										temp.put("state", tcStateName);
										temp.put("color", ChangeSynapseTestCaseFactory.getColor(tcStateName));

										// When a state filter is given (not blank and not -1),
										// snapshots with a blank state are always kept. Filter 0
										// keeps only those blank-state snapshots, and any other
										// filter also keeps states equal to it, ignoring case. For
										// example, filter Passed drops a Failed snapshot but keeps
										// Passed and blank ones.
										if (((StringUtils.isNotBlank(state)) && (!state.equalsIgnoreCase("-1")))
												&& !((!state.equals("0") || (!StringUtils.isNotBlank(tcStateName)))
														&& ((!StringUtils.isNotBlank(tcStateName))
																|| (state.equalsIgnoreCase(tcStateName))))) {
											continue;
										}

										temp.put("key", SynapseUtil.removeBadSymbols(snpshot.getString("key")));
										temp.put("summary",
												SynapseUtil.htmlEncodeStrLimit(snpshot.getString("summary")));
										String desc = SynapseUtil.htmlEncode(snpshot.getString("description"));
										if (StringUtils.isNotBlank(desc))
											temp.put("description", desc);
										else
											temp.put("description", "");

										JSONArray fixVersions;
										if ((fixVersions = snpshot.getJSONArray("fixVersions")) != null
												&& fixVersions.length() > 0) {
											List<String> p = new ArrayList();
											for (int h = 0; h < fixVersions.length(); h++) {
												p.add(SynapseUtil.htmlEncodeStrLimit(fixVersions.getString(h), 100));
											}
											temp.put("versions", p);
										}

										String statusName = snpshot.getString("status");
										// The status icon and name come from the status currently
										// defined under the stored name, not from the snapshot
										// itself.
										Status statusObj = JiraComponentCache.getConstantsManager2()
												.getStatusByName(statusName);
										JSONObject status = new JSONObject();
										status.put("icon", statusObj.getIconUrl());
										status.put("name", statusObj.getName());
										temp.put("status", status);

										// Components
										JSONArray components;
										if ((components = snpshot.getJSONArray("components")) != null
												&& components.length() > 0) {
											List<String> p = new ArrayList();
											for (int h = 0; h < components.length(); h++) {
												p.add(SynapseUtil.htmlEncodeStrLimit(components.getString(h), 100));
											}
											temp.put("components", p);
										}
										// Requirement keys
										JSONArray reqKeys;
										if ((reqKeys = snpshot.getJSONArray("requirementKeys")) != null
												&& reqKeys.length() > 0) {
											List<String> p = new ArrayList();
											for (int h = 0; h < reqKeys.length(); h++) {
												// Requirement and bug keys pass through
												// removeBadSymbols, as keys do in the open listing,
												// and are not HTML-encoded.
												p.add(SynapseUtil.removeBadSymbols(reqKeys.getString(h)));
											}
											temp.put("reqKeys", p);
										}

										// Bug keys
										JSONArray bugKeys;
										if ((bugKeys = snpshot.getJSONArray("bugKeys")) != null
												&& bugKeys.length() > 0) {
											List<String> p = new ArrayList();
											for (int h = 0; h < bugKeys.length(); h++) {
												p.add(SynapseUtil.removeBadSymbols(bugKeys.getString(h)));
											}
											temp.put("bugKeys", p);
										}

										// Test case results
										String tcResults = SynapseUtil
												.htmlEncode(ps.getText(tcKey));
										if (TextUtils.stringSet(tcResults)) {
											temp.put("testCaseResults", tcResults);
										} else {
											temp.put("testCaseResults", "");
										}

										temp.put("color", ChangeSynapseTestCaseFactory.getColor(tcStateName));

										// Test suite
										JSONArray testSuiteIds;
										if (snpshot.has("testSuites") && (testSuiteIds = snpshot
												.getJSONArray("testSuites")) != null) {
											Collection<String> testSuites = new ArrayList();
											for (int y = 0; y < testSuiteIds.length(); y++) {
												testSuites.add(testSuiteIds.getString(y));
											}
											temp.put("testSuites", testSuites);
										}

										// Assignee
										String assigneeValue = "";
										// The filter above matches on the snapshot's assignee
										// field, while the displayed value comes from
										// assigneeDisplayName. Assignee and reporter are always
										// present here, as empty strings when missing.
										if (snpshot.has("assigneeDisplayName"))
											assigneeValue = snpshot.getString("assigneeDisplayName");

										temp.put("assignee", StringUtils.isNotBlank(assigneeValue)
												? SynapseUtil.htmlEncode(assigneeValue) : "");

										// Reporter
										String reporterValue = "";
										if (snpshot.has("reporterDisplayName"))
											reporterValue = snpshot.getString("reporterDisplayName");

										temp.put("reporter", StringUtils.isNotBlank(reporterValue)
												? SynapseUtil.htmlEncode(reporterValue) : "");

										// Parent
										if (snpshot.has("parent")) {
											String parent = snpshot.getString("parent");
											temp.put("parent", StringUtils.isNotBlank(parent)
													? SynapseUtil.removeBadSymbols(parent) : "");
										}
										JSONObject lastComment;
										// The stored comment fields are HTML-encoded again here,
										// and both dates are taken as stored rather than formatted
										// from a date.
										if (snpshot.has("lastComment") && (lastComment = snpshot
												.getJSONObject("lastComment")) != null) {
											Map<String, String> comment1 = new HashMap();
											comment1.put("author",
													SynapseUtil.htmlEncode(lastComment.getString("authorFullName")));
											comment1.put("body", SynapseUtil.htmlEncode(lastComment.getString("body")));
											comment1.put("isoDate",
													SynapseUtil.htmlEncode(lastComment.getString("isoDate")));
											comment1.put("date", SynapseUtil.htmlEncode(lastComment.getString("date")));
											temp.put("lastComment", comment1);
										}

										array.put(temp);
									} catch (JSONException e) {
										// A JSON error in one snapshot is logged, and only that
										// entry is dropped.
										logger.error(e);
									}
								}
							}
						}
					}
				}
				// Both listings end here with the issues array and the remove status setting,
				// while requests stopped by errors get only errors.
				results.put("issues", array);
				results.put("removeStatus", SynapseUtil.getPropertyRemoveStatus());
			} else {
				results.put("errors", errors);
			}
		}
		logger.debug(results.toString());
		// The body is JSON text, although the content type says plain/text.
		resp.setContentType("plain/text; charset=\"utf-8\"");
		PrintWriter out = resp.getWriter();
		out.write(results.toString());
	}

	/**
	 * Computes, in the background, the statistics that a stats request polls for. It counts the
	 * plan's test cases by test-run state and by status, then turns the state counts into
	 * percentages. It publishes the result in statsResults under its thread name, which must equal
	 * the operation id that doService searches for.
	 */
	static class TpStatsThread
		extends Thread
	{
		private long progress;
		private Issue issue;
		private User user;
		private final Log logger = JiraComponentCache.getLogger(TpStatsThread.class);
		/**
		 * Kept so the thread can reach snapshotService when the test run is closed.
		 */
		private TestCaseTPTabServlet servlet;
  
		/**
		 * name becomes the thread name, and so the lookup key both in the thread search and in
		 * statsResults.
		 */
		public TpStatsThread(TestCaseTPTabServlet servlet, String name, Issue i, User user)
		{
			super(name);
			this.servlet = servlet;
			this.issue = i;
			this.user = user;
			this.progress = 0L;
		}
  
		@Override
		public void run() {
			logger.debug("start thread for issue " + this.issue.getKey());
			TestCaseSearcher v2 = new TestCaseSearcher();
			JSONObject jsonResp = new JSONObject();
			JSONObject chartDatas = new JSONObject();
			JSONObject states = new JSONObject();
			JSONObject statuses = new JSONObject();
			double process = 0.0D;
    
			List<Issue> tcsIssues = null;
			List<Long> tcIds = new ArrayList();
    
			// In both branches the keys come from the plan's test case custom field, and the
			// search runs as this thread's stored user.
			Collection<String> keys = SynapseUtil.getStringCollectionFromCustomField(this.issue, 
				SynapseUtil.getTestCaseField());
			this.logger.debug("adding test cases");
			try {
				tcsIssues = v2.getSubtestsAndTestCasesByKeysSorted(null, null, (String[])
					keys.toArray(new String[0]), this.user);
      
				// For an open plan, each returned test case and subtest counts once toward total,
				// once under its state in states, and once under its workflow status in statuses.
				if (!this.issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
				{
					if (tcsIssues != null && !tcsIssues.isEmpty()) {
						JiraComponentCache.getIssueManager2();
						process += tcsIssues.size();
						for (Issue tcsIssue : tcsIssues) {
							String tcState = SynapseUtil.getTestCaseStateInTestRun(this.issue, tcsIssue);
							if (tcState.equals("Can&#39;t Test")) {
								tcState = "Can't Test";
							}
            
							// Each bucket starts at 1 the first time a value is seen and is
							// incremented afterwards; states also records the colour for that
							// state.
							JSONObject obj;
							if (!states.has(tcState)) {
								obj = new JSONObject();
								obj.put("color", ChangeSynapseTestCaseFactory.getColor(tcState));
								obj.put("amount", Integer.valueOf(1));
							} else {
								obj = states.getJSONObject(tcState);
								obj.put("amount", Integer.valueOf(obj.getInt("amount") + 1));
							}
							states.put(tcState, obj);
            
							String sName = tcsIssue.getStatusObject().getName();
							JSONObject obj2;
							if (!statuses.has(sName)) {
								obj2 = new JSONObject();
								obj2.put("count", Integer.valueOf(1));
							} else {
								obj2 = statuses.getJSONObject(sName);
								obj2.put("count", Integer.valueOf(obj2.getInt("count") + 1));
							}
							statuses.put(sName, obj2);
						}
					}
				} else {
					this.logger.debug("test run closed");
					SynapseUtil.getPropertySetForId(this.issue.getId(), "com.zalviria.synapse.testrundata");
        
					Map mapExisting = new HashMap();
        
					// The closed branch counts only when the issue is a test run whose status
					// equals the test plan closed status. Otherwise both maps stay empty and total
					// is 0.
					Status status = this.issue.getStatusObject();
					if ((SynapseUtil.isTestRun(this.issue.getIssueTypeObject().getId())) && (status != null)
							&& SynapseUtil.getTestPlanClosedStatus().equals(status.getName()))
					{
						// Keys are turned into issue ids so that the stored snapshots of this run
						// can be loaded. total counts snapshots, not keys.
						for (String key : keys) {
							tcIds.add(JiraComponentCache.getIssueManager2().getIssueObject(key).getId());
						}
						List<TestCaseSnapshot> tcSnapshots = this.servlet.snapshotService
							.getByTestRunAndIds(this.issue.getId(), tcIds);
          
						process += tcSnapshots.size();
						for (TestCaseSnapshot tcSnapshot : tcSnapshots) {
							// only the test case state field of each snapshot is counted
							for (FieldSnapshot snapshot : tcSnapshot.getFieldSnapshots()) {
								if (snapshot.getCFId().equalsIgnoreCase(
										SynapseUtil.getTestCaseStateField().getId())) {
									// The field value is JSON whose text entry is the state. In
									// this branch the same text is also counted under statuses, so
									// both maps hold state names.
									JSONObject customField = new JSONObject(snapshot.getCFValue());
									mapExisting.put(tcSnapshot.getIssueId(), 
										customField.getString("text"));
									String tcState;
									if ((tcState = customField.getString("text").toString()).equals("Can&#39;t Test")) {
										tcState = "Can't Test";
									}
                
									JSONObject obj;
									if (!states.has(tcState)) {
										obj = new JSONObject();
										obj.put("color", ChangeSynapseTestCaseFactory.getColor(tcState));
										obj.put("amount", Integer.valueOf(1));
									} else {
										obj = states.getJSONObject(tcState);
										obj.put("amount", Integer.valueOf(obj.getInt("amount") + 1));
									}
									states.put(tcState, obj);
                
									String sName2 = customField.getString("text").toString();
									JSONObject obj2;
									if (!statuses.has(sName2)) {
										obj2 = new JSONObject();
										obj2.put("count", Integer.valueOf(1));
									} else {
										obj2 = statuses.getJSONObject(sName2);
										obj2.put("count", 
											Integer.valueOf(obj2.getInt("count") + 1));
									}
									statuses.put(sName2, obj2);
								}
							}
						}
					}
				}
      
				// turn the state counts into percentages of the total
				Iterator keyIterator = states.keys();
				while (keyIterator.hasNext()) {
					String stateKey = (String)keyIterator.next();
					JSONObject stateData = states.getJSONObject(stateKey);
					// The raw count moves to count, and amount becomes the percentage, rounded
					// half-up to one decimal (rounding mode 4). For example, 3 of 7 gives 42.857…,
					// stored as 42.9. states has entries only once total is above 0, so the
					// division never sees zero.
					stateData.put("count", Integer.valueOf(stateData.getInt("amount")));
					stateData.put("amount", 
						Double.valueOf(new BigDecimal(stateData.getDouble("amount") * 100.0D / process).setScale(1, 4).doubleValue()));
					states.put(stateKey, stateData);
				}
				this.logger.debug("chart datas states" + states.toString());
				keyIterator = statuses.keys();
				while (keyIterator.hasNext()) {
					String statusKey = (String)keyIterator.next();
					JSONObject statusData = statuses.getJSONObject(statusKey);
					statusData.put("count", Integer.valueOf(statusData.getInt("count")));
					statuses.put(statusKey, statusData);
				}
				this.logger.debug("chart datas statuses" + statuses.toString());
      
				chartDatas.put("states", states);
				chartDatas.put("statuses", statuses);
      
				jsonResp.put("chartDatas", chartDatas);
				// total is the count that serves as the base for the percentages.
				jsonResp.put("total", Integer.valueOf((int)process));
			} catch (Exception e) {
				// Any failure is only logged. Whatever jsonResp holds, possibly empty, is still
				// stored, so the next poll answers finished instead of waiting forever.
				this.logger.error(e);
			}
    
			// Publishing under the thread name is what ends the polling, because doService answers
			// pending until this entry exists.
			TestCaseTPTabServlet.statsResults.put(getName(), jsonResp);
			this.logger.debug("finish thread for issue " + this.issue.getKey());
		}
  
		/**
		 * Always returns 0, so every progress value sent to the client is 0.
		 */
		public long getProgress() {
			return 0L;
		}
	}
}

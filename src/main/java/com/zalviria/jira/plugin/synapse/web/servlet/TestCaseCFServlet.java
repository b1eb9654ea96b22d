/*
 * Answers GET and POST with one JSON reply that lists test-case issues for a test-case custom
 * field. The list comes either from explicit option ids or from the values stored on an issue, and
 * it is paged by a per-user display limit. doService resolves the issue, issue type and project
 * from request parameters, checks browse permission and the license, and reconciles the saved
 * display limit before it chooses a branch. Each listed issue becomes an item holding its option
 * id, key, shortened summary, nesting level, breadcrumbs, colors and state; for a test run in the
 * closed status, the state comes from saved snapshots. optionFor makes sure each key has an
 * option, so that its id can be returned.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.ao.model.FieldSnapshot;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TestCaseCFServlet extends HttpServlet {
	private static final Logger.Log logger = JiraComponentCache.getLogger(TestCaseCFServlet.class);

	/**
	 * Read once, when the servlet is built, and used later to look up the subtests property.
	 */
	private ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();

	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

	private TestCaseSnapshotService snapshotService;

	public TestCaseCFServlet(final ThirdPartyPluginLicenseStorageManager licenseStorageManager,
			final TestCaseSnapshotService snapshotService) {
		this.licenseStorageManager = licenseStorageManager;
		this.snapshotService = snapshotService;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		try {
			doService(req, resp);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		try {
			doService(req, resp);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void doService(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException {
		JSONObject json = new JSONObject();

		// Defaults that every reply carries, including error replies and replies where paging
		// finds nothing; the paged branch overwrites them only when a search result is present.
		json.put("pages", 0);
		json.put("totalCount", 0);

		String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
		String issueTypeId = SynapseUtil.removeBadSymbols(request.getParameter("issueType"));
		String projectId = SynapseUtil.filterNonDigits(request.getParameter("projectId"));
		String pageId = SynapseUtil.filterNonDigits(request.getParameter("pageId"));
		String editAction = SynapseUtil.removeBadSymbols(request.getParameter("edit"));
		String numberTcToLoad = SynapseUtil.filterNonDigits(request.getParameter("limit"));
		String ids = SynapseUtil.removeBadSymbols(request.getParameter("ids"));
		final String jiraAction = SynapseUtil.removeBadSymbols(request.getParameter("jiraAction"));

		logger.debug("issueKey" + issueKey);
		logger.debug("issueTypeId" + issueTypeId);
		logger.debug("projectId" + projectId);
		logger.debug("pageId" + pageId);
		logger.debug("editAction" + editAction);
		logger.debug("string numberTcToLoad: " + numberTcToLoad);
		logger.debug("ids: " + ids);
		logger.debug("jiraAction: " + jiraAction);

		// The same manager is reused later to turn option values, which are issue keys, back into
		// issues.
		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		Issue issue = issueManager.getIssueObject(issueKey);
		IssueType issueType = null;
		if (StringUtils.isNotBlank(issueTypeId))
			issueType = JiraComponentCache.getConstantsManager2().getIssueTypeObject(issueTypeId);

		TestCaseSearcher testCaseSearcher = new TestCaseSearcher();

		Project project = null;

		// A project taken from the issue always wins; projectId is parsed only when no issue was
		// found for the key.
		if (issue != null) {
			project = issue.getProjectObject();
		}
		if (project == null && StringUtils.isNotBlank(projectId)) {
			project = JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(projectId));
		}

		JSONArray errors = new JSONArray();

		// The browse check runs only when a project was resolved, so a request with neither issue
		// nor project adds no permission error.
		if (project != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, project,
				JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())) {
			logger.error("No permission!");
			errors.put("Not permission!");
		}

		// The license is validated against an empty list.
		if (!SynapseUtil.validateCustomFieldLicense(new ArrayList<>(), this.licenseStorageManager)) {
			logger.error("License invalid!");
			errors.put("Invalid license!");
		}

		// Any collected error skips all data loading, and only the errors array plus the zero
		// defaults are sent.
		if (errors.length() == 0) {
			CustomField customField = SynapseUtil.getTestCaseField();

			SynapseUtil syn = new SynapseUtil();

			int limit = DashboardConfig
					.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field");

			User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

			// Property set 1 holds each user's display limit, keyed by user name. It has separate
			// entries for view and for edit mode, and the edit entry replaces this one below.
			PropertySet limitPropertySet = SynapseUtil.getPropertySetForId(new Long(1),
					"com.zalviria.synapse.display.limit.cf.view");

			if (editAction != null && editAction.equalsIgnoreCase("true")) {
				limit = DashboardConfig
						.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field");
				limitPropertySet = SynapseUtil.getPropertySetForId(new Long(1),
						"com.zalviria.synapse.display.limit.cf.edit");
			}

			// With no limit in the request, the user's saved value is used; a non-blank request
			// value is instead saved for the user, so the next request without a limit reuses it.
			if (StringUtils.isBlank(numberTcToLoad) && limitPropertySet != null) {
				// if is no value then get from user preferences
				numberTcToLoad = SynapseUtil.filterNonDigits(limitPropertySet.getText(user.getName()));
				logger.debug("display limit is blank, get value from user prefs: " + numberTcToLoad);
			} else {
				// if not blank, update user preferences
				if (limitPropertySet != null) {
					logger.debug("display limit is NOT blank, set value to user prefs: " + numberTcToLoad);
					limitPropertySet.setText(user.getName(), numberTcToLoad);
				}
			}

			if (StringUtils.isNotBlank(numberTcToLoad)) {
				logger.debug("Display limit: " + numberTcToLoad);
				// Only positive values override the configured limit. For example, limit=25 gives
				// 25 items per page, while limit=0 keeps the value from DashboardConfig.
				if (Integer.valueOf(numberTcToLoad) > 0) {
					limit = Integer.valueOf(numberTcToLoad);
				}
			}

			// Sent so the client can page with the same size that the server used to compute start
			// offsets.
			json.put("itemsPerPage", limit);

			if (StringUtils.isNotBlank(ids)) {
				logger.debug("getting data by issue ids");
				// The ids branch needs a project and either an issue or an issue type to find the
				// option context; without them, the reply has no "issues" key at all.
				if (project != null && (issue != null || issueType != null)) {
					String[] idsTab = ids.split(",");
					if (idsTab != null) {
						logger.debug("ids array not null");
						Option option = null;
						Options options;
						// Options are taken from the context of the issue's own type when an issue
						// exists, otherwise from the requested issue type.
						if (issue != null) {
							options = SynapseUtil.getOptions(customField, project,
									issue.getIssueTypeObject());
						} else {
							options = SynapseUtil.getOptions(customField, project, issueType);
						}
						List<Issue> iss = new ArrayList<Issue>();

						// Each comma-separated entry is an option id whose value is a test-case
						// issue key. Entries that are blank after filtering, unknown options and
						// keys with no issue are dropped, so "12,15" with no option 15 yields one
						// issue.
						for (String optionId : idsTab) {
							if (StringUtils.isNotBlank(SynapseUtil.filterNonDigits(optionId))) {
								logger.debug("checking option id " + optionId);
								option = options
										.getOptionById(Long.parseLong(SynapseUtil.filterNonDigits(optionId)));

								if (option != null) {
									logger.debug("found option with value " + option.getValue());
									MutableIssue mis;
									if ((mis = issueManager.getIssueObject(option.getValue())) != null) {
										iss.add(mis);
									}
								}
							}
						}
						List<Issue> myIssues = null;
						myIssues = iss;
						// Sorted ascending before rendering, because breadcrumbs below depend on
						// the previous item in this order.
						TestCaseSearcher.sortIssues(myIssues, "asc");

						// Declared outside the loop and assigned only outside edit mode, so in
						// edit mode every item gets level 0 and no parents.
						List tmpParentList = null;

						JSONArray issue2 = new JSONArray();
						for (int i = 0; i < myIssues.size(); i++) {
							JSONObject issueItem = new JSONObject();
							Issue tmpIss = myIssues.get(i);
							String testCaseKey = tmpIss.getKey();
							if (editAction == null || !editAction.equalsIgnoreCase("true"))
								tmpParentList = syn.getParentList(tmpIss);
							// May create the option for the key first, so the returned id matches
							// what the field stores.
							Option tmpOpt = optionFor(customField, issue, project, issueType, testCaseKey);
							if (tmpOpt != null)
								issueItem.put("id", tmpOpt.getOptionId());

							issueItem.put("key", SynapseUtil.removeBadSymbols(testCaseKey));
							issueItem.put("summary", tmpIss.getSummary());
							// Summaries longer than 30 characters are cut to their first 31
							// characters plus "..."; a 40-character summary becomes 31 characters
							// followed by the dots.
							issueItem.put("desc",
									tmpIss.getSummary().length() > 30 ? (tmpIss.getSummary().substring(0, 31)) + "..."
											: tmpIss.getSummary());
							if (tmpParentList == null)
								issueItem.put("level", 0);
							else
								issueItem.put("level", tmpParentList.size());
							if (tmpParentList != null) {
								if (!tmpParentList.isEmpty()) {
									// The first item is given a null previous key; every later
									// item passes the key of the item before it, so
									// buildIssueBreadcrumbs can relate consecutive rows.
									if (i == 0)
										issueItem.put("parents",
												testCaseSearcher.buildIssueBreadcrumbs(tmpParentList, null));
									else
										issueItem.put("parents",
												testCaseSearcher.buildIssueBreadcrumbs(tmpParentList,
														myIssues.get(i - 1).getKey()));
								}
							}

							issueItem.put("issuetypecolor",
									DashboardConfig.getIssueTypeColor(tmpIss.getIssueTypeObject().getId()));
							issueItem.put("colorKey", syn.getClassColorByIssue(tmpIss));
							issueItem.put("colorInfo", syn.getClassColorInfoByIssue(tmpIss));
							issueItem.put("state", SynapseUtil.getTestCaseStateForIssue(tmpIss));

							// check if status is "closed"
							if (tmpIss.getStatusObject().getName().equalsIgnoreCase("Closed")) {
								issueItem.put("colorKey", "synapse-deep-purple");
								issueItem.put("colorInfo", "synapse-deep-purple");
								// issue state
								issueItem.put("state", "Closed");
							}

							issue2.put(issueItem);
							logger.debug(issueItem.toString());
						}
						json.put("issues", issue2);
					}
				}

			} else {
				// get data by cf id
				logger.debug("getting data by field");

				// Stays empty when the issue has no stored values, which leaves idsTab null and
				// loads nothing.
				Collection<String> tcList = new ArrayList<>();

				// list of options selected for this issue
				String[] idsTab = null;
				// nothing to load on the bulk edit details action
				if (!"BulkEditDetails".equalsIgnoreCase(jiraAction)) {
					// if this is the validating request
					if ("BulkEditDetailsValidation".equalsIgnoreCase(jiraAction)) {
						try {
							// get the temporary list of ids that will be this items value
							PropertySet propSetVal = SynapseUtil.getPropertySetForId(customField.getIdAsLong(),
									"com.zalviria.synapse.bulk.edit.temporary.data.entity");

							if (propSetVal != null) {
								logger.debug("keys " + propSetVal.getKeys());

								String bulkOptionIds = propSetVal.getText(user.getName());

								logger.debug("got temporary bulk edit data for cf " + customField.getId()
										+ " and user " + user.getName() + ": " + bulkOptionIds);

								if (StringUtils.isNotBlank(bulkOptionIds)) {
									idsTab = bulkOptionIds.split(",");
								}
							} else {
								logger.debug("Property set is null");
							}
						} catch (Exception e) {
							logger.error("Error on bulk data ", e);
						}
					} else {
						// get the values saved for the field

						if (issue != null && project != null) {
							Collection<String> collection = SynapseUtil.getStringCollectionFromCustomField(issue,
									customField);
							if (collection != null) {
								tcList = collection;
								logger.debug("Found " + tcList.size() + " Test Cases for issue " + issue.getKey());
							} else {
								logger.debug("Found 0 Test Cases for issue " + issue.getKey());
							}

							// using set to avoid duplicates
							Set<String> tmpStr = new HashSet<String>();
							if (tcList != null)
								tmpStr.addAll(tcList);
							// Copying through a HashSet drops duplicate keys but loses their
							// stored order; the keys are kept only when a page is requested.
							if (!tmpStr.isEmpty() && StringUtils.isNotBlank(pageId)) {
								idsTab = tmpStr.toArray(new String[0]);
							}
						}
					}
				}
				try {
					int start;

					JSONArray issues = new JSONArray();
					// Paging needs both keys and a pageId; otherwise the reply has no "issues"
					// entry.
					if (idsTab != null && idsTab.length > 0 && StringUtils.isNotBlank(pageId)) {

						List<Issue> testCaseIssues = new ArrayList<Issue>();

						String useSubtests = applicationProperties
								.getString("com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases");

						logger.debug(
								"Get property com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases : "
										+ useSubtests);

						// Pages are 1-based, so page 3 with a limit of 20 starts at offset 40.
						start = (Integer.valueOf(pageId) - 1) * limit;
						// Without an issue, the requested issue type decides the search. An
						// exception on this path is caught by the surrounding catch.
						String recordTypeId = issue != null ? issue.getIssueTypeObject().getId() : issueType.getId();
						Map<String, Object> result;
						// plain test cases unless the issue is a test run or a bug
						if ((!SynapseUtil.isTestRun(recordTypeId)
								&& !SynapseUtil.isBug(recordTypeId))) {
							result = testCaseSearcher.getTestCasesByKeysPaged(idsTab, start, limit);
							logger.debug("using Test Cases");
						} else {
							// use subtests
							result = testCaseSearcher.getTestCasesAndSubtestsByKeysPaged(idsTab, start, limit);
							logger.debug("using Subtests");
						}

						Status issueStatus = issue != null ? issue.getStatusObject() : null;
						if (SynapseUtil.isTestRun(recordTypeId) && issueStatus != null
								&& SynapseUtil.getTestPlanClosedStatus().equals(issueStatus.getName())) {
							Collection<String> collection = SynapseUtil.getStringCollectionFromCustomField(issue,
									SynapseUtil.getTestCaseField());
							List<Long> issueIds = new ArrayList<>();
							if (collection != null) {
								for (String key : collection) {
									Issue issueByKey = JiraComponentCache.getIssueManager2().getIssueObject(key);
									if (issueByKey != null)
										issueIds.add(issueByKey.getId());
								}
							}
							List<TestCaseSnapshot> byTestRunAndIds = this.snapshotService
									.getByTestRunAndIds(issue.getId(), issueIds);
							for (TestCaseSnapshot snapshot : byTestRunAndIds) {
								snapshot.getIssueId();
								snapshot.getFieldSnapshots();
							}
						}

						// The page is rendered only when the result has both issues and pages;
						// otherwise pages and totalCount stay 0.
						if (!result.isEmpty() && result.get("issues") != null && result.get("pages") != null) {
							testCaseIssues = (List<Issue>) (List<?>) result.get("issues");
							json.put("pages", result.get("pages"));
							json.put("totalCount", result.get("totalCount"));

							// Duplicates are removed from this page only, after pages and
							// totalCount have already been copied.
							testCaseSearcher.removeDuplicateIssues(testCaseIssues);

							// issue id -> test case state saved in the snapshot
							Map<Long, String> tcSubtasksClosed = new HashMap<>();

							Status issueStatuss = issue != null ? issue.getStatusObject() : null;
							// For a test run in the plan's closed status, the saved state of each
							// linked test case is collected, keyed by issue id.
							if (SynapseUtil.isTestRun(recordTypeId) && issueStatuss != null
									&& SynapseUtil.getTestPlanClosedStatus().equals(issueStatuss.getName())) {
								Collection<String> collection = SynapseUtil
										.getStringCollectionFromCustomField(issue, SynapseUtil.getTestCaseField());
								List<Long> issueIds = new ArrayList<>();
								if (collection != null) {
									for (String key : collection) {
										Issue issueByKey = JiraComponentCache.getIssueManager2().getIssueObject(key);
										if (issueByKey != null)
											issueIds.add(issueByKey.getId());
									}
								}
								List<TestCaseSnapshot> byTestRunAndIds = this.snapshotService
										.getByTestRunAndIds(issue.getId(), issueIds);
								for (TestCaseSnapshot snapshot : byTestRunAndIds) {
									FieldSnapshot[] snapshots = snapshot.getFieldSnapshots();
									for (FieldSnapshot fieldSnapshot : snapshots) {
										// Only the snapshot of the test-case state field counts;
										// its value is parsed as JSON and its "text" property is
										// stored.
										if (fieldSnapshot.getCFId()
												.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId())) {
											JSONObject stateObj = new JSONObject(fieldSnapshot.getCFValue());
											tcSubtasksClosed.put(snapshot.getIssueId(), stateObj.getString(("text")));
										}
									}
								}
							}

							List tmpParentList = null;

							for (int i = 0; i < testCaseIssues.size(); i++) {
								JSONObject issueItem = new JSONObject();

								logger.debug("getting parent list for issue " + issueKey);

								Issue tmpIss = testCaseIssues.get(i);
								String testCaseKey = tmpIss.getKey();
								// As in the ids branch, parent lists are skipped in edit mode,
								// which leaves level 0 and no breadcrumbs.
								if (editAction == null || !editAction.equalsIgnoreCase("true"))
									tmpParentList = syn.getParentList(tmpIss);
								Option tmpOpt = optionFor(customField, issue, project, issueType, testCaseKey);
								if (tmpOpt != null)
									issueItem.put("id", tmpOpt.getOptionId());

								issueItem.put("key", SynapseUtil.removeBadSymbols(testCaseKey));
								issueItem.put("summary", tmpIss.getSummary());
								issueItem.put("desc",
										tmpIss.getSummary().length() > 30
												? (tmpIss.getSummary().substring(0, 31)) + "..."
												: tmpIss.getSummary());
								if (tmpParentList == null)
									issueItem.put("level", 0);
								else
									issueItem.put("level", tmpParentList.size());
								if (tmpParentList != null) {
									if (!tmpParentList.isEmpty()) {
										// The breadcrumbs of each item after the first are built
										// against the previous item's key on this page.
										if (i == 0)
											issueItem.put("parents",
													testCaseSearcher.buildIssueBreadcrumbs(tmpParentList, null));
										else
											issueItem.put("parents",
													testCaseSearcher.buildIssueBreadcrumbs(tmpParentList,
															testCaseIssues.get(i - 1).getKey()));
									}
								}

								issueItem.put("issuetypecolor",
										DashboardConfig.getIssueTypeColor(tmpIss.getIssueTypeObject().getId()));

								// A closed test run shows the snapshot state rather than the
								// current one, so its result stays as it was when the run was
								// closed.
								Status recordLevelStatus = issue != null ? issue.getStatusObject() : null;
								// if this is a closed test run, show the value from the snapshot
								if (SynapseUtil.isTestRun(recordTypeId)
										&& recordLevelStatus != null && SynapseUtil.getTestPlanClosedStatus()
												.equals(recordLevelStatus.getName())) {
									// if a state was saved in the snapshot
									if (tcSubtasksClosed.get(tmpIss.getId()) != null) {

										String status = tcSubtasksClosed.get(tmpIss.getId());

										// show "In Progress" for Open status
										if (tcSubtasksClosed.get(tmpIss.getId()).equalsIgnoreCase("Open")) {
											status = "In Progress";
										}

										issueItem.put("colorKey", syn.getClassColorByState(status));
										issueItem.put("colorInfo", syn.getClassColorInfoByState(status));

										// check if status is "closed"
										if (tmpIss.getStatusObject().getName().equalsIgnoreCase("Closed")) {
											issueItem.put("colorKey", "synapse-deep-purple");
											issueItem.put("colorInfo", "synapse-deep-purple");
											// issue state
											issueItem.put("state", "Closed");
										}

										issueItem.put("state", status);
									} else {
										// no snapshot state, use the current one
										issueItem.put("colorKey", syn.getClassColorByIssue(tmpIss));
										issueItem.put("colorInfo", syn.getClassColorInfoByIssue(tmpIss));
										// check if status is "closed"
										if (tmpIss.getStatusObject().getName().equalsIgnoreCase("Closed")) {
											issueItem.put("colorKey", "synapse-deep-purple");
											issueItem.put("colorInfo", "synapse-deep-purple");
											// issue state
											issueItem.put("state", "Closed");
										}
										issueItem.put("state", SynapseUtil.getTestCaseStateForIssue(tmpIss));
									}
								} else {
									// For every record that is not a closed test run, colors and
									// state come from the issue as it is now.
									issueItem.put("colorKey", syn.getClassColorByIssue(tmpIss));
									issueItem.put("colorInfo", syn.getClassColorInfoByIssue(tmpIss));

									// check if issue status is "closed"
									if (tmpIss.getStatusObject().getName().equalsIgnoreCase("Closed")) {
										issueItem.put("colorKey", "synapse-deep-purple");
										issueItem.put("colorInfo", "synapse-deep-purple");
										// issue state
										issueItem.put("state", "Closed");
									}
									issueItem.put("state", SynapseUtil.getTestCaseStateForIssue(tmpIss));
								}
								issues.put(issueItem);
								logger.debug(issueItem.toString());
							}
							json.put("issues", issues);
						}
					}
				} catch (Exception e) {
					// Any failure while loading or rendering is logged, and the reply is still
					// written with whatever the JSON holds so far.
					logger.error("Could not read the test case data: " + e.getMessage(), e);
					logger.debug("Error", e);
				}
			}
		} else
			json.put("errors", errors);

		logger.debug(json.toString());

		try {

			// The reply is always written as one JSON string, whichever branch ran.
			response.setContentType("plain/text; charset=\"utf-8\"");
			PrintWriter out = response.getWriter();
			out.write(json.toString());

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * The field's option for the key, made first if missing: in the issue's context, or, without an
	 * issue (a bulk edit), in the project's and issue type's.
	 */
	private static Option optionFor(CustomField customField, Issue issue, Project project, IssueType issueType, String key) {
		// With an issue, the option is made and looked up in that issue's own field context.
		if (issue != null) {
			SynapseUtil.createOption(customField, issue, key);
			return SynapseUtil.getOption(customField, issue, key);
		}
		// Without an issue, the project and issue type form the context. The ids branch reaches
		// this only when an issue type was resolved, because that branch requires an issue or an
		// issue type.
		SynapseUtil.createOption(customField, project, issueType, key);
		return SynapseUtil.getOption(customField, project, issueType, key);
	}
}

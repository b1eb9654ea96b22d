/*
 * Answers the traceability dashboard's data requests. Every GET or POST goes through doService,
 * which checks the dashboard permission, cleans the request parameters, builds project, release
 * and component lists unless a saved filter is asked for, and then picks a builder by the type
 * parameter. The getRequirementModel and getTestCaseModel overloads run one paged search and turn
 * each found issue into a JSON row. For each key of the opposite side sent by the client, they add
 * a relation cell that addBugs and addTestPlans fill in. getSummaryData instead counts
 * requirements and test cases by type, status and state. Every builder returns a JSONObject that
 * doService writes as the response body, and the two search-service fields are created once per
 * servlet instance and shared by all requests.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.SynapseUtil.JsonOutputInfo;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.zalviria.plugin.synapse.dashboard.model.SearchFilterItem;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DashboardTraceabilityServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared logger. Search and lookup failures in the builders are logged here and otherwise
	 * swallowed, so in the response they show up as empty or missing arrays rather than as errors.
	 */
	private static final Log LOG = JiraComponentCache.getLogger(DashboardTraceabilityServlet.class);
	
	/**
	 * Created once with the servlet and reused by every concurrent request. addBugs and
	 * addTestPlans build their own TestCaseSearcher instead of using testCaseService.
	 */
	private RequirementSearch requirementService = new RequirementSearch();
	private TestCaseSearcher testCaseService = new TestCaseSearcher();
	/**
	 * Checked first in doService with null as its second argument; a false result ends the request
	 * without writing a body.
	 */
	private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();


	/**
	 * GET and POST both delegate to doService. The JSON is written only as its last step, so a
	 * JSONException leaves the client with an empty body and only a log entry. IOException is
	 * passed on to the container.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			doService(req, resp);
		} catch(JSONException e) {
			LOG.error(e);
		}
	}

	/**
	 * Identical to doGet; getParameter reads query-string and form-body parameters alike, so
	 * either verb carries the same request.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			doService(req, resp);
		} catch(JSONException e) {
			LOG.error(e);
		}
	}

	/**
	 * Main dispatcher. The permission check runs before any parameter is read, and the scope lists
	 * are built before the type switch because every non-filter builder needs them. The JSON is
	 * written only after the chosen builder returns, so the body is always exactly one JSON
	 * object.
	 */
	@SuppressWarnings("unchecked")
	public void doService(HttpServletRequest req, HttpServletResponse resp) throws JSONException, IOException {
		User loggedInUser = currentUser();
		// A user who fails the dashboard condition gets no body and no error status, only a log
		// line.
		if(allowedCondition.shouldDisplay(loggedInUser, null) == false) {
			LOG.error("No permission!");
			return;
		}
		// Every parameter passes through a SynapseUtil cleaner before use: free text through
		// filterSQL, page and filter ids through filterNonDigits so they can be parsed as numbers,
		// and everything else through removeBadSymbols.
		String type = SynapseUtil.removeBadSymbols(req.getParameter("type")); 
		String projectKey = SynapseUtil.removeBadSymbols(req.getParameter("project"));
		String releaseId = SynapseUtil.removeBadSymbols(req.getParameter("release"));
		String componentId = SynapseUtil.removeBadSymbols(req.getParameter("component"));
		String assignee = SynapseUtil.removeBadSymbols(req.getParameter("assignee"));
		String reporter =  SynapseUtil.removeBadSymbols(req.getParameter("reporter"));
		String textValue = SynapseUtil.filterSQL(req.getParameter("textValue"));
		String tpStatus = SynapseUtil.removeBadSymbols(req.getParameter("tpstatus"));
		// Only digits are kept here. If the page id ends up empty, Integer.valueOf throws
		// NumberFormatException inside the builders, which log it and answer with an empty issues
		// array and no pages entry.
		String pageId = SynapseUtil.filterNonDigits(req.getParameter("pageId"));
		String testSuites = SynapseUtil.removeBadSymbols(req.getParameter("testSuites"));
		String issueKey = SynapseUtil.removeBadSymbols(req.getParameter("issueKey"));
		String filterId = SynapseUtil.filterNonDigits(req.getParameter("filterId"));
		String filter = SynapseUtil.removeBadSymbols(req.getParameter("filter"));
		// Scope lists for the non-filter builders. They stay empty in saved-filter mode, where the
		// filter id defines the scope instead.
		List<Long> projects = new ArrayList<Long>();
		List<Long> releases = new ArrayList<Long>();
		List<Long> components = new ArrayList<Long>();
		// Starts empty, so a type that matches no branch still yields the valid body {}.
		JSONObject json = new JSONObject();
		boolean useFilters = false;
		
		// Saved-filter mode is chosen only when the filter parameter equals filter, ignoring case;
		// any other value, or none, falls back to the project, release and component parameters.
		if("filter".equalsIgnoreCase(filter)) {
			LOG.debug("Search by issue navigator filter");
			useFilters = true;
		}
		
		if(useFilters == false) {
			// A blank project or the sentinel -1 means every project known to the project manager;
			// any other value is resolved as a key to a single project id.
			if(StringUtils.isBlank(projectKey) || projectKey.equals("-1")) {
				List<Project> projectList = JiraComponentCache.getProjectManager2().getProjectObjects();
				for (Project project : projectList) {
					projects.add(project.getId());
				}
			} else {
				projects.add(JiraComponentCache.getProjectManager2().getProjectObjByKey(projectKey).getId());
			}
 
			// A release id is used only when it is present, not -1 and numeric, e.g. release=10200
			// gives [10200]. In every other case releases is set to null rather than left empty,
			// so the builders receive null when no release is chosen.
			if (StringUtils.isNotBlank(releaseId) && !releaseId.equals("-1") && NumberUtils.isNumber(releaseId)) {
				releases.add(Long.valueOf(releaseId));
				LOG.debug("[DashboardTraceabilityServlet] release isnt null and is number: "+releaseId);
				LOG.debug("[DashboardTraceabilityServlet] "+releaseId+"added to releases list");
			} else {
				LOG.debug("[DashboardController] release is blank or -1 and releases will be null: "+releaseId);
				releases = null;
			}
			// Components are handled differently from releases: an unusable id leaves the list
			// empty instead of null. StringUtils.isNumeric also rejects signs and decimal points,
			// so a value such as 1.0 is dropped.
			if (StringUtils.isNotBlank(componentId) && !componentId.equals("-1") && StringUtils.isNumeric(componentId)) {
				components.add(Long.parseLong(componentId));
			}
		}
		// Comma-separated suite names become an array, e.g. "A,B" gives ["A","B"]; a blank value
		// leaves the array null.
		String[] testSuitesArray = null;
		if(StringUtils.isNotBlank(testSuites)) {
			testSuitesArray = testSuites.split(",");
		}
		
		// Requirement tree. parentKey is either root for the top-level rows or the key of the
		// issue being expanded, and headerData lists the test-case keys that become the relation
		// cells of each row.
		if(type.equals("row_tree_req")) {
			String parentKey = SynapseUtil.removeBadSymbols(req.getParameter("parentKey"));
			String headers = SynapseUtil.removeBadSymbols(req.getParameter("headerData"));
			// Each comma-separated header becomes one relation cell per row; a blank value gives
			// null, and the rows then carry no relationIssues.
			String[] headerKeys = StringUtils.isNotBlank(headers) ? headers.split(",") : null;
			if(useFilters == false) {
				json = getRequirementModel(projects, releases, components, assignee, reporter, textValue, pageId, parentKey, headerKeys, testSuitesArray, tpStatus); 
			} else {
				// Filter mode needs a filter id. Without one, the reply still has the issues and
				// pages keys of a normal result: an empty array and 0.
				if(StringUtils.isNotBlank(filterId)) {
					json = getRequirementModel(Long.parseLong(filterId), pageId, parentKey, headerKeys, tpStatus);
				} else {
					LOG.error("Wrong or empty filter id");
					json.put("issues", new JSONArray());
					json.put("pages", 0);
				}
			}
		} else if(type.equals("row_line_req")) {
			// Flat requirement list. This call resolves to the ten-argument overload, where
			// headerKeys fills its headerKeys and the suite array lands in its rowKeys parameter,
			// which that overload uses to pre-select test cases.
			String headers = SynapseUtil.removeBadSymbols(req.getParameter("headerData"));
			LOG.debug("type: "+type);
			LOG.debug("headerData: "+headers);
			String[] headerKeys = StringUtils.isNotBlank(headers) ? headers.split(",") : null;
			if(useFilters == false) {
				json = getRequirementModel(projects, releases, components, assignee, reporter, textValue, pageId, headerKeys, testSuitesArray, tpStatus);
			} else {
				if(StringUtils.isNotBlank(filterId)) {
					json = getRequirementModel(Long.parseLong(filterId), pageId, headerKeys, tpStatus);
				} else {
					LOG.error("Wrong or empty filter id");
					json.put("issues", new JSONArray());
					json.put("pages", 0);
				}
			}
		} else if(type.equals("row_tree_tc")) {
			// Test-case tree, mirroring row_tree_req: the rows are test cases under parentKey, and
			// headerData holds the requirement keys of the relation cells.
			String parentKey = SynapseUtil.removeBadSymbols(req.getParameter("parentKey"));
			String headers = SynapseUtil.removeBadSymbols(req.getParameter("headerData"));
			LOG.debug("type: "+type);
			LOG.debug("parentKey: "+parentKey);
			LOG.debug("headerData: "+headers);
			String[] headerKeys = StringUtils.isNotBlank(headers) ? headers.split(",") : null;
			if(useFilters == false) {
				json = getTestCaseModel(projects, releases, components, assignee, reporter, textValue, pageId, parentKey, headerKeys, testSuitesArray, tpStatus);
			} else {
				if(StringUtils.isNotBlank(filterId)) {
					json = getTestCaseModel(Long.parseLong(filterId), pageId, parentKey, headerKeys, tpStatus);
				} else {
					LOG.error("Wrong or empty filter id");
					json.put("issues", new JSONArray());
					json.put("pages", 0);
				}
				
			}
		} else if(type.equals("row_line_tc")) {
			// Flat test-case list. The call resolves to the overload whose sixth parameter is
			// headerKeys, so the suite array goes there and this request's headers are passed as
			// rowKeys, where they become the requirement keys of each relation cell.
			String headers = SynapseUtil.removeBadSymbols(req.getParameter("headerData"));
			String[] headerKeys = StringUtils.isNotBlank(headers) ? headers.split(",") : null;
			if(useFilters == false) {
				json = getTestCaseModel(projects, releases, components, assignee, reporter, testSuitesArray, textValue, pageId, headerKeys, tpStatus);
			} else {
				if(StringUtils.isNotBlank(filterId)) {
					json = getTestCaseModel(Long.parseLong(filterId), pageId, headerKeys, tpStatus);
				} else {
					LOG.error("Wrong or empty filter id");
					json.put("issues", new JSONArray());
					json.put("pages", 0);
				}
				
			}
		} else if(type.equals("header_tc")) {
			// Header of the test-case grid. It reads rowData instead of headerData, and those keys
			// act as requirement keys in the relation cells; otherwise it matches row_line_tc.
			String rows = SynapseUtil.removeBadSymbols(req.getParameter("rowData"));
			String[] rowKeys = StringUtils.isNotBlank(rows) ? rows.split(",") : null;
			if(useFilters == false) {
				json = getTestCaseModel(projects, releases, components, assignee, reporter, testSuitesArray, textValue, pageId, rowKeys, tpStatus);
			} else {
				if(StringUtils.isNotBlank(filterId)) {
					json = getTestCaseModel(Long.parseLong(filterId), pageId, rowKeys, tpStatus);
				} else {
					LOG.error("Wrong or empty filter id");
					json.put("issues", new JSONArray());
					json.put("pages", 0);
				}
				
			}
			
		} else if(type.equals("header_req")) {
			// Header of the requirement grid. The rowData keys go where row_line_req passes
			// headerData, so they become the test-case keys of the relation cells.
			String headerData = SynapseUtil.removeBadSymbols(req.getParameter("rowData"));
			LOG.debug("type: "+type);
			LOG.debug("rowData: "+headerData);
			String[] rowKeys = StringUtils.isNotBlank(headerData) ? headerData.split(",") : null;
			if(useFilters == false) {
				json = getRequirementModel(projects, releases, components, assignee, reporter, textValue, pageId, rowKeys, testSuitesArray, tpStatus);
			} else {
				if(StringUtils.isNotBlank(filterId)) {
					json = getRequirementModel(Long.parseLong(filterId), pageId, rowKeys, tpStatus);
				} else {
					LOG.error("Wrong or empty filter id");
					json.put("issues", new JSONArray());
					json.put("pages", 0);
				}
				
			}
		} else if(type.equals("summary_data")) {
			// The summary is built from the request itself, because getSummaryData reads its own
			// parameters through SearchFilterItem and context.
			json = getSummaryData(req);
		} else if(type.equals("info")) {
			// Only this branch uses issueKey; the cleaned key is passed to
			// SynapseUtil.getIssueInfo asking for the detailed output.
			json.put("issueInfo", SynapseUtil.getIssueInfo(issueKey, JsonOutputInfo.DETAILED));
		}
		// Reached for every type, including unknown ones, which produce {}. The writer is not
		// closed here; the container completes the response.
		resp.setContentType("plain/text; charset=\"utf-8\"");
		PrintWriter out = resp.getWriter();
		out.write(json.toString());
	}
	
	/**
	 * Looked up on each call rather than stored, because one servlet instance serves the requests
	 * of all users.
	 */
	private User currentUser() {
		return JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
	}
	
	/**
	 * Builds {"error": message}, which getSummaryData returns in place of the whole summary when
	 * any count fails.
	 */
	private JSONObject getError(String message) throws JSONException {
		JSONObject jsonError = new JSONObject();
		jsonError.put("error", message);
		return jsonError;
	}
	
	/**
	 * One entry of a summary breakdown, e.g. id 10001, name Story and count 4 give
	 * {"id":"10001","name":"Story","count":4}.
	 */
	private JSONObject getConstantJSONInfo(long count, String id, String name) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("count", count);
		return  json;
	}
	
	
	/**
	 * Counts the requirements and test cases that match the dashboard filter taken from the
	 * request. The context parameter picks the sections: blank or 0 gives both, 1 only
	 * requirements, 2 only test cases, and any other value an empty object. Every figure is a
	 * separate searchCount run as the current user, so with 3 requirement types and 5 statuses the
	 * requirement section alone makes 9 searches.
	 */
	private JSONObject getSummaryData(HttpServletRequest req) throws JSONException {
		JSONObject summary = new JSONObject();
		SearchFilterItem sfi = new SearchFilterItem(req);
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		ConstantsManager constantsManager = JiraComponentCache.getConstantsManager2();
		SearchService searchService = JiraComponentCache.getSearchService2();
		long count = 0;
		// Statuses are fetched once and reused by both sections.
		Collection<Status> statuses = constantsManager.getStatusObjects();
		try {
			String context = req.getParameter("context");
			if(StringUtils.isBlank(context) || context.equals("0") || context.equals("1")) {
				JSONObject reqSummary = new JSONObject();
				JqlQueryBuilder jqlQueryBuilder = RequirementCoverageQueries.buildRequirementQuery(sfi);
				count = searchService.searchCount(user, jqlQueryBuilder.buildQuery());
				reqSummary.put("total", count);
				// By issue types
				List<String> types = SynapseUtil.getRequirementIssueTypeIds(null, true);
				JSONArray typesJson = new JSONArray();
				for(String id : types) {
					IssueType type = constantsManager.getIssueTypeObject(id);
					if(type != null) {
						// A fresh builder is needed for every count because where().and() adds to
						// the builder in place. Reusing one would AND each earlier issue type into
						// the next query and give wrong counts.
						jqlQueryBuilder = RequirementCoverageQueries.buildRequirementQuery(sfi);
						jqlQueryBuilder.where().and().issueType(id);
						count = searchService.searchCount(user, jqlQueryBuilder.buildQuery());
						// Zero counts are left out, so the arrays hold only the types and statuses
						// that occur, e.g. counts 4, 0 and 7 give two entries.
						if(count > 0) {
							typesJson.put(getConstantJSONInfo(count, id, type.getName()));
						}
					}
				}
				reqSummary.put("issueTypes", typesJson);
				// By statuses
				JSONArray statusesJson = new JSONArray();
				// Same pattern for each status: the base query ANDed with the status id, one
				// search each.
				for(Status status : statuses) {
					jqlQueryBuilder = RequirementCoverageQueries.buildRequirementQuery(sfi);
					jqlQueryBuilder.where().and().status(status.getId());
					count = searchService.searchCount(user, jqlQueryBuilder.buildQuery());
					if(count > 0) {
						statusesJson.put(getConstantJSONInfo(count, status.getId(), status.getName()));
					}
				}
				reqSummary.put("statuses", statusesJson);
				summary.put("requirements", reqSummary);
			}
			// Test-case section: a total, then a count per status, then a count per value of the
			// test-case state custom field.
			if(StringUtils.isBlank(context) || context.equals("0") || context.equals("2")) {
				JSONObject testCasesSummary = new JSONObject();
				JqlQueryBuilder jqlQueryBuilder =  RequirementCoverageQueries.buildTestCaseQuery(sfi);
				count = searchService.searchCount(user, jqlQueryBuilder.buildQuery());
				testCasesSummary.put("total", count);
				//by statuses
				JSONArray statusesJson = new JSONArray();
				for(Status status : statuses) {
					jqlQueryBuilder = RequirementCoverageQueries.buildTestCaseQuery(sfi);
					jqlQueryBuilder.where().and().status(status.getId());
					count = searchService.searchCount(user, jqlQueryBuilder.buildQuery());
					if(count > 0) {
						statusesJson.put(getConstantJSONInfo(count, status.getId(), status.getName()));
					}
				}
				testCasesSummary.put("statuses", statusesJson);
				JSONArray statesJson = new JSONArray();
				// Each map from getTestCaseStateFieldMap is read through its key and value
				// entries: the key is matched against the state field with eq, and the value
				// becomes the displayed name.
				List<Map<String, String>> params = ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap();
				CustomField state = SynapseUtil.getTestCaseStateField();
				for(Map<String, String> stateDetail : params) {
					String id = stateDetail.get("key");
					String name = stateDetail.get("value");
					jqlQueryBuilder = RequirementCoverageQueries.buildTestCaseQuery(sfi);
					jqlQueryBuilder.where().and().customField(state.getIdAsLong()).eq(id);
					count = searchService.searchCount(user, jqlQueryBuilder.buildQuery());
					if(count > 0) {
						statesJson.put(getConstantJSONInfo(count, id, name));
					}
				}
				testCasesSummary.put("states", statesJson);
				summary.put("testCases", testCasesSummary);
			}
			return summary;
		} catch(Exception e) {
			LOG.error("Error gathering generic data", e);
			return getError("Error gathering data. Please see log for details");
		}
	}

	@SuppressWarnings("unchecked")
	private JSONObject getRequirementModel(List<Long> projects, List<Long> releases, List<Long> components, String assignee, String reporter, String textValue, String pageId, String parentKey, String[] headerKeys, String[] testSuites, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			if(parentKey.equals("root") == true) {
						// The last argument narrows the search by requirement field values derived
						// from headerKeys, but only when a test-suite array was given; otherwise
						// it is null.
						searchMapResult = requirementService.searchRequirementsInProjects(projects, releases, components, 
								(StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null), 
																(StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), 
																		textValue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), 
								(testSuites != null  && testSuites.length > 0 ? RequirementSearch.getRequirementFieldValues(headerKeys) : null));
			} else {
				MutableIssue parentIssue =  (MutableIssue) JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
				searchMapResult = requirementService.searchChildRequirements(parentIssue, 
																			releases, 
																			components,
																			 (StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null), 
																			 (StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null),
																			 textValue, 
																			 Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"),
																			 DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"),
																			 (testSuites != null && testSuites.length > 0 ? RequirementSearch.getRequirementFieldValues(headerKeys) : null));
			}
		} catch (SearchException e) {
			// Search and page-number failures are logged and leave searchMapResult null, so the
			// method still returns an issues array, empty and without a pages entry.
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
		
		Object foundIssues = null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		// The service answers with a map: issues holds the List<Issue> for the page, and pages
		// holds the page count, which is copied in as a string. A missing pages value leaves that
		// key out.
		if (searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if (foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if (totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		JSONObject issueObject = null;
		JSONArray childIssues = null;
		if(issuesList != null && !issuesList.isEmpty()) {
			// Called on issuesList before any row is built, so the rows follow the order of the
			// list after the call.
			requirementService.arrangeHierarchy(issuesList);
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId()));

				// isChilds is true when child requirements exist; if that search fails, the key is
				// left out of the row.
				try {
					issueObject.put("isChilds", requirementService.hasChildRequirements(issuesList.get(i), null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				// level is the number of entries getParentList returns, e.g. an issue with two
				// ancestors gets level 2.
				issueObject.put("level", synapseUtil.getParentList(issuesList.get(i)).size());
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				
				// One relation cell for each key in headerKeys, in that order. A cell always has
				// key; relationState is added only when the link is confirmed, and bugs and
				// testPlans only when addBugs and addTestPlans find any.
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String tcKey : headerKeys) {
						JSONObject testCaseModel = new JSONObject();
						testCaseModel.put("key", tcKey);
						// Both the option list and the option matching this requirement key come
						// from the test case's requirement field. The contains check confirms the
						// link on that test case before its relation state is looked up.
						List<Option> reqOption1 = (List<Option>)JiraComponentCache.getIssueManager2().getIssueObject(tcKey).getCustomFieldValue(SynapseUtil.getRequirementField()); 
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), JiraComponentCache.getIssueManager2().getIssueObject(tcKey), issuesList.get(i).getKey());
						if(reqOption1 != null && reqId != null && reqOption1.contains(reqId)) {
							testCaseModel.put("relationState", synapseUtil.getRelevantTestCaseState(issuesList.get(i).getKey(), tcKey));
						}
						LOG.debug("tc object: " + testCaseModel);
						// Bugs and test plans are attached whether or not the link above was
						// confirmed, because those helpers apply their own checks.
						addBugs(testCaseModel, issuesList.get(i).getKey(), tcKey);
						addTestPlans(testCaseModel, issuesList.get(i).getKey(), tcKey, tpStatus);
						LOG.debug("tc object: " + testCaseModel);
						childIssues.put(testCaseModel);
					}
					issueObject.put("relationIssues", childIssues);
					
				}
				issues.put(issueObject);
			}
		}
		
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Saved-filter version of the requirement tree. The filter id and the current user replace the
	 * project, release, component, people and text parameters; root uses getRequirementsByFilter,
	 * and any other key passes the resolved parent issue to getChildRequirementsByFilter. Paging
	 * and row building are the same as in the project-based tree.
	 */
	private JSONObject getRequirementModel(long filterId, String pageId, String parentKey, String[] headerKeys,
			String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			if(parentKey.equals("root") == true) {
				searchMapResult = requirementService.getRequirementsByFilter(filterId, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), currentUser());
			} else {
				MutableIssue parentIssue =  (MutableIssue) JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
				searchMapResult = requirementService.getChildRequirementsByFilter(filterId, parentIssue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), currentUser());
			}
			
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
		
		Object foundIssues = null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if (searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if (foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if (totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		JSONObject issueObject = null;
		JSONArray childIssues = null;
		if(issuesList != null && !issuesList.isEmpty()) {
			requirementService.arrangeHierarchy(issuesList);
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId()));

				try {
					issueObject.put("isChilds", requirementService.hasChildRequirements(issuesList.get(i), null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				issueObject.put("level", synapseUtil.getParentList(issuesList.get(i)).size());
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String tcKey : headerKeys) {
						JSONObject testCaseModel = new JSONObject();
						testCaseModel.put("key", tcKey);
						List<Option> reqOption1 = (List<Option>)JiraComponentCache.getIssueManager2().getIssueObject(tcKey).getCustomFieldValue(SynapseUtil.getRequirementField()); 
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), JiraComponentCache.getIssueManager2().getIssueObject(tcKey), issuesList.get(i).getKey());
						if(reqOption1 != null && reqId != null && reqOption1.contains(reqId)) {
							testCaseModel.put("relationState", synapseUtil.getRelevantTestCaseState(issuesList.get(i).getKey(), tcKey));
						}
						LOG.debug("tc object: " + testCaseModel);
						addBugs(testCaseModel, issuesList.get(i).getKey(), tcKey);
						addTestPlans(testCaseModel, issuesList.get(i).getKey(), tcKey, tpStatus);
						LOG.debug("tc object: " + testCaseModel);
						childIssues.put(testCaseModel);
					}
					issueObject.put("relationIssues", childIssues);
					
				}
				issues.put(issueObject);
			}
		}
		
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Flat requirement list. rowKeys, which receives the test-suite array from the callers, first
	 * selects test cases without paging, and the requirement search is then limited to the
	 * requirement field values of those test cases. Without rowKeys, the search covers every
	 * requirement in scope. Rows also carry breadcrumb parents, and the relation cells use
	 * headerKeys as test-case keys.
	 */
	private JSONObject getRequirementModel(List<Long> projects, List<Long> releases, List<Long> components, String assignee, String reporter, String textValue, String pageId, String[] headerKeys, String[] rowKeys, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		String testCaseKeys[] = null;
		
		// Pre-selection step: a search error or an empty result leaves testCaseKeys null.
		if(rowKeys != null && rowKeys.length > 0) {
			List<Issue> filteredTestCases = null;
			try {
				filteredTestCases = testCaseService.findTestCasesUnpaged(projects, releases, components, (StringUtils.isNotBlank(assignee) && !assignee.equals("-1")? assignee : null), (StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), rowKeys, textValue);
			} catch (SearchException e) {
				LOG.error(e);
			}
			if(filteredTestCases != null && filteredTestCases.isEmpty() == false) {
				// Keys are copied in search order, e.g. test cases TC-1 and TC-4 give
				// ["TC-1","TC-4"].
				testCaseKeys = new String[filteredTestCases.size()];
				for(int i=0; i<filteredTestCases.size(); i++) {
					testCaseKeys[i] = filteredTestCases.get(i).getKey();
				}
			}
			
		}
		 
		Map<String, Object> searchMapResult = null;
		try {
			
			if(rowKeys != null && rowKeys.length > 0) {
				// When rowKeys were given but no test case matched, no requirement search runs at
				// all, so the reply is an empty issues array without pages rather than an
				// unfiltered list.
				if(testCaseKeys != null && testCaseKeys.length > 0) {
					searchMapResult = requirementService.searchRequirementsInProjectsOrAll(projects, releases, components, 
							(StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null), 
																(StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), 
																		textValue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), 
																				RequirementSearch.getRequirementFieldValues(testCaseKeys));
				} else { // not found test cases that satisfy test case query
					searchMapResult = null;
				}
			} else if(rowKeys == null || rowKeys.length == 0){ // has not test case filter and get all requirement model
				// No pre-selection was asked for, so null is passed in place of the field values.
				searchMapResult = requirementService.searchRequirementsInProjectsOrAll(projects, releases, components, 
						(StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null), 
															(StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), 
																	textValue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), 
																			null);
			}
			
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
		
		Object foundIssues = null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if (searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if (foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if (totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		JSONObject issueObject = null;
		JSONArray childIssues = null;
		if(issuesList != null && issuesList.isEmpty() == false) {
			requirementService.arrangeHierarchy(issuesList);
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId())); 

				try {
					issueObject.put("isChilds", requirementService.hasChildRequirements(issuesList.get(i), null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				// parents is set only when the issue has ancestors. The first row passes null as
				// the second argument to buildBreadcrumb, and every later row passes the key of
				// the row above it.
				List<Issue> parentList = synapseUtil.getParentList(issuesList.get(i));
				if(parentList != null && parentList.isEmpty() == false) {
					if(i==0) {
						issueObject.put("parents", requirementService.buildBreadcrumb(parentList, null));
					} else {
						issueObject.put("parents", requirementService.buildBreadcrumb(parentList, issuesList.get(i-1).getKey()));
					}
				} 
				// adding "level" property to header
				issueObject.put("level", parentList.size());
				// Relation cells follow the same rules as in the tree builders, with headerKeys as
				// test-case keys.
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String tcKey : headerKeys) {
						JSONObject testCaseModel = new JSONObject();
						testCaseModel.put("key", tcKey);
						List<Option> reqOption1 = (List<Option>)JiraComponentCache.getIssueManager2().getIssueObject(tcKey).getCustomFieldValue(SynapseUtil.getRequirementField()); 
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), JiraComponentCache.getIssueManager2().getIssueObject(tcKey), issuesList.get(i).getKey());
						if(reqOption1 != null && reqId != null && reqOption1.contains(reqId)) {
							testCaseModel.put("relationState", synapseUtil.getRelevantTestCaseState(issuesList.get(i).getKey(), tcKey));
						}
						LOG.debug("tc object: " + testCaseModel);
						addBugs(testCaseModel, issuesList.get(i).getKey(), tcKey);
						addTestPlans(testCaseModel, issuesList.get(i).getKey(), tcKey, tpStatus);
						LOG.debug("tc object: " + testCaseModel);
						childIssues.put(testCaseModel);
					}
					issueObject.put("relationIssues", childIssues);
					
				}
				issues.put(issueObject);
			}
		}
		
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Saved-filter flat requirement list: one getRequirementsByFilterAll search as the current
	 * user, then the same rows as the ten-argument version, including breadcrumbs and relation
	 * cells.
	 */
	private JSONObject getRequirementModel(long filterId, String pageId, String[] headerKeys, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			searchMapResult = requirementService.getRequirementsByFilterAll(filterId, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), currentUser());
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
		
		Object foundIssues = null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if (searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if (foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if (totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		JSONObject issueObject = null;
		JSONArray childIssues = null;
		if(issuesList != null && issuesList.isEmpty() == false) {
			requirementService.arrangeHierarchy(issuesList);
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId())); 

				try {
					issueObject.put("isChilds", requirementService.hasChildRequirements(issuesList.get(i), null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				List<Issue> parentList = synapseUtil.getParentList(issuesList.get(i));
				if(parentList != null && parentList.isEmpty() == false) {
					if(i==0) {
						issueObject.put("parents", requirementService.buildBreadcrumb(parentList, null));
					} else {
						issueObject.put("parents", requirementService.buildBreadcrumb(parentList, issuesList.get(i-1).getKey()));
					}
				} 
				// adding "level" property to header
				issueObject.put("level", parentList.size());
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String tcKey : headerKeys) {
						JSONObject testCaseModel = new JSONObject();
						testCaseModel.put("key", tcKey);
						List<Option> reqOption1 = (List<Option>)JiraComponentCache.getIssueManager2().getIssueObject(tcKey).getCustomFieldValue(SynapseUtil.getRequirementField()); 
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), JiraComponentCache.getIssueManager2().getIssueObject(tcKey), issuesList.get(i).getKey());
						if(reqOption1 != null && reqId != null && reqOption1.contains(reqId)) {
							testCaseModel.put("relationState", synapseUtil.getRelevantTestCaseState(issuesList.get(i).getKey(), tcKey));
						}
						LOG.debug("tc object: " + testCaseModel);
						addBugs(testCaseModel, issuesList.get(i).getKey(), tcKey);
						addTestPlans(testCaseModel, issuesList.get(i).getKey(), tcKey, tpStatus);
						LOG.debug("tc object: " + testCaseModel);
						childIssues.put(testCaseModel);
					}
					issueObject.put("relationIssues", childIssues);
					
				}
				issues.put(issueObject);
			}
		}
		
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Flat test-case list. Here headerKeys carries the test-suite array and goes into
	 * searchTestCasesWithFilters along with the other scope filters and an empty-string argument;
	 * rowKeys are requirement keys for the relation cells. Paging uses the test-case limit
	 * setting, e.g. pageId 3 with a limit of 10 gives offset 30.
	 */
	private JSONObject getTestCaseModel(List<Long> projects, List<Long> releases, List<Long> components, String assignee, String reporter, String[] headerKeys, String textValue, String pageId, String[] rowKeys, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			searchMapResult =  testCaseService.searchTestCasesWithFilters(projects, releases, components, (StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null),
																							(StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), 
																												headerKeys, textValue, "", Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase"));
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
		
		Object foundIssues =  null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if(searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if(foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if (totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		if(issuesList != null && !issuesList.isEmpty()) {
			// removeDuplicateIssues is applied to issuesList before the loop, so the rows reflect
			// the list after that call.
			testCaseService.removeDuplicateIssues(issuesList);
			JSONObject issueObject = null;
			JSONArray childIssues = null;
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId())); 

				try {
					// Both extra arguments are null, and the casts give them a definite String
					// type for overload selection; a SearchException leaves isChilds out.
					issueObject.put("isChilds", testCaseService.isExistsChilds2(issuesList.get(i), (String)null, (String)null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				// parents uses buildIssueBreadcrumbs with the same rule: null for the first row,
				// the previous row's key afterwards.
				List<String> parentList = synapseUtil.getParentList(issuesList.get(i));
				if(parentList != null && parentList.isEmpty() == false) {
					if(i==0) {
						issueObject.put("parents", testCaseService.buildIssueBreadcrumbs(parentList, null));
					} else {
						issueObject.put("parents", testCaseService.buildIssueBreadcrumbs(parentList, issuesList.get(i-1).getKey()));
					}
				} 
				// adding "level" property to header
				issueObject.put("level", parentList.size());
				// Cells in this direction treat each rowKey as a requirement key, and the link
				// check reads the requirement field of the row's test case rather than the
				// requirement. The helpers get the requirement key first and the test case key
				// second, the same order as in the requirement builders.
				if(rowKeys != null && rowKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String reqKey : rowKeys) {
						JSONObject requirementModel = new JSONObject();
						requirementModel.put("key", reqKey);
						List<Option> reqOption2 = (List<Option>)issuesList.get(i).getCustomFieldValue(SynapseUtil.getRequirementField()); 
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), issuesList.get(i), reqKey);
						if(reqOption2 != null && reqId != null && reqOption2.contains(reqId)) {
							requirementModel.put("relationState", synapseUtil.getRelevantTestCaseState(reqKey, issuesList.get(i).getKey()));
						}
						LOG.debug("req object: " + requirementModel);
						addBugs(requirementModel, reqKey, issuesList.get(i).getKey());
						addTestPlans(requirementModel, reqKey, issuesList.get(i).getKey(), tpStatus);
						LOG.debug("req object: " + requirementModel);
						childIssues.put(requirementModel);
					}
					issueObject.put("relationIssues", childIssues);
				}
				issues.put(issueObject);
			}
		}
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Saved-filter flat test-case list: getTestCasesFromFilter with the filter id and the current
	 * user, paged by the test-case limit setting. headerKeys holds requirement keys for the
	 * relation cells.
	 */
	private JSONObject getTestCaseModel(long filterId, String pageId, String[] headerKeys, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			searchMapResult =  testCaseService.getTestCasesFromFilter(filterId, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase"), currentUser());
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
		
		Object foundIssues =  null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if(searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if(foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if (totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		if(issuesList != null && !issuesList.isEmpty()) {
			testCaseService.removeDuplicateIssues(issuesList);
			JSONObject issueObject = null;
			JSONArray childIssues = null;
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId())); 

				try {
					issueObject.put("isChilds", testCaseService.isExistsChilds2(issuesList.get(i), (String)null, (String)null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				List<String> parentList = synapseUtil.getParentList(issuesList.get(i));
				if(parentList != null && parentList.isEmpty() == false) {
					if(i==0) {
						issueObject.put("parents", testCaseService.buildIssueBreadcrumbs(parentList, null));
					} else {
						issueObject.put("parents", testCaseService.buildIssueBreadcrumbs(parentList, issuesList.get(i-1).getKey()));
					}
				} 
				// adding "level" property to header
				issueObject.put("level", parentList.size());
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String reqKey : headerKeys) {
						JSONObject requirementModel = new JSONObject();
						requirementModel.put("key", reqKey);
						List<Option> reqOption2 = (List<Option>)issuesList.get(i).getCustomFieldValue(SynapseUtil.getRequirementField());
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), issuesList.get(i), reqKey);
						if(reqOption2 != null && reqId != null && reqOption2.contains(reqId)) {
							requirementModel.put("relationState", synapseUtil.getRelevantTestCaseState(reqKey, issuesList.get(i).getKey()));
						}
						LOG.debug("req object: " + requirementModel);
						addBugs(requirementModel, reqKey, issuesList.get(i).getKey());
						addTestPlans(requirementModel, reqKey, issuesList.get(i).getKey(), tpStatus);
						LOG.debug("req object: " + requirementModel);
						childIssues.put(requirementModel);
					}
					issueObject.put("relationIssues", childIssues);
				}
				issues.put(issueObject);
			}
		}
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Test-case tree. Root lists test cases of the given projects, and any other parentKey lists
	 * test cases for that resolved issue; both are narrowed by the suite array. The offset and
	 * page size come from the requirement limit setting, e.g. pageId 1 with a limit of 25 gives
	 * offset 25.
	 */
	private JSONObject getTestCaseModel(List<Long> projects, List<Long> releases, List<Long> components, String assignee, String reporter, String textValue, String pageId, String parentKey, String[] headerKeys, String[] testSuites, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			if(parentKey.equals("root") == true) {
				
				searchMapResult =  testCaseService.searchTestCasesByProjectsFiltered(projects, releases, components, (StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null), (StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), textValue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), testSuites);
			} else {
				MutableIssue parentIssue =  (MutableIssue) JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
				searchMapResult =  testCaseService.getTestCasesForIssueFiltered(parentIssue, releases, components, (StringUtils.isNotBlank(assignee) && !assignee.equals("-1") ? assignee : null), (StringUtils.isNotBlank(reporter) && !reporter.equals("-1") ? reporter : null), textValue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), testSuites);
			}
				
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
				
		Object foundIssues =  null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if(searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if(foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if(totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		if(issuesList != null && issuesList.isEmpty() == false) {
			testCaseService.removeDuplicateIssues(issuesList);
			JSONObject issueObject = null;
			JSONArray childIssues = null;
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId()));
				
				try {
					issueObject.put("isChilds", testCaseService.isExistsChilds2(issuesList.get(i), (String)null, (String)null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				
				issueObject.put("level", synapseUtil.getParentList(issuesList.get(i)).size());
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				// Relation cells use headerKeys as requirement keys and check the link on the
				// row's test case, as in the flat list.
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String reqKey : headerKeys) {
						JSONObject requirementModel = new JSONObject();
						requirementModel.put("key", reqKey);
						List<Option> reqOption2 = (List<Option>)issuesList.get(i).getCustomFieldValue(SynapseUtil.getRequirementField());
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), issuesList.get(i), reqKey);
						if(reqOption2 != null && reqId != null && reqOption2.contains(reqId)) {
							requirementModel.put("relationState", synapseUtil.getRelevantTestCaseState(reqKey, issuesList.get(i).getKey()));
						}
						LOG.debug("req object: " + requirementModel);
						addBugs(requirementModel, reqKey, issuesList.get(i).getKey());
						addTestPlans(requirementModel, reqKey, issuesList.get(i).getKey(), tpStatus);
						LOG.debug("req object: " + requirementModel);
						childIssues.put(requirementModel);
					}
					issueObject.put("relationIssues", childIssues);
				}
				issues.put(issueObject);
			}
		}
		json.put("issues", issues);
		
		return json;
	}
	
	/**
	 * Saved-filter test-case tree. Root rows come from getTestCasesRootFromFilter, and any other
	 * key passes the resolved parent issue to getChildTestCasesFromFilter; both are paged with the
	 * requirement limit setting and run as the current user.
	 */
	private JSONObject getTestCaseModel(long filterId, String pageId, String parentKey, String[] headerKeys, String tpStatus) throws JSONException {
		JSONObject json = new JSONObject();
		Map<String, Object> searchMapResult = null;
		try {
			
			if(parentKey.equals("root") == true) {
				searchMapResult =  testCaseService.getTestCasesRootFromFilter(filterId, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), currentUser());
			} else {
				MutableIssue parentIssue =  (MutableIssue) JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
				searchMapResult =  testCaseService.getChildTestCasesFromFilter(filterId, parentIssue, Integer.valueOf(pageId)*DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement"), currentUser());
			}
				
		} catch (SearchException e) {
			LOG.error(e);
		} catch (NumberFormatException e) {
			LOG.error(e);
		}
				
		Object foundIssues =  null;
		String totalPage = null;
		List<Issue> issuesList = null;
		
		if(searchMapResult != null) {
			foundIssues = searchMapResult.get("issues");
			if(foundIssues != null) {
				issuesList = (List<Issue>) foundIssues;
			}
			totalPage = searchMapResult.get("pages") != null ? searchMapResult.get("pages").toString() : null;
			if(totalPage != null) {
				json.put("pages", totalPage);
			}
		}
		
		JSONArray issues = new JSONArray();
		if(issuesList != null && issuesList.isEmpty() == false) {
			testCaseService.removeDuplicateIssues(issuesList);
			JSONObject issueObject = null;
			JSONArray childIssues = null;
			SynapseUtil synapseUtil = new SynapseUtil();
			for(int i=0; i< issuesList.size(); i++) {
				issueObject = new JSONObject();
				
				issueObject.put("id", issuesList.get(i).getId());
				issueObject.put("key", issuesList.get(i).getKey());
				issueObject.put("summary", issuesList.get(i).getSummary());
				issueObject.put("issuetypeid", issuesList.get(i).getIssueTypeObject().getId());
				issueObject.put("issuetypename", issuesList.get(i).getIssueTypeObject().getName());
				issueObject.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issuesList.get(i).getIssueTypeObject().getId()));
				
				try {
					issueObject.put("isChilds", testCaseService.isExistsChilds2(issuesList.get(i), (String)null, (String)null));
				} catch (SearchException e) {
					LOG.error(e);
				}
				
				issueObject.put("level", synapseUtil.getParentList(issuesList.get(i)).size());
				issueObject.put("state", SynapseUtil.getTestCaseStateForIssue(issuesList.get(i)));
				if(headerKeys != null && headerKeys.length > 0) {
					childIssues = new JSONArray();
					BugService bugService = new BugService();
					for (String reqKey : headerKeys) {
						JSONObject requirementModel = new JSONObject();
						requirementModel.put("key", reqKey);
						List<Option> reqOption2 = (List<Option>)issuesList.get(i).getCustomFieldValue(SynapseUtil.getRequirementField());
						Option reqId = SynapseUtil.getOption(SynapseUtil.getRequirementField(), issuesList.get(i), reqKey);
						if(reqOption2 != null && reqId != null && reqOption2.contains(reqId)) {
							requirementModel.put("relationState", synapseUtil.getRelevantTestCaseState(reqKey, issuesList.get(i).getKey()));
						}
						LOG.debug("req object: " + requirementModel);
						addBugs(requirementModel, reqKey, issuesList.get(i).getKey());
						addTestPlans(requirementModel, reqKey, issuesList.get(i).getKey(), tpStatus);
						LOG.debug("req object: " + requirementModel);
						childIssues.put(requirementModel);
					}
					issueObject.put("relationIssues", childIssues);
				}
				issues.put(issueObject);
			}
		}
		json.put("issues", issues);
		
		return json;
	}

	/**
	 * Adds a bugs array to parent for one requirement and test case pair. The bug search covers
	 * the test case, plus its subtests for this requirement when the subtests property is on, and
	 * is scoped to the requirement's project. A requirement key that does not resolve therefore
	 * adds nothing, and every failure is logged and leaves parent without bugs.
	 */
	private void addBugs(JSONObject parent, String reqKey, String tcKey) {
		LOG.debug(">>add bugs");
		List<Issue> bugs = null;
		List<Issue> subtests = null;
		TestCaseSearcher tcService = new TestCaseSearcher();
		BugService bugService = new BugService();
		IssueManager impl = JiraComponentCache.getIssueManager2();
		try {
			// Subtests are searched before the property is checked; when the property is off, the
			// result is not added to the filter.
			subtests = tcService.getSubtestsByReqTC2(tcKey, reqKey, currentUser());
		} catch (SearchException e) {
			LOG.error("Error searching subtests for req="+reqKey+" and tc="+tcKey);
		}
		// tcKey always comes first in the filter list, e.g. TC-1 with subtests ST-1 and ST-2 gives
		// [TC-1, ST-1, ST-2].
		List<String> issuesFilter = new ArrayList<String>();
		issuesFilter.add(tcKey);
		
		// Subtest keys are added only when the property reads exactly on; any other value, or
		// null, keeps just the test case.
		if((subtests != null && subtests.isEmpty() == false) && "on".equals(SynapseUtil.getPropertyUseSubtests())) {
			for(Issue subtest :  subtests) {
				issuesFilter.add(subtest.getKey());
			}
		}
		Issue requirement = (Issue)JiraComponentCache.getIssueManager2().getIssueObject(reqKey);
		Project project = null;
		if(requirement != null) {
			project = (Project) requirement.getProjectObject();
		}
		if(project != null) {
			try {
				// Any exception from the bug search is caught here, so one failing cell does not
				// abort the rest of the grid.
				bugs = (List<Issue>) bugService.getBugsByTestCaseAndSubtestsAndReq(project, issuesFilter.toArray(new String[0]), reqKey);
			} catch (Exception e) {
				LOG.error("Error while searching bugs for test cases and subtests "+issuesFilter);
			}
			if(bugs != null && bugs.isEmpty() == false) {
				JSONArray bugsJSON = new JSONArray();
				JSONObject bug = null;
				try {
					// Each bug becomes its key, summary, status name and status icon URL. bugs is
					// put only after the loop, so a JSONException in any entry drops the whole
					// array.
					for(Issue bugObject : bugs) {
						bug = new JSONObject();
						bug.put("key", bugObject.getKey());
						bug.put("summary", bugObject.getSummary());
						bug.put("status", bugObject.getStatusObject().getName());
						bug.put("iconUrl", bugObject.getStatusObject().getIconUrl());
						bugsJSON.put(bug);
					}
					parent.put("bugs", bugsJSON);
				} catch (JSONException e) {
					LOG.error("Error while adding bugs to an issue model for tc="+tcKey+" and req="+reqKey, e);
				}
			}
		}
		LOG.debug("<<add bugs");
	}
	
	/**
	 * Adds a testPlans array, with a state for each plan, for one requirement and test case pair.
	 * Unlike addBugs, it first requires that the requirement's test-case field holds an option
	 * whose value is the test case key or one of its subtest keys; without that reference, no
	 * search is made. tpStatus is passed unchanged to getTestPlans.
	 */
	private void addTestPlans(JSONObject parent, String reqKey, String tcKey, String tpStatus) {
		LOG.debug(">>add test plans");
		List<Issue> testPlans = null;
		boolean hasReference = false;
		List<Issue> subtests = null;
		TestCaseSearcher tcService = new TestCaseSearcher();
		RequirementTreeService reqService = new RequirementTreeService();
		// Kept to resolve the matched test case key for the live state lookup further down.
		IssueManager impl = JiraComponentCache.getIssueManager2();
		try {
			subtests = tcService.getSubtestsByReqTC2(tcKey, reqKey, currentUser());
		} catch (SearchException e) {
			LOG.error("Error searching subtests for req="+reqKey+" and tc="+tcKey);
		}
		List<String> issuesFilter = new ArrayList<String>();
		issuesFilter.add(tcKey);
		
		if((subtests != null && subtests.isEmpty() == false) && "on".equals(SynapseUtil.getPropertyUseSubtests())) {
			for(Issue subtest :  subtests) {
				issuesFilter.add(subtest.getKey());
			}
		}

		Issue requirement = (Issue)JiraComponentCache.getIssueManager2().getIssueObject(reqKey);
		Project project = null;
		if(requirement != null) {
			project = (Project) requirement.getProjectObject();
			// One matching option value is enough to set hasReference; the loop does not stop
			// early and visits every option.
			Collection<Option> rqTestCases = (Collection<Option>)requirement.getCustomFieldValue(SynapseUtil.getTestCaseField());
			if(rqTestCases != null) {
				for(Option optionItem : rqTestCases) {
					if(issuesFilter.contains(optionItem.getValue())) {
						hasReference = true;
					}
				}
			}
		}
		if(project != null && hasReference) {
			try {
				testPlans = (List<Issue>) reqService.getTestPlans(project, issuesFilter.toArray(new String[0]), tpStatus);
			} catch (Exception e) {
				LOG.error("Error while searching test plans for test cases and subtests "+issuesFilter);
			}
			if(testPlans != null && testPlans.isEmpty() == false) {
				JSONArray testPlansJSON = new JSONArray();
				JSONObject testPlansObject = null;
				try {
					for(Issue tpObject : testPlans) {
						testPlansObject = new JSONObject();
						testPlansObject.put("key", tpObject.getKey());
						testPlansObject.put("summary", tpObject.getSummary());
						String state = "";
						// The source of the state depends on the plan's status. While the status
						// name differs from the configured closed status, the state is read live
						// from the test run, for the first test case in the plan's test-case field
						// that is also in the filter list.
						if(!tpObject.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())){
							String tcKey2 = "";
				        	Collection<String> tcTestRunCollection = SynapseUtil.getStringCollectionFromCustomField(tpObject,SynapseUtil.getTestCaseField());
				        	for(String tcTestRun : tcTestRunCollection){
				        		if(issuesFilter.contains(tcTestRun)){
				        			tcKey2 = tcTestRun;
				        			break;
				        		}
				        	}
				        	// If none of the plan's test cases is in the filter list, no live
				        	// lookup happens and state stays empty.
				        	if(StringUtils.isNotBlank(tcKey2))
				        		state = SynapseUtil.getTestCaseStateInTestRun(tpObject, impl.getIssueObject(tcKey2));
						}else{
							
							// For a plan in the closed status, the state is read from stored run
							// data: a property set for the plan id whose keys are test case keys
							// and whose text values are JSON that may hold testCaseState.
							PropertySet propertySet = SynapseUtil.getPropertySetForId(tpObject.getId(),"com.zalviria.synapse.testrundata");
							String tcKey3 = null;
							Collection<String> tcKeys = propertySet.getKeys();
				        	for(String tcTestRun : tcKeys ){
				        		if(issuesFilter.contains(tcTestRun)){
				        			tcKey3 = tcTestRun;
				        			break;
				        		}
				        	}
				        	String testRunData = propertySet.getText(tcKey3);
				        	JSONObject jsonObject = null;
				        	if(StringUtils.isNotBlank(testRunData)){
				        		// Stored text that fails to parse throws JSONException, which is
				        		// caught after the loop, so the whole testPlans array for this
				        		// cell is dropped.
				        		jsonObject = new JSONObject(testRunData);
				        		if(jsonObject.has("testCaseState")){
				        			state = jsonObject.getString("testCaseState");
				        		}
				        	}
				        	
						}
						// An empty or missing state falls back to In Progress, so every plan entry
						// carries a state.
						if(state == null || StringUtils.isBlank(state.toString()))
							state = "In Progress";
						
						testPlansObject.put("state", state);
						testPlansJSON.put(testPlansObject);
					}
					// Put only after every plan has been converted, so parent gets either the full
					// array or none.
					parent.put("testPlans", testPlansJSON);
				} catch (JSONException e) {
					LOG.error("Error while adding test plans to an issue model for tc="+tcKey+" and req="+reqKey, e);
				}
			}
		}
		LOG.debug("<<add test plans");
	}
}

/*
 * Builds JQL queries for test-run issues and runs them through the search service. testPlansOf
 * sets the common base of project, issue type and the optional Test Case and status clauses.
 * inState and buildTestRunQuery add the open or closed filter, the fix version and key order.
 * search returns every match, while searchPage and searchFrom return one page plus a page count
 * taken from a separate count query.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Searches test plans: issues of the test-run type.
 */
public class RequirementTreeService {

	/** The test plans whose Test Case field holds the test case. */
	public List<Issue> getTestPlans(Issue testCase) throws SearchException {
		// The whole search is delegated to RequirementCoverageQueries.
		return RequirementCoverageQueries.getTestRunsForTestCase(testCase);
	}

	/**
	 * The project's test plans whose Test Case field holds any of the keys: "open" keeps those not
	 * closed, "closed" only the closed ones, anything else all of them.
	 */
	public List<Issue> getTestPlans(Project project, String[] keys, String tpStatus) throws SearchException {
		// No status is passed to the base query here; inState applies open or closed instead, and
		// no sort order is added.
		JqlQueryBuilder builder = testPlansOf(project.getKey(), keys, null);
		inState(builder, tpStatus, SynapseUtil.getTestPlanClosedStatus());
		return search(builder.buildQuery(), loggedInUser());
	}

	/**
	 * The test plans of the project whose Test Case field holds any of the keys, by key; a status
	 * name narrows them to that status (null: any).
	 */
	public List<Issue> findIssuesByKeys(Project project, String[] testCaseKeys, String status) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(project.getKey(), testCaseKeys, status);
		builder.orderBy().issueKey(SortOrder.ASC);
		return search(builder.buildQuery(), loggedInUser());
	}

	/**
	 * One page (start is the page number) of the test plans of the project whose Test Case field
	 * holds any of the keys, sorted by the panel field and order, of the assignee ("-1" or blank:
	 * anyone); a status name narrows them to that status (null: any). The map holds "issues",
	 * "pages" and "errors".
	 */
	public Map findIssuesPaged(Project project, String[] testCaseKeys, String status, String orderBy, String orderType, String assignee,
			int start, int limit) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(project.getKey(), testCaseKeys, status);
		if (StringUtils.isNotBlank(assignee) && !"-1".equals(assignee)) {
			builder.where().and().assigneeUser(assignee);
		}
		SynapseUtil.addSortBuilder(builder, orderBy, orderType);
		return searchPage(builder.buildQuery(), loggedInUser(), start, limit);
	}

	/** The test plans among these keys whose Test Case field holds the test case. */
	public List<Issue> findTestPlansOf(Issue testCase, String[] testPlanKeys) throws SearchException {
		// The query is built from the test case's own project and key, then narrowed to the given
		// plan keys, so plans of other projects never match.
		JqlQueryBuilder builder = testPlansOf(testCase.getProjectObject().getKey(), new String[] { testCase.getKey() }, null);
		builder.where().and().issue(testPlanKeys);
		return search(builder.buildQuery(), loggedInUser());
	}

	/** One page (start is the page number) of the project's test plans by key: "issues", "pages" and "errors". */
	public Map findTestPlansPaged(String projectKey, int start, int size) throws SearchException {
		return searchPage(buildTestRunQuery(projectKey, null, null), loggedInUser(), start, size);
	}

	/**
	 * One page (start is the page number, the size the panel limit) of the test plans with these
	 * keys, sorted by the panel field and order: "issues", "pages" and "errors".
	 */
	public Map findTestPlansFiltered(String orderBy, String orderType, String[] testPlanKeys, User user, int start) throws SearchException {
		// With no keys the search is skipped, and the map holds only an empty "issues" list,
		// without "pages" or "errors".
		if (testPlanKeys == null || testPlanKeys.length == 0) {
			Map result = new HashMap();
			result.put("issues", new ArrayList<Issue>());
			return result;
		}
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		// Unlike the other queries there is no project clause, so plans with these keys match in
		// any project.
		builder.where().issueType(SynapseUtil.getTestRunIssueType().getId());
		builder.where().and().issue(testPlanKeys);
		SynapseUtil.addSortBuilder(builder, orderBy, orderType);
		// The page size is the dashboard panel limit, so start counts pages of that size.
		return searchPage(builder.buildQuery(), user, start,
				DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
	}

	/** The project's test plans that are not closed, by key, searched as the user. */
	public List<Issue> findOpenTestRuns(String projectKey, User user) throws SearchException {
		return search(buildTestRunQuery(projectKey, null, "open"), user);
	}

	/** The project's closed test plans, by key, searched as the user. */
	public List<Issue> findClosedTestRuns(String projectKey, User user) throws SearchException {
		return search(buildTestRunQuery(projectKey, null, "closed"), user);
	}

	/** All test plans of the project, searched as the user. */
	public List<Issue> findAllTestRuns(String projectKey, User user) throws SearchException {
		return search(buildTestRunQuery(projectKey, null, null), user);
	}

	/** The project's test plans with the fix version that are not closed, as the logged-in user. */
	public List<Issue> findOpenTestRunsForVersion(String projectKey, Long versionId) throws SearchException {
		return search(buildTestRunQuery(projectKey, versionId, "open"), loggedInUser());
	}

	/** The project's closed test plans with the fix version, as the logged-in user. */
	public List<Issue> findClosedTestRunsForVersion(String projectKey, Long versionId) throws SearchException {
		return search(buildTestRunQuery(projectKey, versionId, "closed"), loggedInUser());
	}

	/** All test plans of the project with the fix version, as the logged-in user. */
	public List<Issue> findAllTestRunsForVersion(String projectKey, Long versionId) throws SearchException {
		return search(buildTestRunQuery(projectKey, versionId, null), loggedInUser());
	}

	/**
	 * One page of the project's test plans in key order, as the logged-in user: "issues" and the
	 * number of "pages" of pageSize plans.
	 */
	public Map searchTestPlans(String projectKey, int startIndex, int pageSize) throws SearchException {
		// startIndex goes straight to searchFrom as the index of the first issue, not as a page
		// number, and the result has no "errors" key.
		return searchFrom(buildTestRunQuery(projectKey, null, null), loggedInUser(), startIndex, pageSize);
	}

	/**
	 * Test plans of the project, those whose Test Case field holds any of the keys when keys are
	 * given, in the status when one is named.
	 */
	private static JqlQueryBuilder testPlansOf(String projectKey, String[] testCaseKeys, String status) {
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().project(projectKey);
		builder.where().and().issueType(SynapseUtil.getTestRunIssueType().getId());
		// Only a null array leaves out the Test Case clause.
		if (testCaseKeys != null) {
			builder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).in(testCaseKeys);
		}
		if (status != null) {
			builder.where().and().status(status);
		}
		return builder;
	}

	/**
	 * Test plans of the project in key order; a version id keeps those with that fix version,
	 * "open" those not closed and "closed" only the closed ones.
	 */
	private static Query buildTestRunQuery(String projectKey, Long versionId, String state) {
		JqlQueryBuilder builder = testPlansOf(projectKey, null, null);
		if (versionId != null) {
			// The fix version is matched by version id.
			builder.where().and().fixVersion(versionId);
		}
		inState(builder, state, SynapseUtil.getTestPlanClosedStatus());
		builder.orderBy().issueKey(SortOrder.ASC);
		return builder.buildQuery();
	}

	/** "open" (in any case) keeps the plans not in the closed status, "closed" those in it, anything else all. */
	private static void inState(JqlQueryBuilder builder, String state, String closedStatus) {
		// Matching ignores case, so "Open" acts like "open"; null or any other value adds no
		// clause.
		if ("open".equalsIgnoreCase(state)) {
			builder.where().and().status().notEq(closedStatus);
		} else if ("closed".equalsIgnoreCase(state)) {
			builder.where().and().status().eq(closedStatus);
		}
	}

	private static User loggedInUser() {
		// This is the user of the current authentication context; searches run with that user's
		// permissions.
		return JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
	}

	private static List<Issue> search(Query query, User user) throws SearchException {
		// The unlimited filter returns every match in one list.
		return JiraComponentCache.getSearchService2().search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();
	}

	/** One page (start is the page number) of the query's issues as the user: "issues", "pages" and "errors" (none). */
	private static Map searchPage(Query query, User user, int start, int size) throws SearchException {
		// Turns a page number into a first index: page 2 of size 20 starts at issue 40.
		Map result = searchFrom(query, user, start * size, size);
		result.put("errors", new ArrayList<String>());
		return result;
	}

	/** The size issues of the query from the first one on, as the user: "issues" and the number of "pages" of size issues. */
	private static Map searchFrom(Query query, User user, int first, int size) throws SearchException {
		// The count is a separate query, so "pages" reflects all matches while "issues" holds one
		// page.
		long count = JiraComponentCache.getSearchService2().searchCount(user, query);
		Map result = new HashMap();
		// Ceiling division in long arithmetic: 41 issues with size 20 give 3 pages, and none give
		// 0. The size must be above zero.
		result.put("pages", (int) ((count + size - 1) / size));
		// PagerFilter(first, size) returns at most size issues, starting at index first.
		result.put("issues", JiraComponentCache.getSearchService2().search(user, query, new PagerFilter(first, size)).getIssues());
		return result;
	}
}

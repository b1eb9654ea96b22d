package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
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
		return RequirementCoverageQueries.getTestRunsForTestCase(testCase);
	}

	/**
	 * The project's test plans whose Test Case field holds any of the keys: "open" keeps those not
	 * closed, "closed" only the closed ones, anything else all of them.
	 */
	public List<Issue> getTestPlans(Project project, String[] keys, String tpStatus) throws SearchException {
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		JqlClauseBuilder where = builder.where().project(project.getKey()).and()
				.issueType(SynapseUtil.getTestRunIssueType().getId()).and()
				.customField(SynapseUtil.getTestCaseField().getIdAsLong()).in(keys);
		if ("open".equalsIgnoreCase(tpStatus)) {
			where.and().status().notEq(SynapseUtil.getTestCaseClosedStatus());
		} else if ("closed".equalsIgnoreCase(tpStatus)) {
			where.and().status().eq(SynapseUtil.getTestCaseClosedStatus());
		}
		return JiraComponentCache.getSearchService2().search(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
				builder.buildQuery(), PagerFilter.getUnlimitedFilter()).getIssues();
	}

	/**
	 * The test plans of the project whose Test Case field holds any of the keys, by key; a status
	 * name narrows them to that status (null: any).
	 */
	public List<Issue> findIssuesByKeys(Project project, String[] testCaseKeys, String status) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(project.getKey(), testCaseKeys);
		if (status != null) {
			builder.where().and().status(status);
		}
		builder.orderBy().issueKey(SortOrder.ASC);
		return search(builder.buildQuery(), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	}

	/**
	 * One page (start is the page number) of the test plans of the project whose Test Case field
	 * holds any of the keys, sorted by the panel field and order, of the assignee ("-1" or blank:
	 * anyone); a status name narrows them to that status (null: any). The map holds "issues",
	 * "pages" and "errors".
	 */
	public Map findIssuesPaged(Project project, String[] testCaseKeys, String status, String orderBy, String orderType, String assignee,
			int start, int limit) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(project.getKey(), testCaseKeys);
		if (status != null) {
			builder.where().and().status(status);
		}
		if (StringUtils.isNotBlank(assignee) && !"-1".equals(assignee)) {
			builder.where().and().assigneeUser(assignee);
		}
		SynapseUtil.addSortBuilder(builder, orderBy, orderType);
		return searchPage(builder.buildQuery(), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(), start, limit);
	}

	/** The test plans among these keys whose Test Case field holds the test case. */
	public List<Issue> findTestPlansOf(Issue testCase, String[] testPlanKeys) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(testCase.getProjectObject().getKey(), new String[] { testCase.getKey() });
		builder.where().and().issue(testPlanKeys);
		return search(builder.buildQuery(), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	}

	/** The test plans of the project that are not closed, by key. */
	public List<Issue> findOpenTestPlans(String projectKey, User user) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(projectKey, null);
		builder.where().and().status().notEq(SynapseUtil.getTestPlanClosedStatus());
		builder.orderBy().issueKey(SortOrder.ASC);
		return search(builder.buildQuery(), user);
	}

	/** The closed test plans of the project, by key. */
	public List<Issue> findClosedTestPlans(String projectKey, User user) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(projectKey, null);
		builder.where().and().status(SynapseUtil.getTestPlanClosedStatus());
		builder.orderBy().issueKey(SortOrder.ASC);
		return search(builder.buildQuery(), user);
	}

	/** One page (start is the page number) of the project's test plans by key: "issues", "pages" and "errors". */
	public Map findTestPlansPaged(String projectKey, int start, int size) throws SearchException {
		JqlQueryBuilder builder = testPlansOf(projectKey, null);
		builder.orderBy().issueKey(SortOrder.ASC);
		return searchPage(builder.buildQuery(), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(), start, size);
	}

	/**
	 * One page (start is the page number, the size the panel limit) of the test plans with these
	 * keys, sorted by the panel field and order: "issues", "pages" and "errors".
	 */
	public Map findTestPlansFiltered(String orderBy, String orderType, String[] testPlanKeys, User user, int start) throws SearchException {
		if (testPlanKeys == null || testPlanKeys.length == 0) {
			Map result = new HashMap();
			result.put("issues", new ArrayList<Issue>());
			return result;
		}
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().issueType(SynapseUtil.getTestRunIssueType().getId());
		builder.where().and().issue(testPlanKeys);
		SynapseUtil.addSortBuilder(builder, orderBy, orderType);
		return searchPage(builder.buildQuery(), user, start,
				DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel"));
	}

	/** Test plans of the project, those whose Test Case field holds any of the keys when keys are given. */
	private static JqlQueryBuilder testPlansOf(String projectKey, String[] testCaseKeys) {
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().project(projectKey);
		builder.where().and().issueType(SynapseUtil.getTestRunIssueType().getId());
		if (testCaseKeys != null) {
			builder.where().and().customField(SynapseUtil.getTestCaseField().getIdAsLong()).in(testCaseKeys);
		}
		return builder;
	}

	private static List<Issue> search(Query query, User user) throws SearchException {
		return JiraComponentCache.getSearchService2().search(user, query, PagerFilter.getUnlimitedFilter()).getIssues();
	}

	private static Map searchPage(Query query, User user, int start, int size) throws SearchException {
		long count = JiraComponentCache.getSearchService2().searchCount(user, query);
		Map result = new HashMap();
		result.put("pages", (int) ((count + size - 1) / size));
		result.put("issues", JiraComponentCache.getSearchService2().search(user, query, new PagerFilter(start * size, size)).getIssues());
		result.put("errors", new ArrayList<String>());
		return result;
	}

	/** The project's test plans that are not closed, searched as the user. */
	public List<Issue> findOpenTestRuns(String projectKey, User user) throws SearchException {
		return findTestRuns(projectKey, null, "open", user);
	}

	/** The project's closed test plans, searched as the user. */
	public List<Issue> findClosedTestRuns(String projectKey, User user) throws SearchException {
		return findTestRuns(projectKey, null, "closed", user);
	}

	/** All test plans of the project, searched as the user. */
	public List<Issue> findAllTestRuns(String projectKey, User user) throws SearchException {
		return findTestRuns(projectKey, null, null, user);
	}

	/** The project's test plans with the fix version that are not closed, as the logged-in user. */
	public List<Issue> findOpenTestRunsForVersion(String projectKey, Long versionId) throws SearchException {
		return findTestRuns(projectKey, versionId, "open", JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	}

	/** The project's closed test plans with the fix version, as the logged-in user. */
	public List<Issue> findClosedTestRunsForVersion(String projectKey, Long versionId) throws SearchException {
		return findTestRuns(projectKey, versionId, "closed", JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	}

	/** All test plans of the project with the fix version, as the logged-in user. */
	public List<Issue> findAllTestRunsForVersion(String projectKey, Long versionId) throws SearchException {
		return findTestRuns(projectKey, versionId, null, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	}

	/**
	 * One page of the project's test plans in key order, as the logged-in user: "issues" and the
	 * number of "pages" of pageSize plans.
	 */
	public Map searchTestPlans(String projectKey, int startIndex, int pageSize) throws SearchException {
		User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		Query query = buildTestRunQuery(projectKey, null, null);
		long totalCount = JiraComponentCache.getSearchService2().searchCount(user, query);
		Map result = new HashMap();
		result.put("pages", (int) ((totalCount + pageSize - 1) / pageSize));
		result.put("issues", JiraComponentCache.getSearchService2().search(user, query, new PagerFilter(startIndex, pageSize)).getIssues());
		return result;
	}

	private List<Issue> findTestRuns(String projectKey, Long versionId, String state, User user) throws SearchException {
		return JiraComponentCache.getSearchService2().search(user, buildTestRunQuery(projectKey, versionId, state),
				PagerFilter.getUnlimitedFilter()).getIssues();
	}

	/**
	 * Test plans of the project in key order; a version id keeps those with that fix version,
	 * "open" those not closed and "closed" only the closed ones.
	 */
	private Query buildTestRunQuery(String projectKey, Long versionId, String state) {
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.orderBy().issueKey(SortOrder.ASC);
		builder.where().project(projectKey).and().issueType(SynapseUtil.getTestRunIssueType().getId());
		if (versionId != null) {
			builder.where().and().fixVersion(versionId);
		}
		if ("open".equals(state)) {
			builder.where().and().status().notEq(SynapseUtil.getTestPlanClosedStatus());
		} else if ("closed".equals(state)) {
			builder.where().and().status().eq(SynapseUtil.getTestPlanClosedStatus());
		}
		return builder.buildQuery();
	}
}

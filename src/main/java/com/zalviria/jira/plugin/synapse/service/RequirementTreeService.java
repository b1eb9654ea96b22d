package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches test plans: issues of the test-run type.
 */
public class RequirementTreeService {

	/** The test plans whose Test Case field holds the test case. */
	public List<Issue> getTestPlans(Issue testCase) throws SearchException {
		return RequirementCoverageQueries.getTestRunsForTestCase(testCase);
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

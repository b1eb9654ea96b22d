package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.List;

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
}

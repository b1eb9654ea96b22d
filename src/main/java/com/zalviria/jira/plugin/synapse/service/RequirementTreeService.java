package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;

import java.util.List;

/**
 * Searches test plans: issues of the test-run type.
 */
public class RequirementTreeService {

	/** The test plans whose Test Case field holds the test case. */
	public List<Issue> getTestPlans(Issue testCase) throws SearchException {
		return RequirementCoverageQueries.getTestRunsForTestCase(testCase);
	}
}

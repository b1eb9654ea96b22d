/*
 * Finds every subtest-type issue as the administrator. For each one it counts the issues whose
 * Test Case field equals the subtest's key, and deletes the subtest without an event when that
 * count is zero. Progress and cancellation go through the Operation passed in, which is checked
 * before each subtest.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.bean.PagerFilter;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;

import java.util.List;

/**
 * Deletes the subtests that no issue holds in its Test Case field any more (subtests left behind
 * when they were removed from their test plans), as the administrator.
 */
public class SubtestCleaner {

	private static final Log log = JiraComponentCache.getLogger(SubtestCleaner.class);

	/**
	 * Reports progress to the operation and stops when it is cancelled; ends at 100 percent unless cancelled.
	 */
	public void cleanSubtests(Operation operation) {
		SearchService searchService = JiraComponentCache.getSearchService2();
		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		User user = SynapseUtil.getAdminUser();
		try {
			JqlQueryBuilder subtestQuery = JqlQueryBuilder.newBuilder();
			subtestQuery.where().issueType(new String[] { SynapseUtil.getSubtestIssueType().getId() });
			List<Issue> subtests = searchService.search(user, subtestQuery.buildQuery(), PagerFilter.getUnlimitedFilter()).getIssues();
			int current = 0;
			// One extra step keeps the loop below 100 percent: with 4 subtests the steps report
			// 20, 40, 60 and 80, and only the final call reports 100.
			int total = subtests.size() + 1;
			for (Issue subtest : subtests) {
				if (operation.isCancelled()) {
					// Returning here skips the final 100 percent report.
					return;
				}
				JqlQueryBuilder usedQuery = JqlQueryBuilder.newBuilder();
				usedQuery.where().customField(SynapseUtil.getTestCaseField().getIdAsLong()).eq(subtest.getKey());
				if (searchService.searchCount(user, usedQuery.buildQuery()) == 0) {
					log.debug("delete unused subtest " + subtest.getKey());
					try {
						issueManager.deleteIssueNoEvent(subtest);
					} catch (RemoveException e) {
						log.error("unable to delete subtest " + subtest.getKey() + ": ", e);
					}
				}
				current++;
				operation.doPercent(current * 100 / total);
			}
		} catch (Exception e) {
			log.error("Unable to clean subtests: ", e);
		}
		operation.doPercent(100.0D);
	}
}

/*
 * Runs the test case changes as the administrator by swapping the logged-in user of the
 * authentication context and restoring it afterwards. For each test case it reloads the issue and
 * sets the state field when a known state was given. It then tries the status move and sorts the
 * keys into moved and failed lists, which are stored after the loop.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Changes the test cases of a test suite at once, as the administrator: sets their Test Case State
 * and/or moves them to a workflow status (a status id). The keys of the test cases whose status
 * was moved, and of those whose status could not be moved, are kept comma-separated under
 * "projectKey_suite" in the property sets com.zalviria.synapse.tc.change.status.true and .false
 * (entity id 1), which the test suite panel shows.
 */
public class TestCaseBulkUpdater {

	private static final Log log = JiraComponentCache.getLogger(TestCaseBulkUpdater.class);

	public void updateTestCases(String projectKey, String suite, List testCases, String state, String status, Operation operation) {
		String newState = ChangeSynapseTestCaseFactory.getTestCaseStateFromURL(state);
		// An unknown state is only logged: no state is set, but the status change still runs.
		if (StringUtils.isNotBlank(state) && newState == null) {
			log.error("Unknown test case state " + state + " is not set");
		}
		JiraAuthenticationContext authenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
		User previousUser = authenticationContext.getLoggedInUser();
		User user = SynapseUtil.getAdminUser();
		authenticationContext.setLoggedInUser(user);
		List<String> changed = new ArrayList<String>();
		List<String> unchanged = new ArrayList<String>();
		try {
			int current = 0;
			int total = testCases.size() + 1;
			for (Object testCase : testCases) {
				if (operation.isCancelled()) {
					break;
				}
				// The issue is reloaded by id; a missing one is skipped but still counted for
				// progress.
				MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(((Issue) testCase).getId());
				if (issue != null) {
					if (newState != null) {
						SynapseUtil.updateIssue(issue, SynapseUtil.getTestCaseStateField(), newState, user);
						// The issue is reloaded after the state update so the status check reads
						// it as it now is.
						issue = JiraComponentCache.getIssueManager2().getIssueObject(issue.getId());
					}
					// Test cases already in the target status go into neither list.
					if (StringUtils.isNotBlank(status) && !status.equals(issue.getStatusObject().getId())) {
						try {
							SynapseUtil.setTestCaseStatus(issue, issue.getStatusObject().getId(), status);
							changed.add(issue.getKey());
						} catch (Exception e) {
							log.debug("Status of " + issue.getKey() + " not changed: " + e.getMessage());
							unchanged.add(issue.getKey());
						}
					}
				}
				current++;
				operation.doPercent(current * 100 / total);
			}
		} finally {
			// Runs even when an update throws, so the previous user is always restored.
			authenticationContext.setLoggedInUser(previousUser);
		}
		String key = projectKey + "_" + suite;
		// Each list overwrites the text under the same project and suite key; an empty list leaves
		// the earlier text in place.
		if (!changed.isEmpty()) {
			SynapseUtil.getPropertySetForId(1L, "com.zalviria.synapse.tc.change.status.true").setText(key, StringUtils.join(changed, ","));
		}
		if (!unchanged.isEmpty()) {
			SynapseUtil.getPropertySetForId(1L, "com.zalviria.synapse.tc.change.status.false").setText(key, StringUtils.join(unchanged, ","));
		}
		// Also reached after a cancel, which breaks the loop but still stores the keys gathered so
		// far.
		operation.doPercent(100.0D);
	}
}

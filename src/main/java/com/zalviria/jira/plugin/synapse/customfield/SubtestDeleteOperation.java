/*
 * Deletes a collection of subtest issues as a cancellable background Operation and reports
 * progress through doPercent. A subtest is deleted only when TestCaseSearcher says it is not
 * assigned to more than one issue, so shared subtests are kept.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;

import java.util.Collection;
import java.util.Iterator;

final class SubtestDeleteOperation extends Operation {

	private Collection issues;

	private User user;

	private TestCaseField testCaseField;

	SubtestDeleteOperation(TestCaseField testCaseField, String taskDescription, Collection issues, User user) {

		super(taskDescription);

		this.issues = issues;

		this.user = user;

	}

	@Override
	public final void run() {

		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		TestCaseSearcher testcaseSearcher = new TestCaseSearcher();
		int current = 0;
		// The extra one keeps per-item progress below 100 until the final call. With 3 issues the
		// loop reports 25, 50 and 75, and then 100.
		int total = issues.size() + 1;
		for (Iterator iterator = issues.iterator(); iterator.hasNext();) {
			Issue subtest = (Issue) iterator.next();
			// The check runs before each deletion, so cancelling stops the remaining deletions but
			// 100 is still reported at the end.
			if ((isCancelled()) || (isFinished())) {
				break;
			}
			if (subtest != null && !testcaseSearcher.isSubtestAssignedToMultipleIssues(subtest, user)) {
				try {
					// A failed delete is logged and the loop moves on to the next subtest.
					issueManager.deleteIssueNoEvent(subtest);
				} catch (RemoveException e) {
					TestCaseField.log.error("unable to delete subtest: ", e);
				}
			}
			current++;
			doPercent(current * 100 / total);
		}
		doPercent(100.0D);
	}

}

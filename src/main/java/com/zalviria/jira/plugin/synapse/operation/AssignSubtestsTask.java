/*
 * Runs as a background SubtestOperation over one test plan. It reloads the plan, walks its Test
 * Case field in order and builds a new option list in which each test case is replaced by its
 * subtest, then writes that list back in one update at the end. The result map, seeded from a
 * previous task, is checked before a subtest is created, so a rerun after a stop reuses subtests
 * instead of making new ones.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.web.servlet.AddTestCaseToTestPlanServlet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Creates a subtest for each test case in the Test Case field of a test plan and puts the subtest
 * in the test case's place in that field. The result map holds test case key to subtest key; the
 * test cases of a previous, stopped task (its map) reuse the subtests it made.
 */
class AssignSubtestsTask extends SubtestOperation {

	private final MutableIssue testRun;

	private final User user;

	AssignSubtestsTask(AssignSubtestsFunction function, String id, MutableIssue testRun, LinkedHashMap previous, User user) {
		super(id);
		this.testRun = testRun;
		this.user = user;
		if (previous != null) {
			getResultMap().putAll(previous);
		}
	}

	@Override
	public void run() {
		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		CustomField testCaseField = SynapseUtil.getTestCaseField();
		// Reloaded by id so the field value read is the plan's current one, not the one held in
		// testRun when the task was built.
		MutableIssue plan = issueManager.getIssueObject(testRun.getId());
		Collection<Option> value = (Collection<Option>) plan.getCustomFieldValue(testCaseField);
		if (value == null) {
			doPercent(100.0D);
			return;
		}
		List<Option> newValue = new ArrayList<Option>();
		int current = 0;
		// One more than the option count, so the loop stops short of 100 and only the last step
		// reports it; with 3 options progress goes 25, 50, 75, then 100.
		int total = value.size() + 1;
		for (Option option : value) {
			// Stopping returns before the update, so the plan keeps its old list while the
			// subtests made so far stay in the result map for the next task.
			if (isCancelled() || !isRunning()) {
				AssignSubtestsFunction.log.debug("Assigning subtests to " + plan.getKey() + " stopped");
				return;
			}
			MutableIssue testCase = issueManager.getIssueObject(option.getValue());
			if (testCase != null && SynapseUtil.isTestCase(testCase.getIssueTypeObject().getId())) {
				String subtestKey = (String) getResultMap().get(testCase.getKey());
				Option subtestOption;
				if (subtestKey == null) {
					subtestOption = AddTestCaseToTestPlanServlet.createSubTest(testCase, plan, testCaseField, user);
					if (subtestOption != null) {
						getResultMap().put(testCase.getKey(), subtestOption.getValue());
					}
				} else {
					// Only the subtest key is in the map, so its option is created on the plan's
					// field and then read back.
					SynapseUtil.createOption(testCaseField, plan, subtestKey);
					subtestOption = SynapseUtil.getOption(testCaseField, plan, subtestKey);
				}
				// A test case whose subtest could not be made stays in the field.
				newValue.add(subtestOption != null ? subtestOption : option);
			} else {
				newValue.add(option);
			}
			current++;
			doPercent(current * 100 / total);
		}
		SynapseUtil.updateIssue(plan, testCaseField, newValue, user);
		doPercent(100.0D);
	}
}

package com.zalviria.jira.plugin.synapse.service.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The background operations of a test plan: when it is completed, the snapshots of its test cases
 * (operation "create_snapshots_&lt;plan id&gt;"); on a closed plan, swapping its subtests for their
 * test cases and deleting the subtests (operation "delete_subtests_&lt;plan id&gt;").
 */
public class PanelJsonBuilder {

	private static final Log log = JiraComponentCache.getLogger(PanelJsonBuilder.class);

	/**
	 * Queues the snapshots of the plan's test cases, those of the Test Case field, each stored once
	 * per plan. Nothing is queued without a valid licence.
	 */
	public void completeTestPlan(MutableIssue testPlan, User user, ThirdPartyPluginLicenseStorageManager licenseManager,
			TestCaseSnapshotService snapshotService) {
		List<String> errors = new ArrayList<String>();
		if (!SynapseUtil.validateCustomFieldLicense(errors, licenseManager)) {
			log.error("No snapshots of " + testPlan.getKey() + ": " + errors);
			return;
		}
		Collection<String> keys = SynapseUtil.getStringCollectionFromCustomField(testPlan, SynapseUtil.getTestCaseField());
		OperationQueue.getInstance().enqueueOperation(new SnapshotsOperation(Constants.OPERATION_CREATE_SNAPSHOTS_ID_PREFIX + testPlan.getId(),
				testPlan, new ArrayList<String>(keys), snapshotService));
	}

	/**
	 * Queues the swap and deletion of the subtests of a closed plan, unless it runs already or was
	 * done. The messages are the licence errors, then the id of the queued operation ("" when none).
	 */
	public JSONArray deleteSubtests(Issue testPlan, User user, ThirdPartyPluginLicenseStorageManager licenseManager,
			TestCaseSnapshotService snapshotService) {
		List<String> errors = new ArrayList<String>();
		JSONArray messages = new JSONArray();
		String id = "delete_subtests_" + testPlan.getId();
		if (!SynapseUtil.validateCustomFieldLicense(errors, licenseManager)) {
			for (String error : errors) {
				messages.put(error);
			}
			id = "";
		} else {
			Operation running = OperationQueue.getInstance().getOperationById(id);
			boolean deleted = SynapseUtil.getPropertySetForId(testPlan.getId(), Constants.TEST_RUN_DATA_KEY).exists(Constants.TEST_RUN_SUBTESTS_DELETED_KEY);
			if (deleted || (running != null && (running.isPending() || running.isWork()))) {
				id = "";
			} else {
				OperationQueue.getInstance().enqueueOperation(new DeleteSubtestsOperation(id, testPlan, user, snapshotService));
			}
		}
		messages.put(id);
		return messages;
	}

	/** Stores a snapshot of each test case not yet snapshotted for the plan. */
	private static final class SnapshotsOperation extends Operation {
		private final Issue testPlan;
		private final List<String> keys;
		private final TestCaseSnapshotService snapshotService;

		SnapshotsOperation(String id, Issue testPlan, List<String> keys, TestCaseSnapshotService snapshotService) {
			super(id);
			this.testPlan = testPlan;
			this.keys = keys;
			this.snapshotService = snapshotService;
		}

		@Override
		public void run() {
			IssueManager issueManager = JiraComponentCache.getIssueManager2();
			List<Issue> testCases = new ArrayList<Issue>();
			List<Long> ids = new ArrayList<Long>();
			for (String key : keys) {
				Issue testCase = issueManager.getIssueObject(key);
				if (testCase != null) {
					testCases.add(testCase);
					ids.add(testCase.getId());
				}
			}
			Set<Long> stored = new HashSet<Long>();
			List<TestCaseSnapshot> existing = ids.isEmpty() ? null : snapshotService.getByTestRunAndIds(testPlan.getId(), ids);
			if (existing != null) {
				for (TestCaseSnapshot snapshot : existing) {
					stored.add(snapshot.getIssueId());
				}
			}
			int current = 0;
			int total = testCases.size() + 1;
			for (Issue testCase : testCases) {
				if (isCancelled()) {
					break;
				}
				if (!stored.contains(testCase.getId())) {
					snapshotService.store(testCase, testPlan);
				}
				current++;
				doPercent(current * 100 / total);
			}
			doPercent(100.0D);
		}
	}

	/**
	 * Puts the test cases in place of their subtests in the snapshots and the Test Case field (up
	 * to 50 percent), deletes the subtests that no other issue holds, and marks the plan.
	 */
	private static final class DeleteSubtestsOperation extends Operation {
		private final Issue testPlan;
		private final User user;
		private final TestCaseSnapshotService snapshotService;

		DeleteSubtestsOperation(String id, Issue testPlan, User user, TestCaseSnapshotService snapshotService) {
			super(id);
			this.testPlan = testPlan;
			this.user = user;
			this.snapshotService = snapshotService;
		}

		@Override
		public void run() {
			IssueManager issueManager = JiraComponentCache.getIssueManager2();
			CustomField testCaseField = SynapseUtil.getTestCaseField();
			Map replaced = snapshotService.replaceParentByTestRunAndKeys(testPlan, this);
			List<MutableIssue> subtests = (List<MutableIssue>) replaced.get("delete");
			Set<String> subtestKeys = new HashSet<String>();
			for (MutableIssue subtest : subtests) {
				subtestKeys.add(subtest.getKey());
			}
			MutableIssue plan = issueManager.getIssueObject(testPlan.getId());
			List<Option> value = new ArrayList<Option>();
			Collection<Option> oldValue = (Collection<Option>) plan.getCustomFieldValue(testCaseField);
			if (oldValue != null) {
				for (Option option : oldValue) {
					if (!subtestKeys.contains(option.getValue())) {
						value.add(option);
					}
				}
			}
			for (Object option : (List) replaced.get("update")) {
				if (option != null && !value.contains(option)) {
					value.add((Option) option);
				}
			}
			SynapseUtil.updateIssue(plan, testCaseField, value, user);
			TestCaseSearcher searcher = new TestCaseSearcher();
			int current = 0;
			int total = subtests.size() + 1;
			for (MutableIssue subtest : subtests) {
				if (isCancelled()) {
					break;
				}
				if (!searcher.isSubtestAssignedToMultipleIssues(subtest, user)) {
					try {
						issueManager.deleteIssueNoEvent(subtest);
					} catch (RemoveException e) {
						log.error("unable to delete subtest " + subtest.getKey() + ": ", e);
					}
				}
				current++;
				doPercent(50 + current * 50 / total);
			}
			if (!isCancelled()) {
				SynapseUtil.getPropertySetForId(testPlan.getId(), Constants.TEST_RUN_DATA_KEY).setString(Constants.TEST_RUN_SUBTESTS_DELETED_KEY, "true");
			}
			doPercent(100.0D);
		}
	}
}

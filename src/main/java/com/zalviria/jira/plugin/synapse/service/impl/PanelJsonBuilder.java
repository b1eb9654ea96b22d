/*
 * Queues background work for a test plan and defines the two operations that do it.
 * completeTestPlan and deleteSubtests check the licence, build an operation id from the plan id,
 * and enqueue a SnapshotsOperation or a DeleteSubtestsOperation. The operation later runs on its
 * own and reports progress through doPercent. Both operations share the plan's test-run property
 * set, where each test case's snapshot is stored as JSON text under its issue key. snapshotText
 * builds that text, and DeleteSubtestsOperation rewrites it when subtests give way to their test
 * cases. The subtests-deleted flag in the same set keeps a finished deletion from being queued
 * again.
 */
package com.zalviria.jira.plugin.synapse.service.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.opensymphony.module.propertyset.PropertySet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The background operations of a test plan: when it is completed, the snapshots of its test cases
 * (operation "create_snapshots_&lt;plan id&gt;"), each both as Active Objects rows and as the JSON
 * text under its key in the plan's property set "com.zalviria.synapse.testrundata"; on a closed
 * plan, swapping its subtests for their test cases (in both) and deleting the subtests (operation
 * "delete_subtests_&lt;plan id&gt;").
 */
public class PanelJsonBuilder {

	private static final Log log = JiraComponentCache.getLogger(PanelJsonBuilder.class);

	/**
	 * Queues the snapshots of the plan's test cases, those of the Test Case field, each stored once
	 * per plan. Nothing is queued without a valid licence.
	 */
	public void completeTestPlan(MutableIssue testPlan, User user, ThirdPartyPluginLicenseStorageManager licenseManager,
			TestCaseSnapshotService snapshotService) {
		// The licence check fills errors with its reasons; here they only reach the log, and the
		// plan gets no snapshots.
		List<String> errors = new ArrayList<String>();
		if (!SynapseUtil.validateCustomFieldLicense(errors, licenseManager)) {
			log.error("No snapshots of " + testPlan.getKey() + ": " + errors);
			return;
		}
		Collection<String> keys = SynapseUtil.getStringCollectionFromCustomField(testPlan, SynapseUtil.getTestCaseField());
		// The field's values are issue keys, and they are copied into a new list so the queued
		// operation owns its own list after this call returns.
		OperationQueue.getInstance().enqueueOperation(new SnapshotsOperation(Constants.OPERATION_CREATE_SNAPSHOTS_ID_PREFIX + testPlan.getId(),
				testPlan, new ArrayList<String>(keys), user, snapshotService));
	}

	/**
	 * Queues the swap and deletion of the subtests of a closed plan, unless it runs already or was
	 * done. The messages are the licence errors, then the id of the queued operation ("" when none).
	 */
	public JSONArray deleteSubtests(Issue testPlan, User user, ThirdPartyPluginLicenseStorageManager licenseManager,
			TestCaseSnapshotService snapshotService) {
		List<String> errors = new ArrayList<String>();
		JSONArray messages = new JSONArray();
		// The id is derived from the plan id, so each plan has one such operation in the queue;
		// plan 10200 gives "delete_subtests_10200".
		String id = "delete_subtests_" + testPlan.getId();
		if (!SynapseUtil.validateCustomFieldLicense(errors, licenseManager)) {
			for (String error : errors) {
				messages.put(error);
			}
			// An empty id tells the caller that nothing was queued; it is still appended last,
			// after any licence errors.
			id = "";
		} else {
			Operation running = OperationQueue.getInstance().getOperationById(id);
			// DeleteSubtestsOperation writes this flag only when it ends without being cancelled,
			// so a cancelled run can be queued again.
			boolean deleted = SynapseUtil.getPropertySetForId(testPlan.getId(), Constants.TEST_RUN_DATA_KEY).exists(Constants.TEST_RUN_SUBTESTS_DELETED_KEY);
			// An earlier operation that has finished, being neither pending nor working, does not
			// block a new one; only the flag or a live operation does.
			if (deleted || (running != null && (running.isPending() || running.isWork()))) {
				id = "";
			} else {
				OperationQueue.getInstance().enqueueOperation(new DeleteSubtestsOperation(id, testPlan, user, snapshotService));
			}
		}
		messages.put(id);
		return messages;
	}

	/**
	 * Stores a snapshot of each test case not yet snapshotted for the plan, searching (its bugs) as
	 * the user who completed the plan.
	 */
	private static final class SnapshotsOperation extends Operation {
		private final Issue testPlan;
		private final List<String> keys;
		private final User user;
		private final TestCaseSnapshotService snapshotService;

		SnapshotsOperation(String id, Issue testPlan, List<String> keys, User user, TestCaseSnapshotService snapshotService) {
			super(id);
			this.testPlan = testPlan;
			this.keys = keys;
			this.user = user;
			this.snapshotService = snapshotService;
		}

		@Override
		public void run() {
			IssueManager issueManager = JiraComponentCache.getIssueManager2();
			List<Issue> testCases = new ArrayList<Issue>();
			List<Long> ids = new ArrayList<Long>();
			// Keys that no longer resolve to an issue are skipped, so they get neither a snapshot
			// nor a progress step.
			for (String key : keys) {
				Issue testCase = issueManager.getIssueObject(key);
				if (testCase != null) {
					testCases.add(testCase);
					ids.add(testCase.getId());
				}
			}
			Set<Long> stored = new HashSet<Long>();
			// The lookup is skipped when no key resolved, leaving existing null. Otherwise stored
			// collects the ids that already have a snapshot for this plan, so a re-run stores only
			// the missing ones.
			List<TestCaseSnapshot> existing = ids.isEmpty() ? null : snapshotService.getByTestRunAndIds(testPlan.getId(), ids);
			if (existing != null) {
				for (TestCaseSnapshot snapshot : existing) {
					stored.add(snapshot.getIssueId());
				}
			}
			PropertySet testRunData = SynapseUtil.getPropertySetForId(testPlan.getId(), Constants.TEST_RUN_DATA_KEY);
			JiraAuthenticationContext authenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
			// The logged-in user becomes the one who completed the plan while snapshots are built,
			// and the finally block restores the previous user even when storing throws.
			User previousUser = authenticationContext.getLoggedInUser();
			authenticationContext.setLoggedInUser(user);
			int current = 0;
			// The total counts one extra step so the loop never reports 100 itself; 3 test cases
			// report 25, 50 and 75, then the closing 100.
			int total = testCases.size() + 1;
			try {
				for (Issue testCase : testCases) {
					// On cancellation the remaining test cases get no snapshot, but the user is
					// still restored and 100 still reported.
					if (isCancelled()) {
						break;
					}
					if (!stored.contains(testCase.getId())) {
						// Each new snapshot is written twice: as an Active Objects row and as JSON
						// text under the test case key in the plan's property set.
						snapshotService.store(testCase, testPlan);
						testRunData.setText(testCase.getKey(), snapshotText(testCase, testPlan));
					}
					current++;
					doPercent(current * 100 / total);
				}
			} finally {
				authenticationContext.setLoggedInUser(previousUser);
			}
			doPercent(100.0D);
		}
	}

	/**
	 * The JSON text of a test case in a closed plan, as the plan's readers parse it (the keys that
	 * LegacySnapshotPanelService lists), with the test case's state in the plan.
	 */
	private static String snapshotText(Issue testCase, Issue testPlan) {
		JSONObject text = new JSONObject();
		text.put("key", testCase.getKey());
		text.put("summary", testCase.getSummary());
		// The description defaults to empty so its key is always present. The assignee, reporter,
		// parent and lastComment keys are left out when there is no value.
		text.put("description", StringUtils.defaultString(testCase.getDescription()));
		text.put("status", testCase.getStatusObject().getName());
		List<String> names = new ArrayList<String>();
		for (Version version : testCase.getFixVersions()) {
			names.add(version.getName());
		}
		text.put("fixVersions", new JSONArray(names));
		names = new ArrayList<String>();
		for (ProjectComponent component : testCase.getComponentObjects()) {
			names.add(component.getName());
		}
		text.put("components", new JSONArray(names));
		text.put("requirementKeys", new JSONArray(SynapseUtil.getStringCollectionFromCustomField(testCase, SynapseUtil.getRequirementField())));
		text.put("testSuites", new JSONArray(SynapseUtil.getStringCollectionFromCustomField(testCase, SynapseUtil.getTestSuiteField())));
		names = new ArrayList<String>();
		for (Object bug : new BugService().getBugByTestCase(testCase)) {
			names.add(((Issue) bug).getKey());
		}
		text.put("bugKeys", new JSONArray(names));
		if (testCase.getAssigneeUser() != null) {
			text.put("assignee", testCase.getAssigneeUser().getName());
			text.put("assigneeDisplayName", testCase.getAssigneeUser().getDisplayName());
		}
		if (testCase.getReporterUser() != null) {
			text.put("reporterDisplayName", testCase.getReporterUser().getDisplayName());
		}
		// Only a subtest records its parent's key; DeleteSubtestsOperation later moves this value
		// into "key".
		if (SynapseUtil.isSubtest(testCase.getIssueTypeObject().getId())) {
			text.put("parent", testCase.getParentObject().getKey());
		}
		Comment last = null;
		// The latest comment wins; with equal creation times the first one seen is kept, because
		// before is strict.
		for (Comment comment : JiraComponentCache.getCommentManager2().getComments(testCase)) {
			if (last == null || last.getCreated().before(comment.getCreated())) {
				last = comment;
			}
		}
		if (last != null) {
			JSONObject comment = new JSONObject();
			comment.put("authorFullName", last.getAuthorFullName());
			comment.put("body", last.getBody());
			// The same instant is stored twice: in an ISO-style form with a numeric zone offset,
			// and in a short 12-hour display form. Each new SimpleDateFormat uses the server's
			// default zone and locale.
			comment.put("isoDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(last.getCreated()));
			comment.put("date", new SimpleDateFormat("dd/MMM/yy hh:mm aaa").format(last.getCreated()));
			text.put("lastComment", comment);
		}
		text.put("testCaseState", SynapseUtil.getTestCaseStateInTestRun(testPlan, testCase));
		return text.toString();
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
			// The service is handed this operation and returns a map with the subtests to delete
			// under "delete" and the test case options to add under "update"; per the class
			// comment this first phase covers up to 50 percent.
			Map replaced = snapshotService.replaceParentByTestRunAndKeys(testPlan, this);
			List<MutableIssue> subtests = (List<MutableIssue>) replaced.get("delete");
			Set<String> subtestKeys = new HashSet<String>();
			PropertySet testRunData = SynapseUtil.getPropertySetForId(testPlan.getId(), Constants.TEST_RUN_DATA_KEY);
			for (MutableIssue subtest : subtests) {
				subtestKeys.add(subtest.getKey());
				// A subtest's snapshot text moves to its parent's key with "key" set to the old
				// "parent" value. Text under TC-12 with parent TC-3 ends up under TC-3 with key
				// TC-3, overwriting any text already there. setText runs before remove so the text
				// is never missing from both keys.
				if (testRunData.exists(subtest.getKey())) {
					JSONObject text = new JSONObject(testRunData.getText(subtest.getKey()));
					text.put("key", text.remove("parent"));
					testRunData.setText(text.getString("key"), text.toString());
					testRunData.remove(subtest.getKey());
				}
			}
			// The plan is reloaded by id to get a mutable issue carrying its current field value.
			MutableIssue plan = issueManager.getIssueObject(testPlan.getId());
			List<Option> value = new ArrayList<Option>();
			// Options naming a subtest are dropped and the rest keep their order. The update
			// options are then appended unless null or already present, so no test case is listed
			// twice.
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
			// The field is saved before any deletion, so even a cancelled run leaves the test
			// cases in place of the subtests.
			SynapseUtil.updateIssue(plan, testCaseField, value, user);
			TestCaseSearcher searcher = new TestCaseSearcher();
			int current = 0;
			int total = subtests.size() + 1;
			for (MutableIssue subtest : subtests) {
				if (isCancelled()) {
					break;
				}
				// A subtest that another issue also holds is kept, though it still counts as a
				// progress step.
				if (!searcher.isSubtestAssignedToMultipleIssues(subtest, user)) {
					try {
						issueManager.deleteIssueNoEvent(subtest);
					} catch (RemoveException e) {
						// A failed delete is logged and the loop moves on to the next subtest.
						log.error("unable to delete subtest " + subtest.getKey() + ": ", e);
					}
				}
				current++;
				// This half runs from 50 toward 100; 3 subtests give a total of 4 and report 62,
				// 75 and 87 by integer division, then 100.
				doPercent(50 + current * 50 / total);
			}
			// Only an uncancelled run marks the plan, which is what lets deleteSubtests queue it
			// again after a cancel.
			if (!isCancelled()) {
				SynapseUtil.getPropertySetForId(testPlan.getId(), Constants.TEST_RUN_DATA_KEY).setString(Constants.TEST_RUN_SUBTESTS_DELETED_KEY, "true");
			}
			doPercent(100.0D);
		}
	}
}

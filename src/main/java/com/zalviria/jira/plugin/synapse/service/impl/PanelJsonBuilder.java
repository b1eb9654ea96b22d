package com.zalviria.jira.plugin.synapse.service.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The test plan operations (ServiceFactory.getTestPlanOperationService): deleting the subtests of
 * a closed test plan, in the background as the operation "delete_subtests_" + the plan's id.
 */
public class PanelJsonBuilder {
	private static final Log log = JiraComponentCache.getLogger(PanelJsonBuilder.class);

	/**
	 * Queues the deletion of the plan's subtests unless the licence check or the user's edit
	 * permission on the project stops it. The operation gives the plan's snapshots their parent
	 * test cases (the first half of its progress), puts the parents in place of the subtests in the
	 * plan's Test Case field, deletes the subtests and marks the plan's "testrundata" property set.
	 * Returns the messages that stopped it, and last the operation's id.
	 */
	public JSONArray deleteSubtests(final Issue plan, final User user, ThirdPartyPluginLicenseStorageManager licenseManager,
			final TestCaseSnapshotService snapshotService) {
		List<String> errors = new ArrayList<String>();
		SynapseUtil.validateCustomFieldLicense(errors, licenseManager);
		if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, plan.getProjectObject(), user)) {
			errors.add("No permission!");
		}
		Operation operation = new Operation("delete_subtests_" + plan.getId()) {
			@Override
			public void run() {
				Map result = snapshotService.replaceParentByTestRunAndKeys(plan, this);
				CustomField testCaseField = SynapseUtil.getTestCaseField();
				List<Issue> subtests = (List<Issue>) result.get("delete");
				List<String> subtestKeys = new ArrayList<String>();
				for (Issue subtest : subtests) {
					subtestKeys.add(subtest.getKey());
				}
				List<Option> testCases = new ArrayList<Option>((List<Option>) result.get("update"));
				for (Object key : SynapseUtil.getStringCollectionFromCustomField(plan, testCaseField)) {
					if (!subtestKeys.contains(key)) {
						testCases.add(SynapseUtil.getOption(testCaseField, plan, (String) key));
					}
				}
				MutableIssue mutablePlan = JiraComponentCache.getIssueManager2().getIssueObject(plan.getId());
				SynapseUtil.updateIssue(mutablePlan, testCaseField, testCases, user);
				for (int i = 0; i < subtests.size() && !isCancelled(); i++) {
					try {
						JiraComponentCache.getIssueManager2().deleteIssueNoEvent(subtests.get(i));
					} catch (RemoveException e) {
						log.error("unable to delete subtest " + subtests.get(i).getKey(), e);
					}
					doPercent(50 + (i + 1) * 50 / (subtests.size() + 1));
				}
				if (!isCancelled()) {
					SynapseUtil.getPropertySetForId(plan.getId(), "com.zalviria.synapse.testrundata")
							.setString("com.zalviria.synapse.testrun.subtests.deleted", "true");
					doPercent(100.0);
				}
			}
		};
		JSONArray messages = new JSONArray();
		for (String error : errors) {
			messages.put(error);
		}
		if (errors.isEmpty()) {
			OperationQueue.getInstance().enqueueOperation(operation);
		}
		messages.put(operation.getId());
		return messages;
	}
}

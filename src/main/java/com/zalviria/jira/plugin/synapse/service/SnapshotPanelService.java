/*
 * Reads panel data of a closed plan from TestCaseSnapshot records through TestCaseSnapshotService,
 * which must be set with the setter before any call. Counting, fetching by test case ids and paged
 * fetching all end in rows. rows turns each snapshot's FieldSnapshot values into cell objects and
 * builds a row with PanelService.row, taking the key and summary from the stored cells.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.ao.model.FieldSnapshot;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Panels of a closed test plan, read from the snapshots (TestCaseSnapshotService) taken of its
 * test cases when it closed: the rows have the shape PanelService gives open plans, with the
 * stored cell of each field.
 */
public class SnapshotPanelService {
	private TestCaseSnapshotService testCaseSnapshotService;

	public void setTestCaseSnapshotService(TestCaseSnapshotService testCaseSnapshotService) {
		this.testCaseSnapshotService = testCaseSnapshotService;
	}

	/** Puts under each state the number of snapshots of the plan whose state field holds it, when there are any. */
	public void fillSnapshotStatistics(Issue plan, String stateFieldId, Set<String> states, JSONObject statistics) {
		for (String state : states) {
			// Runs one count query per state, filtered by the state field id and value. A zero
			// count adds nothing and leaves any earlier value in statistics.
			int number = testCaseSnapshotService.getCountByTestRunAndKeysAndFieldValue(plan.getId(), stateFieldId, state);
			if (number > 0) {
				statistics.put(state, number);
			}
		}
	}

	/** Puts under "issues" the rows of the snapshots that the plan holds of these test cases. */
	public void fillSnapshotModel(Issue plan, List<Issue> testCases, JSONObject model) {
		List<Long> ids = new ArrayList<Long>();
		for (Issue testCase : testCases) {
			ids.add(testCase.getId());
		}
		// An empty id list skips the lookup; rows treats the null as no snapshots and gives an
		// empty array.
		List snapshots = ids.isEmpty() ? null : testCaseSnapshotService.getByTestRunAndIds(plan.getId(), ids);
		model.put("issues", rows(snapshots));
	}

	/**
	 * Puts under "issues" one page (start is the page number) of the plan's snapshots, filtered by
	 * assignee and state ("-1" or blank: all), and "pages" when there is more than one.
	 */
	public void fillSnapshotPanel(Issue plan, JSONObject model, String orderBy, String orderType, String assignee, String state,
			int start, int limit) {
		Map result = testCaseSnapshotService.getByTestRunAndKeys(plan.getId(), orderBy, orderType,
				"-1".equals(assignee) ? null : assignee, "-1".equals(state) ? null : state, start, limit);
		if (result.get("pages") != null) {
			model.put("pages", result.get("pages"));
		}
		model.put("issues", rows((List) result.get("snapshots")));
	}

	private static JSONArray rows(List snapshots) {
		JSONArray rows = new JSONArray();
		if (snapshots != null) {
			for (Object item : snapshots) {
				TestCaseSnapshot snapshot = (TestCaseSnapshot) item;
				JSONObject cells = new JSONObject();
				for (FieldSnapshot field : snapshot.getFieldSnapshots()) {
					// Each stored value is the JSON text of a whole cell, parsed back into a cell
					// object; a repeated field id keeps the last one.
					cells.put(field.getCFId(), new JSONObject(field.getCFValue()));
				}
				rows.put(PanelService.row(snapshot.getIssueId(), text(cells, "issue_key"), text(cells, "summary"), cells));
			}
		}
		return rows;
	}

	private static String text(JSONObject cells, String fieldId) {
		// A missing cell or text gives an empty string, so rows never carry a null key or summary.
		return cells.has(fieldId) ? StringUtils.defaultString(cells.getJSONObject(fieldId).optString("text")) : "";
	}
}

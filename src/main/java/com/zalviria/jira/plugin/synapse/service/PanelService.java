/*
 * Turns live issues into the JSON rows of a panel. buildIssueModels asks IssueParserService for
 * one cell per configured field id and hands id, key, summary and cells to row. The snapshot panel
 * services also use row, so open and closed plans give the same row shape.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.List;

/**
 * Fills the rows of a customizable panel: for each issue its id, key and summary, and under
 * "fields" the cell that IssueParserService gives for each configured field id.
 */
public class PanelService {

	/**
	 * Puts the rows of the issues, in their order, under "issues" of the model. A null list gives
	 * no rows.
	 */
	public void buildIssueModels(List<Issue> issues, JSONObject model, JSONArray fields) {
		IssueParserService parser = ServiceFactory.getInstance().getIssueParserService();
		// The custom fields are looked up once and passed to every parseField call.
		CustomField testCaseField = SynapseUtil.getTestCaseField();
		CustomField requirementField = SynapseUtil.getRequirementField();
		CustomField parentField = SynapseUtil.getParentRequirementField();
		CustomField testSuiteField = SynapseUtil.getTestSuiteField();
		JSONArray rows = new JSONArray();
		if (issues != null) {
			for (Issue issue : issues) {
				JSONObject cells = new JSONObject();
				for (int i = 0; i < fields.length(); i++) {
					// Each entry of fields must hold an "id". Cells are keyed by it, so a repeated
					// id keeps only the last cell.
					String fieldId = fields.getJSONObject(i).getString("id");
					cells.put(fieldId, parser.parseField(issue, fieldId, testCaseField, requirementField, parentField, testSuiteField));
				}
				rows.put(row(issue.getId(), issue.getKey(), issue.getSummary(), cells));
			}
		}
		model.put("issues", rows);
	}

	/** One row of a panel: the issue's id, key, summary and cells by field id. */
	static JSONObject row(Long id, String key, String summary, JSONObject cells) {
		JSONObject row = new JSONObject();
		row.put("id", id);
		row.put("key", key);
		row.put("summary", summary);
		row.put("fields", cells);
		return row;
	}
}

package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Panels of a closed test plan from its snapshot texts: one JSON text per test case, under its
 * key, in the property set "com.zalviria.synapse.testrundata" of the plan, which completing the
 * plan stores (PanelJsonBuilder; keys key, summary, description, fixVersions, status, components,
 * requirementKeys, bugKeys, testSuites, assignee, assigneeDisplayName, reporterDisplayName,
 * parent, lastComment, testCaseState).
 */
public class LegacySnapshotPanelService {
	private static final String SNAPSHOT_ENTITY = "com.zalviria.synapse.testrundata";
	private static final String SUBTESTS_DELETED_KEY = "com.zalviria.synapse.testrun.subtests.deleted";

	/** Puts under each of the states the number of the plan's snapshots in that state, when there are any. */
	public void fillLegacyStatistics(Issue plan, String stateFieldId, Set<String> states, JSONObject statistics) {
		for (JSONObject snapshot : getSnapshots(plan)) {
			String state = snapshot.optString("testCaseState");
			if (states.contains(state)) {
				statistics.put(state, statistics.has(state) ? statistics.getInt(state) + 1 : 1);
			}
		}
	}

	/**
	 * Puts under "issues" one page (start is the page number) of the plan's snapshots, filtered by
	 * assignee and state ("-1" or blank: all) and sorted by the orderable value of the field
	 * orderBy (orderType ASC or DESC; else in key order), with the cells of the model's "fields",
	 * and "pages" when there is more than one.
	 */
	public void fillLegacySnapshotPanel(Issue plan, JSONObject model, String orderBy, String orderType, String assignee, String state,
			int start, int limit) {
		List<JSONObject> snapshots = new ArrayList<JSONObject>();
		for (JSONObject snapshot : getSnapshots(plan)) {
			if ((StringUtils.isBlank(assignee) || "-1".equals(assignee) || assignee.equalsIgnoreCase(snapshot.optString("assignee")))
					&& (StringUtils.isBlank(state) || "-1".equals(state) || state.equalsIgnoreCase(snapshot.optString("testCaseState")))) {
				snapshots.add(snapshot);
			}
		}
		if (StringUtils.isNotBlank(orderBy) && ("ASC".equalsIgnoreCase(orderType) || "DESC".equalsIgnoreCase(orderType))) {
			final Map<JSONObject, String> values = new IdentityHashMap<JSONObject, String>();
			for (JSONObject snapshot : snapshots) {
				values.put(snapshot, cell(snapshot, orderBy).getString("orderableValue"));
			}
			Comparator<JSONObject> byValue = new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return values.get(a).compareTo(values.get(b));
				}
			};
			Collections.sort(snapshots, "DESC".equalsIgnoreCase(orderType) ? Collections.reverseOrder(byValue) : byValue);
		}
		int pages = (snapshots.size() + limit - 1) / limit;
		if (pages > 1) {
			model.put("pages", pages);
		}
		JSONArray fields = model.has("fields") ? model.getJSONArray("fields") : new JSONArray();
		JSONArray rows = new JSONArray();
		for (int i = start * limit; i < snapshots.size() && i < (start + 1) * limit; i++) {
			JSONObject snapshot = snapshots.get(i);
			JSONObject cells = new JSONObject();
			for (int f = 0; f < fields.length(); f++) {
				String fieldId = fields.getJSONObject(f).getString("id");
				cells.put(fieldId, cell(snapshot, fieldId));
			}
			rows.put(PanelService.row(null, snapshot.getString("key"), snapshot.optString("summary"), cells));
		}
		model.put("issues", rows);
	}

	/** The snapshots stored for the plan, by test case key. */
	private static List<JSONObject> getSnapshots(Issue plan) {
		PropertySet propertySet = SynapseUtil.getPropertySetForId(plan.getId(), SNAPSHOT_ENTITY);
		List<JSONObject> snapshots = new ArrayList<JSONObject>();
		for (Object key : new TreeSet<Object>(propertySet.getKeys())) {
			if (!plan.getKey().equals(key) && !SUBTESTS_DELETED_KEY.equals(key) && StringUtils.isNotBlank(propertySet.getText((String) key))) {
				JSONObject snapshot = new JSONObject(propertySet.getText((String) key));
				if (snapshot.has("key")) {
					snapshots.add(snapshot);
				}
			}
		}
		return snapshots;
	}

	/** The cell of a field id, as IssueParserService gives it, from the snapshot's values. */
	private static JSONObject cell(JSONObject snapshot, String fieldId) {
		String text = "";
		String orderable = null;
		CustomField stateField = SynapseUtil.getTestCaseStateField();
		CustomField requirementField = SynapseUtil.getRequirementField();
		CustomField parentField = SynapseUtil.getParentRequirementField();
		CustomField testSuiteField = SynapseUtil.getTestSuiteField();
		JSONObject cell = new JSONObject();
		if ("issue_key".equals(fieldId)) {
			text = snapshot.getString("key");
			cell.put("link", "/browse/" + text);
		} else if ("summary".equals(fieldId) || "description".equals(fieldId) || "status".equals(fieldId)) {
			text = snapshot.optString(fieldId);
		} else if ("fix_version".equals(fieldId)) {
			text = join(snapshot, "fixVersions");
		} else if ("component".equals(fieldId)) {
			text = join(snapshot, "components");
		} else if ("assignee".equals(fieldId)) {
			text = snapshot.optString("assigneeDisplayName");
			orderable = snapshot.optString("assignee");
		} else if ("reporter".equals(fieldId)) {
			text = snapshot.optString("reporterDisplayName");
		} else if ("last_comment".equals(fieldId)) {
			text = snapshot.has("lastComment") ? snapshot.getJSONObject("lastComment").optString("body") : "";
		} else if ("111000111".equals(fieldId)) {
			text = join(snapshot, "bugKeys");
		} else if (stateField != null && stateField.getId().equals(fieldId)) {
			text = snapshot.optString("testCaseState");
		} else if (requirementField != null && requirementField.getId().equals(fieldId)) {
			text = join(snapshot, "requirementKeys");
		} else if (testSuiteField != null && testSuiteField.getId().equals(fieldId)) {
			text = join(snapshot, "testSuites");
		} else if (parentField != null && parentField.getId().equals(fieldId)) {
			text = snapshot.optString("parent");
		}
		cell.put("text", text);
		cell.put("orderableValue", orderable == null ? text : orderable);
		return cell;
	}

	private static String join(JSONObject snapshot, String key) {
		List<String> values = new ArrayList<String>();
		if (snapshot.has(key)) {
			JSONArray array = snapshot.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				values.add(array.getString(i));
			}
		}
		return StringUtils.join(values, ", ");
	}
}

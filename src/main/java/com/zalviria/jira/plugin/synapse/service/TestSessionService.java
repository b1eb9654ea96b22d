package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.opensymphony.module.propertyset.PropertySet;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.TestSessionModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The test sessions imported from Bonfire, per issue: {saved: time in ms, sessions: [{id, name,
 * status}]} under the issue id in the property set of entity 1.
 */
public class TestSessionService {
	private static final String ENTITY = "com.zalviria.synapse.testsessions";

	public void saveSessions(Long issueId, List<TestSessionModel> sessions) {
		JSONArray array = new JSONArray();
		for (TestSessionModel session : sessions) {
			JSONObject json = new JSONObject();
			json.put("id", session.getId());
			json.put("name", session.getName());
			json.put("status", session.getStatus());
			array.put(json);
		}
		JSONObject entry = new JSONObject();
		entry.put("saved", System.currentTimeMillis());
		entry.put("sessions", array);
		storage().setText(String.valueOf(issueId), entry.toString());
	}

	/** Removes the sessions saved before the date. */
	public void cleanupSessionsBefore(Date date) {
		PropertySet storage = storage();
		for (Object key : new ArrayList(storage.getKeys())) {
			String text = storage.getText((String) key);
			if (text == null || new JSONObject(text).getLong("saved") < date.getTime()) {
				storage.remove((String) key);
			}
		}
	}

	private static PropertySet storage() {
		return SynapseUtil.getPropertySetForId(Long.valueOf(1L), ENTITY);
	}
}

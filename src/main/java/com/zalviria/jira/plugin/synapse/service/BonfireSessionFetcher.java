/*
 * Builds TestSessionModel objects from the JSON text stored per issue in a plugin property set.
 * parseSessions walks every key of that set and calls fetchSessions for each, which opens the set
 * again and converts each array element with toModel. Every key must be a decimal issue id; one
 * that is not makes Long.valueOf throw and ends the whole parse.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.opensymphony.module.propertyset.PropertySet;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.TestSessionModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the test sessions that the Bonfire plugin keeps in its property set (entity
 * {@link Constants#BONFIRE_PLUGIN_KEY}, id 1): under each issue id, a JSON array of sessions
 * {id, name, status, project, history: {status: time in ms}, raisedIssues: [issue ids]}.
 */
public class BonfireSessionFetcher {

	/** The sessions of every issue that has any, by issue id. */
	public Map<Long, List<TestSessionModel>> parseSessions() throws JSONException, ParserConfigurationException, SAXException, IOException {
		PropertySet storage = SynapseUtil.getPropertySetForId(Long.valueOf(1L), Constants.BONFIRE_PLUGIN_KEY);
		Map<Long, List<TestSessionModel>> sessions = new HashMap<Long, List<TestSessionModel>>();
		for (Object key : storage.getKeys()) {
			// Each key becomes a Long map key, so key "10010" gives entry 10010 with that issue's
			// sessions; an issue whose stored array is empty still gets an entry with an empty
			// list.
			Long issueId = Long.valueOf((String) key);
			sessions.put(issueId, fetchSessions(issueId));
		}
		return sessions;
	}

	/** The sessions of the issue; empty when it has none. */
	public List<TestSessionModel> fetchSessions(Long issueId) throws JSONException, ParserConfigurationException, SAXException, IOException {
		PropertySet storage = SynapseUtil.getPropertySetForId(Long.valueOf(1L), Constants.BONFIRE_PLUGIN_KEY);
		String key = String.valueOf(issueId);
		List<TestSessionModel> sessions = new ArrayList<TestSessionModel>();
		// A missing key gives an empty list; a present key whose text is not a JSON array makes
		// the JSONArray constructor throw JSONException.
		if (storage.exists(key)) {
			JSONArray array = new JSONArray(storage.getText(key));
			for (int i = 0; i < array.length(); i++) {
				sessions.add(toModel(array.getJSONObject(i), issueId));
			}
		}
		return sessions;
	}

	private static TestSessionModel toModel(JSONObject json, Long issueId) throws JSONException {
		TestSessionModel session = new TestSessionModel();
		session.setId(Long.valueOf(json.getLong("id")));
		session.setName(json.getString("name"));
		session.setStatus(json.getString("status"));
		session.setRelatedIssue(issueId);
		// project is optional and leaves the related project unset when absent, while a missing
		// id, name or status makes its getter throw JSONException.
		if (json.has("project")) {
			session.setRelatedProject(Long.valueOf(json.getLong("project")));
		}
		Map history = new HashMap();
		if (json.has("history")) {
			JSONObject h = json.getJSONObject("history");
			for (Iterator<String> i = h.keys(); i.hasNext();) {
				String status = i.next();
				// Each status maps to a Date built from its millisecond value; the raw HashMap
				// does not keep the order of the statuses.
				history.put(status, new Date(h.getLong(status)));
			}
		}
		session.setHistory(history);
		List raised = new ArrayList();
		if (json.has("raisedIssues")) {
			JSONArray ids = json.getJSONArray("raisedIssues");
			for (int i = 0; i < ids.length(); i++) {
				// Ids are read with getString and parsed with Long.valueOf, so an id whose text is
				// not a decimal number throws NumberFormatException.
				raised.add(Long.valueOf(ids.getString(i)));
			}
		}
		session.setRaisedIssues(raised);
		return session;
	}
}

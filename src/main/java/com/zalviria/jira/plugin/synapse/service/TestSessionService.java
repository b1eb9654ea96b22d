/*
 * Keeps imported test sessions as one JSON entry per issue in a single shared property set.
 * saveSessions replaces an issue's entry while carrying over the updated-after-complete mark, and
 * markUpdatedAfterComplete sets that mark in place. cleanupSessionsBefore drops old entries by
 * their saved time, and afterImport reloads each entry and hands the changed ones to
 * IssueTestStatusUpdater. loadSessions and toJSON convert between the stored JSON and
 * TestSessionModel.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.opensymphony.module.propertyset.PropertySet;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.TestSessionModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The test sessions imported from Bonfire, per issue: {saved: time in ms, sessions: [{id, name,
 * status, history: {status: time in ms}, raisedIssues: [issue ids], updatedAfterComplete}]} under
 * the issue id in the property set of entity 1.
 */
public class TestSessionService {
	private static final String ENTITY = "com.zalviria.synapse.testsessions";

	/**
	 * Stores the sessions of the issue. A session keeps the mark that a completed session has
	 * already updated the test case (markUpdatedAfterComplete) from the sessions stored before.
	 */
	public void saveSessions(Long issueId, List<TestSessionModel> sessions) {
		List<TestSessionModel> before = loadSessions(issueId);
		JSONArray array = new JSONArray();
		for (TestSessionModel session : sessions) {
			// Sessions are matched by id. A mark set on a stored session is carried onto the new
			// session, and a save never clears it.
			for (TestSessionModel stored : before) {
				if (stored.getId().equals(session.getId()) && stored.isUpdatedAfterComplete()) {
					session.setUpdatedAfterComplete(true);
				}
			}
			array.put(toJSON(session));
		}
		JSONObject entry = new JSONObject();
		// cleanupSessionsBefore compares against this saved time.
		entry.put("saved", System.currentTimeMillis());
		entry.put("sessions", array);
		storage().setText(String.valueOf(issueId), entry.toString());
	}

	/** Removes the sessions saved before the date. */
	public void cleanupSessionsBefore(Date date) {
		PropertySet storage = storage();
		// The keys are copied first, so removing entries does not change the collection being
		// looped over.
		for (Object key : new ArrayList(storage.getKeys())) {
			String text = storage.getText((String) key);
			// An entry with no text is removed as well; one saved exactly at the date is kept.
			if (text == null || new JSONObject(text).getLong("saved") < date.getTime()) {
				storage.remove((String) key);
			}
		}
	}

	/**
	 * After an import: brings the state and results of each test case whose stored sessions
	 * changed since the last import (all of them after the first) up to date with its sessions.
	 */
	public void afterImport(Date lastRun) {
		IssueTestStatusUpdater updater = new IssueTestStatusUpdater();
		// The updater gets the last run date. A null date makes every issue count as changed.
		updater.setStoredDate(lastRun);
		for (Object key : new ArrayList(storage().getKeys())) {
			Long issueId = Long.valueOf((String) key);
			List<TestSessionModel> sessions = loadSessions(issueId);
			boolean changed = false;
			for (TestSessionModel session : sessions) {
				Date lastChange = session.getLastChange();
				// One session changed after the last run is enough to recheck the whole issue; a
				// session without a last change date never counts.
				changed |= lastRun == null || (lastChange != null && lastChange.after(lastRun));
			}
			if (changed) {
				updater.checkTestSessionStatusByIssue2(issueId, sessions);
			}
		}
	}

	/** Marks the completed session as having updated its test case, in the session and in storage. */
	public static void markUpdatedAfterComplete(TestSessionModel session) {
		session.setUpdatedAfterComplete(true);
		// The entry key is the related issue id, the same key saveSessions uses.
		String key = String.valueOf(session.getRelatedIssue());
		String text = storage().getText(key);
		if (text == null) {
			// Without a stored entry, only the model is marked.
			return;
		}
		JSONObject entry = new JSONObject(text);
		JSONArray sessions = entry.getJSONArray("sessions");
		for (int i = 0; i < sessions.length(); i++) {
			JSONObject json = sessions.getJSONObject(i);
			// Every stored session with the same id is marked.
			if (json.getLong("id") == session.getId().longValue()) {
				json.put("updatedAfterComplete", true);
			}
		}
		storage().setText(key, entry.toString());
	}

	private static List<TestSessionModel> loadSessions(Long issueId) {
		List<TestSessionModel> sessions = new ArrayList<TestSessionModel>();
		String text = storage().getText(String.valueOf(issueId));
		if (text == null) {
			return sessions;
		}
		JSONArray array = new JSONObject(text).getJSONArray("sessions");
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			TestSessionModel session = new TestSessionModel();
			session.setId(Long.valueOf(json.getLong("id")));
			session.setName(json.getString("name"));
			session.setStatus(json.getString("status"));
			// The related issue comes from the storage key, not from the JSON.
			session.setRelatedIssue(issueId);
			Map history = new HashMap();
			if (json.has("history")) {
				JSONObject h = json.getJSONObject("history");
				for (Iterator<String> k = h.keys(); k.hasNext();) {
					String status = k.next();
					history.put(status, new Date(h.getLong(status)));
				}
			}
			session.setHistory(history);
			List raised = new ArrayList();
			if (json.has("raisedIssues")) {
				JSONArray ids = json.getJSONArray("raisedIssues");
				for (int r = 0; r < ids.length(); r++) {
					// Raised issue ids are read as text and parsed to Long, so they must be
					// numeric.
					raised.add(Long.valueOf(ids.getString(r)));
				}
			}
			session.setRaisedIssues(raised);
			// A missing mark reads as false.
			session.setUpdatedAfterComplete(json.has("updatedAfterComplete") && json.getBoolean("updatedAfterComplete"));
			sessions.add(session);
		}
		return sessions;
	}

	private static JSONObject toJSON(TestSessionModel session) {
		JSONObject json = new JSONObject();
		json.put("id", session.getId());
		json.put("name", session.getName());
		json.put("status", session.getStatus());
		JSONObject history = new JSONObject();
		if (session.getHistory() != null) {
			for (Object status : session.getHistory().keySet()) {
				history.put((String) status, ((Date) session.getHistory().get(status)).getTime());
			}
		}
		json.put("history", history);
		// A null raised-issue list is stored as an empty array, so loadSessions always finds one.
		json.put("raisedIssues", session.getRaisedIssues() == null ? new ArrayList() : session.getRaisedIssues());
		json.put("updatedAfterComplete", session.isUpdatedAfterComplete());
		return json;
	}

	private static PropertySet storage() {
		// Entity id 1 holds the sessions of every issue, keyed by issue id.
		return SynapseUtil.getPropertySetForId(Long.valueOf(1L), ENTITY);
	}
}

/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small replacement of the Bonfire test session plugin, an outside plugin: installed (and
 * enabled unless "enabled" is false) when the data file has a "bonfire" part, it keeps its test
 * sessions where Bonfire keeps them, in its property set (entity com.atlassian.bonfire.plugin, id
 * 1): under each issue id, a JSON array of the issue's sessions {id, name, status, project (id),
 * history: {status: time in ms}, raisedIssues: [issue ids]}. The data file names issues and
 * projects by key and gives times as "yyyy-MM-dd HH:mm" (or ms):
 * <pre>
 * "bonfire": {"enabled"?: true, "sessions": [{"issue": "DEMO-2", "id": 1, "name": "Login", "status": "COMPLETED",
 *             "history": {"STARTED": "2026-12-01 10:00", "COMPLETED": "2026-12-01 11:00"}, "raisedIssues": ["DEMO-3"]}]}
 * </pre>
 * The sessions of an issue that does not exist yet are stored when it is created.
 */
final class Bonfire {
	static final String KEY = "com.atlassian.bonfire.plugin";

	/** The sessions by issue key, as the plugin stores them but with the raised issues named by key. */
	private final Map<String, JSONArray> sessions = new LinkedHashMap<String, JSONArray>();

	private Bonfire() {
	}

	static void load(JSONObject data) {
		if (!data.has("bonfire")) {
			return;
		}
		JSONObject bonfire = data.getJSONObject("bonfire");
		Plugin plugin = new Plugin() {
			public String getKey() {
				return KEY;
			}

			public String getName() {
				return "Bonfire (stand-in)";
			}

			public PluginInformation getPluginInformation() {
				return new PluginInformation("1.0", "stand-in", null);
			}
		};
		((PlatformHost.Plugins) Components.get(PluginAccessor.class)).install(plugin, !Boolean.FALSE.equals(bonfire.opt("enabled")));
		Bonfire replacement = new Bonfire();
		for (Object o : DataFile.array(bonfire, "sessions")) {
			JSONObject session = (JSONObject) o;
			String issueKey = session.getString("issue").toUpperCase();
			JSONArray issueSessions = replacement.sessions.get(issueKey);
			if (issueSessions == null) {
				issueSessions = new JSONArray();
				replacement.sessions.put(issueKey, issueSessions);
			}
			issueSessions.put(session(session));
		}
		replacement.publish();
		Components.get(IssueStore.class).addCreateListener(issue -> replacement.publish());
	}

	/** Stores the sessions of each issue that exists under its id; raised issues that do not exist yet are left out. */
	private synchronized void publish() {
		IssueStore issues = Components.get(IssueStore.class);
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("entityName", KEY);
		args.put("entityId", Long.valueOf(1L));
		PropertySet storage = PropertySetManager.getInstance("ofbiz", args);
		for (Map.Entry<String, JSONArray> entry : sessions.entrySet()) {
			StandInIssue issue = issues.getIssue(entry.getKey());
			if (issue == null) {
				continue;
			}
			JSONArray stored = new JSONArray();
			for (int i = 0; i < entry.getValue().length(); i++) {
				JSONObject session = new JSONObject(entry.getValue().getJSONObject(i).toString());
				JSONArray raised = new JSONArray();
				for (Object key : DataFile.array(session, "raisedIssues")) {
					StandInIssue raisedIssue = issues.getIssue(key.toString().toUpperCase());
					if (raisedIssue != null) {
						raised.put(raisedIssue.getId());
					}
				}
				session.put("raisedIssues", raised);
				stored.put(session);
			}
			storage.setText(String.valueOf(issue.getId()), stored.toString());
		}
	}

	/** The session as the plugin stores it, but with the raised issues still named by key. */
	private static JSONObject session(JSONObject session) {
		JSONObject json = new JSONObject();
		json.put("id", session.getLong("id"));
		json.put("name", session.getString("name"));
		json.put("status", session.getString("status").toUpperCase());
		Object project = session.opt("project");
		if (project != null) {
			Store.StandInProject found = Components.get(Store.class).getProject(project.toString());
			if (found == null) {
				throw new IllegalArgumentException("bonfire session " + session.opt("id") + ": no project " + project);
			}
			json.put("project", found.getId());
		}
		JSONObject history = new JSONObject();
		if (session.has("history")) {
			JSONObject given = session.getJSONObject("history");
			for (Iterator<?> keys = given.keys(); keys.hasNext();) {
				String status = keys.next().toString();
				history.put(status.toUpperCase(), time(given.get(status)));
			}
		}
		json.put("history", history);
		JSONArray raised = new JSONArray();
		for (Object key : DataFile.array(session, "raisedIssues")) {
			raised.put(key.toString());
		}
		json.put("raisedIssues", raised);
		return json;
	}

	/** A time given in ms, or as "yyyy-MM-dd HH:mm" or "yyyy-MM-dd". */
	static long time(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return new SimpleDateFormat(value.toString().trim().length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(value.toString().trim()).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a time: " + value);
		}
	}
}

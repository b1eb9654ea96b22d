/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Loads a data file into the store:
 * {"groups": [..], "users": [{"name", "displayName", "email", "groups": [..]}],
 *  "projects": [{"key", "name", "lead", "versions": [{"name", "releaseDate": "yyyy-MM-dd"}], "components": [{"name"}]}]}
 * and then issues, project categories and saved filters (see IssueData), the Bonfire
 * replacement's test sessions (see Bonfire) and the Fisheye replacement's changesets (see Fisheye).
 */
public final class DataFile {

	private DataFile() {
	}

	public static void load(File file, Store store) throws IOException, ParseException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		for (Object group : array(data, "groups")) {
			store.addGroup(group.toString());
		}
		for (Object o : array(data, "users")) {
			JSONObject user = (JSONObject) o;
			JSONArray groups = user.has("groups") ? user.getJSONArray("groups") : new JSONArray();
			String[] memberOf = new String[groups.length()];
			for (int i = 0; i < memberOf.length; i++) {
				memberOf[i] = groups.getString(i);
			}
			store.addUser(user.getString("name"), (String) user.opt("displayName"), (String) user.opt("email"), memberOf);
		}
		for (Object o : array(data, "projects")) {
			JSONObject p = (JSONObject) o;
			Store.StandInProject project = store.addProject(p.getString("key"), (String) p.opt("name"), (String) p.opt("lead"));
			for (Object v : array(p, "versions")) {
				JSONObject version = (JSONObject) v;
				String date = (String) version.opt("releaseDate");
				store.addVersion(project, version.getString("name"), date == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(date));
			}
			for (Object c : array(p, "components")) {
				store.addComponent(project, ((JSONObject) c).getString("name"));
			}
		}
		IssueData.load(data, store);
		Bonfire.load(data);
		Fisheye.load(data);
	}

	static Iterable<Object> array(JSONObject data, String key) {
		java.util.List<Object> list = new java.util.ArrayList<Object>();
		if (data.has(key)) {
			JSONArray array = data.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.get(i));
			}
		}
		return list;
	}
}

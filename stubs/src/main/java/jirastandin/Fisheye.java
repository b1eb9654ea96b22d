/* Stand-in for Jira (not Jira): written from the plugin's callers for the stand-in host in stubs/. */
package jirastandin;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A small replacement of the Fisheye server, an outside server, at {base}/fisheye of this host
 * (the link an administrator stores in the advanced settings). It answers the two REST calls the
 * plugin makes, from the data file's changesets:
 * <ul>
 * <li>rest-service/auth-v1.json?userName=&amp;password= : {"loginResult": {"token"}} or {"loginResult": {"error"}};</li>
 * <li>rest-service-fe/changeset-v1/listChangesets.json?rep=&amp;comment=&amp;expand=changesets[from:to]&amp;userName=&amp;password= :
 * {"changesets": {"changeset": [{csid, author, comment, date (ms)}]}}, the repository's changesets whose
 * comment contains the comment text, newest first, from..to of them.</li>
 * </ul>
 * With "login" (and "password") in the data file, other credentials get an error; without, anyone
 * may read.
 * <pre>
 * "fisheye": {"login"?: "fisheye", "password"?: "secret",
 *             "changesets": [{"rep": "demo", "csid": "3f2a", "author": "jdoe", "comment": "DEMO-2 fix", "date": "2026-12-01 10:00"}]}
 * </pre>
 */
final class Fisheye extends HttpServlet {
	private static final long serialVersionUID = 1L;
	static final String PATH = "/fisheye";
	private static final Pattern RANGE = Pattern.compile("changesets\\[(\\d+):(\\d+)\\]");

	private static volatile String login;
	private static volatile String password;
	private static final List<JSONObject> CHANGESETS = new java.util.concurrent.CopyOnWriteArrayList<JSONObject>();

	static void clear() {
		login = null;
		password = null;
		CHANGESETS.clear();
	}

	static void load(JSONObject data) {
		if (!data.has("fisheye")) {
			return;
		}
		JSONObject fisheye = data.getJSONObject("fisheye");
		login = (String) fisheye.opt("login");
		password = (String) fisheye.opt("password");
		for (Object o : DataFile.array(fisheye, "changesets")) {
			JSONObject given = (JSONObject) o;
			JSONObject changeset = new JSONObject();
			changeset.put("rep", given.getString("rep"));
			changeset.put("csid", given.getString("csid"));
			changeset.put("author", given.getString("author"));
			changeset.put("comment", given.getString("comment"));
			changeset.put("date", Bonfire.time(given.get("date")));
			CHANGESETS.add(changeset);
		}
	}

	static void addPages(ServletContextHandler context) {
		context.addServlet(new ServletHolder("fisheye", new Fisheye()), PATH + "/*");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		JSONObject answer = new JSONObject();
		boolean allowed = login == null || (login.equals(request.getParameter("userName"))
				&& (password == null || password.equals(request.getParameter("password"))));
		if (path.equals("/rest-service/auth-v1.json")) {
			JSONObject result = new JSONObject();
			if (allowed) {
				result.put("token", (login == null ? "anonymous" : login) + ":" + Integer.toHexString((login + ":" + password).hashCode()));
			} else {
				result.put("error", "authentication failed");
			}
			answer.put("loginResult", result);
		} else if (path.equals("/rest-service-fe/changeset-v1/listChangesets.json")) {
			if (!allowed) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				answer.put("error", "authentication failed");
			} else {
				answer.put("changesets", changesets(request));
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "no Fisheye call " + path);
			return;
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(answer.toString());
	}

	private static JSONObject changesets(HttpServletRequest request) {
		String repository = request.getParameter("rep");
		String comment = request.getParameter("comment");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject changeset : CHANGESETS) {
			if (changeset.getString("rep").equals(repository) && (comment == null || changeset.getString("comment").contains(comment))) {
				found.add(changeset);
			}
		}
		found.sort((a, b) -> Long.compare(b.getLong("date"), a.getLong("date")));
		int from = 0;
		int to = found.size() - 1;
		Matcher range = RANGE.matcher(request.getParameter("expand") == null ? "" : request.getParameter("expand"));
		if (range.find()) {
			from = Integer.parseInt(range.group(1));
			to = Math.min(to, Integer.parseInt(range.group(2)));
		}
		JSONArray list = new JSONArray();
		for (int i = from; i <= to; i++) {
			JSONObject changeset = new JSONObject(found.get(i).toString());
			changeset.remove("rep");
			list.put(changeset);
		}
		JSONObject changesets = new JSONObject();
		changesets.put("changeset", list);
		return changesets;
	}
}

package com.zalviria.jira.plugin.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jirastandin.Components;
import jirastandin.Start;

/**
 * The one stand-in host of a test JVM (surefire forks per test class, and JiraComponentCache keeps
 * its components in static fields), with project DEMO, and the HTTP calls a user makes to it. A path
 * (from /) is asked as admin unless it names its user (os_username); a whole URL is asked as it is.
 */
public final class SynapseTestHost {
	/** The configuration as the admin posts it: the issue types, the Parent link type and the fields. */
	public static final String CONFIG = "reqId=-1&reqName=Requirement&tcId=-1&tcName=Test+Case&trId=-1&trName=Test+Plan&bugId=1"
			+ "&subReqId=-1&subReqName=SubRequirement&subTestId=-1&subTestName=SubTest&issueLinkType=-1"
			+ "&issueLinkTypeName=Parent&issueLinkTypeOutwards=is+Parent+of&issueLinkTypeInwards=is+Child+of";
	public static final String SERVLETS = "/plugins/servlet/com.zalviria.jira.plugin.synapse/";
	public static Start host;
	public static String base;
	/** The whole URL of the plugin's servlets. */
	public static String servlet;

	private SynapseTestHost() {
	}

	/** Starts the host once, with the data file (a test resource) or none. */
	public static synchronized void start(String dataResource) throws Exception {
		if (host == null) {
			host = Start.start(0, dataResource == null ? null : SynapseTestHost.class.getResource(dataResource).getPath());
			base = host.getBaseUrl();
			servlet = base + SERVLETS;
			if (host.getStore().getProject("DEMO") == null) {
				host.getStore().addProject("DEMO", "Demo", "admin");
			}
		}
	}

	/**
	 * The servlet tests' host: synapse-servlets-data.json (project DEMO with version 1.0 and two "New
	 * Feature" issues with estimates and worklogs, project SHOP, both in category Apps, user jdoe),
	 * configured with "New Feature" as the requirement type, and licensed.
	 */
	public static void startWithServletData() throws Exception {
		start("/synapse-servlets-data.json");
		configure(CONFIG.replace("reqId=-1", "reqId=2"));
		license(true);
	}

	public static void configure() throws IOException {
		configure(CONFIG);
	}

	/** Posts the configuration page as the admin does. */
	public static void configure(String form) throws IOException {
		redirect("/secure/SYNAPSEConfig.jspa", form);
	}

	public static void saveSettings(String form) throws IOException {
		post("/secure/SYNAPSEConfig!saveAdvancedSettings.jspa", form);
	}

	/** Gives the app-store stand-in its test-only licence, or removes it. */
	public static void license(boolean on) {
		ThirdPartyPluginLicenseStorageManager storage = Components.get(ThirdPartyPluginLicenseStorageManager.class);
		if (!on) {
			storage.removeRawLicense();
			return;
		}
		storage.licenseForTest(new PluginLicense() {
			public Option<LicenseError> getError() {
				return Option.none();
			}

			public String getPluginName() {
				return "Synapse";
			}

			public Option<Integer> getLicenseVersion() {
				return Option.some(2);
			}
		});
	}

	public static String testCaseType() {
		return SynapseUtil.getTestCaseIssueType().getId();
	}

	public static String testPlanType() {
		return SynapseUtil.getTestRunIssueType().getId();
	}

	/** Creates an issue in DEMO through the create screen; fields are name, value pairs. Returns its key. */
	public static String create(String issueType, String summary, String... fields) throws IOException {
		return createIn("DEMO", issueType, summary, fields);
	}

	/** Creates an issue in the project; the issue type is an id or a name. */
	public static String createIn(String project, String issueType, String summary, String... fields) throws IOException {
		String url = redirect("/secure/CreateIssue.jspa", form(fields) + "&pid=" + host.getStore().getProject(project).getId()
				+ "&issuetype=" + enc(issueType) + "&summary=" + enc(summary));
		assertTrue(url, url.contains("/browse/"));
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Edits an issue through the edit screen; fields are name, value pairs. */
	public static void edit(String key, String... fields) throws IOException {
		String url = redirect("/secure/EditIssue.jspa", form(fields) + "&id=" + issue(key).getId());
		assertTrue(url, url.endsWith("/browse/" + key));
	}

	/** Takes the workflow action on the issue. */
	public static void transition(String key, int action) throws IOException {
		redirect("/secure/WorkflowUIDispatcher.jspa?id=" + issue(key).getId() + "&action=" + action, "");
	}

	public static MutableIssue issue(String key) {
		return JiraComponentCache.getIssueManager2().getIssueObject(key);
	}

	/** The answer's body, which must come with status 200 (after a redirect, which is followed as the same user). */
	public static String get(String path) throws IOException {
		return post(path, null);
	}

	/** Posts the form (GET if null); the answer, or the page it redirects to, must come with status 200. */
	public static String post(String path, String form) throws IOException {
		Reply reply = send(path, form);
		if (reply.code == 302) {
			reply = send(sameUser(path, reply.location()), null);
		}
		assertEquals(200, reply.code);
		return reply.body;
	}

	/** Sends, expects a redirect whose page answers 200, and returns the address redirected to. */
	public static String redirect(String path, String form) throws IOException {
		Reply reply = send(path, form);
		assertEquals(302, reply.code);
		get(sameUser(path, reply.location()));
		return reply.location();
	}

	/** The answer's body, after checking its status. */
	public static String read(String path, int status) throws IOException {
		Reply reply = send(path, null);
		assertEquals(status, reply.code);
		return reply.body;
	}

	/** Gets the path until the answer contains the text (10 seconds at most); returns the last answer. */
	public static String poll(String path, String text) throws Exception {
		String answer = get(path);
		for (int i = 0; i < 100 && !answer.contains(text); i++) {
			Thread.sleep(100);
			answer = get(path);
		}
		assertTrue(text, answer.contains(text));
		return answer;
	}

	/** Waits until the job page lists the job as finished. */
	public static void waitFor(String job) throws Exception {
		poll("/secure/JobManagement.jspa", "<td>" + job + "</td><td>Finished</td>");
	}

	/** The user's anti-forgery token, which the host's pages give their scripts. */
	public static String token(String user) throws IOException {
		return find(get("/secure/CreateIssue.jspa?os_username=" + user), "name=\"atlassian-token\" content=\"([^\"]+)\"");
	}

	/** The first group of the pattern in the text, which must hold it. */
	public static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	/** The first group of each match of the pattern, in order. */
	public static List<String> findAll(String text, String regex) {
		List<String> found = new ArrayList<String>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
			found.add(m.group(1));
		}
		return found;
	}

	public static final class Reply {
		public int code;
		public String body;
		public HttpURLConnection connection;

		public String location() {
			return connection.getHeaderField("Location");
		}
	}

	/** GET (form null) or POST, without following a redirect or checking the status. */
	public static Reply send(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.connection = c;
		reply.code = c.getResponseCode();
		try (InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return reply;
	}

	private static String url(String path) {
		if (!path.startsWith("/")) {
			return path;
		}
		return base + path + (path.contains("os_username") ? "" : (path.contains("?") ? "&" : "?") + "os_username=admin");
	}

	/** The address, asked as the user the path is asked as. */
	private static String sameUser(String path, String url) {
		Matcher user = Pattern.compile("os_username=[^&]*").matcher(url(path));
		return user.find() ? url + (url.contains("?") ? "&" : "?") + user.group() : url;
	}

	private static String form(String... pairs) {
		StringBuilder form = new StringBuilder("x=");
		for (int i = 0; i < pairs.length; i += 2) {
			form.append('&').append(pairs[i]).append('=').append(enc(pairs[i + 1]));
		}
		return form.toString();
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}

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
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jirastandin.Components;
import jirastandin.Start;

/**
 * The one stand-in host of a test JVM (JiraComponentCache keeps its components in static fields),
 * with project DEMO, and the HTTP calls a user makes to it.
 */
public final class SynapseTestHost {
	public static final String CONFIG = "reqId=-1&reqName=Requirement&tcId=-1&tcName=Test+Case&trId=-1&trName=Test+Plan&bugId=1"
			+ "&subReqId=-1&subReqName=SubRequirement&subTestId=-1&subTestName=SubTest&issueLinkType=-1"
			+ "&issueLinkTypeName=Parent&issueLinkTypeOutwards=is+Parent+of&issueLinkTypeInwards=is+Child+of";
	private static Start host;

	private SynapseTestHost() {
	}

	/** Starts the host once, with the data file (a test resource) or none. */
	public static synchronized Start start(String dataResource) throws Exception {
		if (host == null) {
			CookieHandler.setDefault(new CookieManager());
			host = Start.start(0, dataResource == null ? null : SynapseTestHost.class.getResource(dataResource).getPath());
			if (host.getStore().getProject("DEMO") == null) {
				host.getStore().addProject("DEMO", "Demo", "admin");
			}
		}
		return host;
	}

	/** Job A1 as the admin posts it: the issue types, the Parent link type and the fields. */
	public static void configure() throws IOException {
		post("/secure/SYNAPSEConfig.jspa", CONFIG);
	}

	/** The app-store stand-in's test-only licence. */
	public static void license() {
		Components.get(ThirdPartyPluginLicenseStorageManager.class).licenseForTest(new PluginLicense() {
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

	/** Creates an issue in DEMO through the create screen; fields are name, value pairs. Returns its key. */
	public static String create(String issueTypeId, String summary, String... fields) throws IOException {
		String url = post("/secure/CreateIssue.jspa", form(fields) + "&pid=" + host.getStore().getProject("DEMO").getId()
				+ "&issuetype=" + issueTypeId + "&summary=" + enc(summary), true);
		assertTrue(url, url.contains("/browse/"));
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Edits an issue through the edit screen; fields are name, value pairs. */
	public static void edit(String key, String... fields) throws IOException {
		String url = post("/secure/EditIssue.jspa", form(fields) + "&id=" + issue(key).getId(), true);
		assertTrue(url, url.endsWith("/browse/" + key));
	}

	public static MutableIssue issue(String key) {
		return JiraComponentCache.getIssueManager2().getIssueObject(key);
	}

	public static String get(String path) throws IOException {
		return read((HttpURLConnection) new URL(url(path)).openConnection());
	}

	public static String post(String path, String form) throws IOException {
		HttpURLConnection c = open(path, form);
		return read(c);
	}

	/** Posts the form and returns the address the answer came from (after redirects). */
	private static String post(String path, String form, boolean followed) throws IOException {
		HttpURLConnection c = open(path, form);
		read(c);
		return c.getURL().toString();
	}

	private static HttpURLConnection open(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static String url(String path) {
		return host.getBaseUrl() + path + (path.contains("?") ? "&" : "?") + "os_username=admin";
	}

	private static String form(String... pairs) {
		StringBuilder form = new StringBuilder("x=");
		for (int i = 0; i < pairs.length; i += 2) {
			form.append('&').append(pairs[i]).append('=').append(enc(pairs[i + 1]));
		}
		return form.toString();
	}

	private static String enc(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(HttpURLConnection c) throws IOException {
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

package com.zalviria.jira.plugin.synapse.web.servlet;

import static org.junit.Assert.assertEquals;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jirastandin.Components;
import jirastandin.Start;

/**
 * The host of the servlet tests, started once per test JVM (surefire forks per test class): the
 * stand-in with synapse-servlets-data.json (project DEMO with version 1.0 and two "New Feature"
 * issues with estimates and worklogs, project SHOP, both in category Apps, user jdoe), configured
 * as an admin does (A1, with "New Feature" as the requirement type) and licensed through the
 * app-store stand-in's test-only call.
 */
final class SynapseHost {
	static String base;
	static String servlet;

	private SynapseHost() {
	}

	static synchronized void start() throws Exception {
		if (base != null) {
			return;
		}
		base = Start.start(0, new File(SynapseHost.class.getResource("/synapse-servlets-data.json").toURI()).getPath()).getBaseUrl();
		servlet = base + "/plugins/servlet/com.zalviria.jira.plugin.synapse/";
		read(connect(base + "/secure/SYNAPSEConfig.jspa?os_username=admin", "reqId=2&reqName=Requirement&tcId=-1&tcName=Test+Case&trId=-1"
				+ "&trName=Test+Plan&bugId=1&subReqId=-1&subReqName=SubRequirement&subTestId=-1&subTestName=SubTest&issueLinkType=-1"
				+ "&issueLinkTypeName=Parent&issueLinkTypeOutwards=is+Parent+of&issueLinkTypeInwards=is+Child+of"), 302);
		licensed(true);
	}

	static void licensed(boolean on) {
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

	/** Creates an issue in DEMO as admin through the create page; fields are name=value pairs. */
	static String create(String type, String summary, String... fields) throws IOException {
		String form = "pid=" + Components.get(com.atlassian.jira.project.ProjectManager.class).getProjectObjByKey("DEMO").getId()
				+ "&issuetype=" + type + "&summary=" + URLEncoder.encode(summary, "UTF-8");
		for (String field : fields) {
			form += "&" + field;
		}
		HttpURLConnection c = connect(base + "/secure/CreateIssue.jspa?os_username=admin", form);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		return location.substring(location.lastIndexOf('/') + 1);
	}

	static String testCaseType() {
		return SynapseUtil.getTestCaseIssueType().getId();
	}

	static String testPlanType() {
		return SynapseUtil.getTestRunIssueType().getId();
	}

	static String get(String url) throws IOException {
		return read(connect(url, null), 200);
	}

	/** The answer's body, after checking its status. */
	static String read(HttpURLConnection c, int status) throws IOException {
		assertEquals(status, c.getResponseCode());
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static HttpURLConnection connect(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}
}

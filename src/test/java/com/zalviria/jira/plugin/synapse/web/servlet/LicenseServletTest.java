package com.zalviria.jira.plugin.synapse.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import jirastandin.Components;
import jirastandin.Start;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job A5: the licence page as the start registers it. */
public class LicenseServletTest {
	private static Start host;
	private static String page;

	@BeforeClass
	public static void start() throws Exception {
		host = Start.start(0, null);
		host.getStore().addUser("jdoe", "John Doe", "jdoe@localhost", "jira-users");
		page = host.getBaseUrl() + "/plugins/servlet/com.zalviria.jira.plugin.synapse/license";
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void adminSeesNoLicenceAndAPostedLicenceIsRefused() throws Exception {
		assertTrue(get(page + "?os_username=admin").contains("No licence is installed."));
		String answer = post(page + "?os_username=admin", "license=AAAB-some-licence-text");
		assertTrue(answer.contains("The licence is not valid and was not stored."));
		assertTrue(answer.contains("No licence is installed."));
	}

	@Test
	public void anEmptyLicenceRemovesTheInstalledOne() throws Exception {
		ThirdPartyPluginLicenseStorageManager storage = Components.get(ThirdPartyPluginLicenseStorageManager.class);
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
		assertFalse(get(page + "?os_username=admin").contains("No licence is installed."));
		String answer = post(page + "?os_username=admin", "license=");
		assertTrue(answer.contains("The licence was removed."));
		assertFalse(storage.getLicense().isDefined());
	}

	@Test
	public void onlyAdministratorsManageTheLicence() throws Exception {
		String answer = post(page + "?os_username=jdoe", "license=");
		assertTrue(answer.contains("You must be an administrator to manage the licence."));
		assertFalse(answer.contains("<form"));

		HttpURLConnection anonymous = (HttpURLConnection) new URL(page).openConnection();
		anonymous.setInstanceFollowRedirects(false);
		assertEquals(302, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("Location").contains("/jira/login.jsp?os_destination="));
	}

	private static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return read(c);
	}

	private static String post(String url, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	private static String read(HttpURLConnection c) throws IOException {
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

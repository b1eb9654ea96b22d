/*
 * Links issues to commits on a FishEye server. The server link, login and password are kept in
 * global application properties. A property set keyed by project key holds each project's
 * repository ids. getChangesetsForIssue is the main entry point: when FishEye is enabled in the
 * dashboard config, it looks up the issue's project repositories and queries the FishEye changeset
 * REST listing for each one, sending the stored credentials as query parameters. Each returned
 * changeset becomes an IssueSummary. The settings and repository methods write the same stores the
 * fetch path reads, so they must run before any changesets can be found.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.model.summary.IssueSummary;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

public class FisheyeService {
	private static final String restLinkKey = "com.zalviria.synapse.fisheye.restlink";
	private static final String loginKey = "com.zalviria.synapse.fisheye.login";
	private static final String passwordKey = "com.zalviria.synapse.fisheye.password";
	private static final String projectsKey = "com.zalviria.synapse.fisheye.projects";
	/**
	 * Resolved once at class load and shared by every static method; the connection settings are
	 * read from it on each call, not cached.
	 */
	private static final ApplicationProperties appProperties = JiraComponentCache
			.getApplicationProperties2();
	private static final Log log = JiraComponentCache.getLogger(FisheyeService.class);

	public static String getRestLink() {
		String restLink = appProperties.getString(restLinkKey);
		if ((restLink != null) && (restLink.endsWith("/"))) {
			restLink = restLink.substring(0, restLink.length() - 1);
		}
		return restLink;
	}

	public static String getLogin() {
		return appProperties.getString(loginKey);
	}

	private static String getPassword() {
		return appProperties.getString(passwordKey);
	}

	public static void saveSettings(String restLink, String login,
			String password) {
		appProperties.setString(restLinkKey, restLink);
		appProperties.setString(loginKey, login);
		appProperties.setString(passwordKey, password);
	}

	/**
	 * Leaves the stored password as it was, unlike saveSettings.
	 */
	public static void saveRestLinkAndLogin(String restLink, String login) {
		appProperties.setString(restLinkKey, restLink);
		appProperties.setString(loginKey, login);
	}

	private static String authenticateFisheye() {
		return requestAuthToken(getRestLink(), getLogin(), getPassword());
	}

	/**
	 * Returns one string that may be the token, the server's error text, a fixed message when no
	 * link is set, or an exception message (the exception class name when the message is null).
	 * Returns null when loginResult has neither field.
	 */
	private static String requestAuthToken(String path, String login, String pass) {
		String ret = null;
		if (!TextUtils.stringSet(path))
			return "Link to fisheye instance was not provided";
		HttpClient client = new HttpClient();
		GetMethod getMethod = null;
		try {
			String method = path + "/rest-service/auth-v1.json";
			// The password is added only together with a login; with a null login the request
			// carries no credentials.
			if (login != null) {
				method += "?" + "userName" + "=" + URLEncoder.encode(login, StandardCharsets.UTF_8);
				if (pass != null) {
					method += "&" + "password" + "=" + URLEncoder.encode(pass, StandardCharsets.UTF_8);
				}
			}
			getMethod = new GetMethod(method);
			client.executeMethod(getMethod);
			String response = getMethod.getResponseBodyAsString();

			// The response must be JSON with a loginResult object; anything else throws and is
			// reported through the catch block.
			JSONObject jObj = new JSONObject(response);
			JSONObject loginLesult = jObj.getJSONObject("loginResult");
			if (loginLesult.has("error"))
				ret = loginLesult.getString("error");
			else if (loginLesult.has("token"))
				ret = loginLesult.getString("token");
		} catch (Exception e) {
			ret = e.getMessage();
			if (ret == null)
				ret = e.getClass().getName();
		} finally {
			if (getMethod != null)
				getMethod.releaseConnection();
		}
		return ret;
	}

	/**
	 * Splits the stored comma-separated ids, so "repoA,repoB" gives ["repoA", "repoB"]. An unknown
	 * key gives an empty list, a null key gives null, and the list from Arrays.asList is
	 * fixed-size.
	 */
	private static List getProjectRepos(String projectKey) {
		if (projectKey == null)
			return null;
		List repos = new ArrayList();
		PropertySet ps = SynapseUtil.getPropertySetForId(1L, projectsKey);

		String propVal = ps.getString(projectKey);
		if (propVal != null)
			repos = Arrays.asList(propVal.split(","));

		return repos;
	}

	/**
	 * Overwrites any previous value, so repo must hold the full comma-separated list that
	 * getProjectRepos will split.
	 */
	public static void setProjectRepo(String projectKey, String repo) {
		if (projectKey == null)
			return;
		PropertySet ps = SynapseUtil.getPropertySetForId(1L, projectsKey);

		ps.setString(projectKey, repo);
	}

	public static void removeProjectRepo(String projectKey) {
		if (projectKey == null)
			return;
		PropertySet ps = SynapseUtil.getPropertySetForId(1L, projectsKey);

		if (ps.exists(projectKey))
			ps.remove(projectKey);
	}

	public static void clearRepositories() {
		PropertySet ps = SynapseUtil.getPropertySetForId(1L, projectsKey);
		for (Object key : ps.getKeys(PropertySet.STRING)) {
			ps.remove((String) key);
		}
	}

	/**
	 * Maps each project key to its raw comma-separated repository string, skipping null or empty
	 * values.
	 */
	public static Map getAllProjectRepos() {
		Map pps = new HashMap();
		PropertySet ps = SynapseUtil.getPropertySetForId(1L, projectsKey);
		Collection keys = ps.getKeys(PropertySet.STRING);
		for (String key : (String[]) keys.toArray(new String[0])) {
			String value = ps.getString(key);
			if (TextUtils.stringSet(value))
				pps.put(key, value);
		}
		return pps;
	}

	private static List<IssueSummary> fetchChangesets(String issueKey,
			String repId) {
		String login = getLogin();
		String password = getPassword();
		String restLink = getRestLink();

		// With no login the tail stays empty and the request URL ends with a bare "&".
		String tail = "";
		if (login != null) {
			tail += "userName=" + URLEncoder.encode(login, StandardCharsets.UTF_8);
			if (password != null)
				tail += "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
		}
		HttpClient client = new HttpClient();
		List changesets = new ArrayList();
		String synapseBaseURL = JiraComponentCache.getBaseUrl();
		GetMethod getMethod = null;
		try {
			String mainItem = restLink
					+ "/rest-service-fe/changeset-v1/listChangesets.json";
			String method = mainItem + "?rep=" + repId;

			String expand = "&expand=changesets%5B0:10%5D&comment=" + issueKey;
			method = method + expand + "&" + tail;
			getMethod = new GetMethod(method);
			client.executeMethod(getMethod);
			String response = getMethod.getResponseBodyAsString();

			JSONObject jObj = new JSONObject(response);
			if (jObj.has("changesets")) {
				JSONObject changesetItems = jObj.getJSONObject("changesets");
				if (changesetItems.has("changeset")) {
					JSONArray changesetItem = changesetItems
							.getJSONArray("changeset");
					// Each changeset maps csid to version, author to description, comment to title
					// and the epoch-millisecond date to a Date; missing fields stay unset. The
					// name is always the issue's FishEye panel link, the same for every changeset
					// of the issue.
					for (int i = 0; i < changesetItem.length(); i++) {
						JSONObject changeset = changesetItem.getJSONObject(i);
						IssueSummary changesetReference = new IssueSummary();
						if (changeset.has("csid")) {
							String csid = changeset.getString("csid");
							changesetReference.setVersion(csid);
						}
						if (changeset.has("author")) {
							String author = changeset.getString("author");
							changesetReference.setDescription(author);
						}
						if (changeset.has("comment")) {
							String comment = changeset.getString("comment");
							changesetReference.setTitle(comment);
						}
						if (changeset.has("date")) {
							Long date = Long.valueOf(changeset.getLong("date"));
							changesetReference.setDate(new Date(date.longValue()));
						}
						changesetReference.setName(synapseBaseURL
								+ "/browse/"
								+ issueKey
								+ "?page=com.atlassian.jirafisheyeplugin:fisheye-issuepanel");
						changesets.add(changesetReference);
					}
				}
			}
		} catch (Exception e) {
			log.error("Can't collect data from fisheye repository " + restLink,
					e);
		} finally {
			if (getMethod != null) {
				getMethod.releaseConnection();
			}
		}
		return changesets;
	}

	/**
	 * Returns an empty list when FishEye is disabled or the project has no repositories; results
	 * are concatenated in stored repository order.
	 */
	public static List<IssueSummary> getChangesetsForIssue(Issue issue) {
		List changesets = new ArrayList();
		if (!DashboardConfig.isFisheyeEnabled()) {
			return changesets;
		}
		for (String repoId : (List<String>) getProjectRepos(issue.getProjectObject().getKey()))
			changesets.addAll(fetchChangesets(issue.getKey(), repoId));
		return changesets;
	}
}

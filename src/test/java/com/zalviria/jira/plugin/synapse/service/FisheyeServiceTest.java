/*
 * Starts a host over fisheye-data.json, configures it and creates DEMO-1. Each test saves the
 * Fisheye settings through saveFisheye and then asks FisheyeService for DEMO-1's changesets: the
 * right password gives one changeset read from the stored link and repository, while a wrong
 * password or Fisheye turned off gives an empty list instead of an exception.
 */
package com.zalviria.jira.plugin.synapse.service;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.base;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.model.summary.IssueSummary;

import java.net.URLEncoder;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The changesets of an issue, read from the Fisheye stand-in at the link the advanced settings store. */
public class FisheyeServiceTest {

	@BeforeClass
	public static void setUp() throws Exception {
		SynapseTestHost.start("/fisheye-data.json");
		SynapseTestHost.configure();
		create("1", "Login bug");
	}

	@Test
	public void theIssuesChangesetsComeFromTheStoredLinkAndRepository() throws Exception {
		saveFisheye("yes", "secret");
		List<IssueSummary> changesets = FisheyeService.getChangesetsForIssue(issue("DEMO-1"));
		assertEquals(1, changesets.size());
		IssueSummary changeset = changesets.get(0);
		assertEquals("3f2a9c", changeset.getVersion());
		assertEquals("jdoe", changeset.getDescription());
		assertEquals("DEMO-1 fix the login check", changeset.getTitle());
		// The name is a link to the issue's Fisheye panel.
		assertTrue(changeset.getName().endsWith("/browse/DEMO-1?page=com.atlassian.jirafisheyeplugin:fisheye-issuepanel"));
	}

	@Test
	public void aWrongPasswordOrFisheyeSwitchedOffGivesNoChangesets() throws Exception {
		saveFisheye("yes", "wrong");
		assertTrue(FisheyeService.getChangesetsForIssue(issue("DEMO-1")).isEmpty());
		saveFisheye("no", "secret");
		assertTrue(FisheyeService.getChangesetsForIssue(issue("DEMO-1")).isEmpty());
	}

	/** The advanced settings' Fisheye part as the admin posts it: on/off, link to this host's Fisheye, login, and DEMO's repository. */
	private static void saveFisheye(String on, String password) throws Exception {
		// The link is built from base, so it points at this host, and the JSON maps the DEMO
		// project key to repository demo; both values are URL-encoded for the form.
		SynapseTestHost.saveSettings("fisheye=" + on + "&fisheyeLink=" + URLEncoder.encode(base + "/fisheye", "UTF-8")
				+ "&fisheyeLogin=fisheye&fisheyePassword=" + password + "&configuration="
				+ URLEncoder.encode("{\"repoConfig\":[{\"key\":\"DEMO\",\"repo\":\"demo\"}]}", "UTF-8"));
	}
}

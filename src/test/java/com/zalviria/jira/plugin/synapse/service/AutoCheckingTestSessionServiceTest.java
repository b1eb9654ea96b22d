/*
 * Starts a host over bonfire-data.json, creates four test cases and one issue of type 1, then adds
 * the Bonfire service with a delay of 100 so that its runs bring the sessions into the test cases.
 * setUp polls each 100 ms for up to 10 s until DEMO-1 reads Passed, so the tests check the
 * imported states only after a run has gone through. state() reads a test case's state from its
 * issue page.
 */
package com.zalviria.jira.plugin.synapse.service;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** An admin adds the Bonfire service; its run imports the Bonfire stand-in's sessions into the test cases' state. */
public class AutoCheckingTestSessionServiceTest {

	@BeforeClass
	public static void setUp() throws Exception {
		SynapseTestHost.start("/bonfire-data.json");
		SynapseTestHost.configure();
		String tcType = SynapseUtil.getTestCaseIssueType().getId();
		for (String summary : new String[] { "Login test", "Checkout test", "Search test", "Cart test" }) {
			create(tcType, summary);
		}
		// The service links the raised issue to DEMO-3, as the second test checks.
		create("1", "Search bug");
		post("/secure/admin/ViewServices.jspa", "do=add&name=Synapse+Bonfire+Service&delay=100"
				+ "&clazz=com.zalviria.jira.plugin.synapse.service.AutoCheckingTestSessionService");
		long end = System.currentTimeMillis() + 10000;
		// A timeout is not an error here; the tests then fail on the states they check.
		while (!"Passed".equals(state("DEMO-1")) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
	}

	@Test
	public void aCompletedSessionPassesItsTestCaseAndOpenSessionsAreShown() throws Exception {
		assertEquals("Passed", state("DEMO-1"));
		assertEquals("In Progress", state("DEMO-2"));
		String view = get("/browse/DEMO-2");
		assertTrue(view.contains("<li>Checkout session (STARTED)</li><li>Next session (CREATED)</li>"));
	}

	@Test
	public void raisedIssuesFailATestCaseAndTheNewestPausedSessionKeepsItInProgress() throws Exception {
		assertEquals("Failed", state("DEMO-3"));
		assertEquals("[DEMO-3]", String.valueOf(issue("DEMO-5").getCustomFieldValue(SynapseUtil.getTestCaseField())));
		assertEquals("In Progress", state("DEMO-4"));
	}

	private static String state(String key) throws Exception {
		Matcher state = Pattern.compile("<span class=\"state\">([^<]*)</span>").matcher(get("/browse/" + key));
		// Gives null when the page has no state span, so a failed assert shows null.
		return state.find() ? state.group(1) : null;
	}
}

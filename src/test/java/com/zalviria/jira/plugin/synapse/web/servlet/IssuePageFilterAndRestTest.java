/*
 * Checks, on a host started without prior setup requests, that the issue page filter injects its
 * script into project and issue pages. It also checks that the setState REST resource changes a
 * test case's state only for a logged-in user. The licence is set only after the first page load,
 * so that load runs against an unconfigured plugin.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.base;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/** The filter on the issue pages and the REST resource that sets a test case's state. */
public class IssuePageFilterAndRestTest {
	/**
	 * The reply to the very first page request, kept for the test that checks it.
	 */
	private static SynapseTestHost.Reply projectPage;

	/** A project page is the first page opened on the new host: the filter sets the plugin up, as the issue pages do. */
	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.start("/synapse-servlets-data.json");
		projectPage = SynapseTestHost.send(base + "/browse/DEMO?os_username=admin", null);
		SynapseTestHost.license(true);
	}

	@Test
	public void aProjectPageOpensBeforeTheConfiguration() throws Exception {
		assertEquals(200, projectPage.code);
		// The project page already carries the script that relabels the create link.
		assertTrue(projectPage.body.contains("AJS.$('#createTR').html('Create Test Plan');"));
	}

	@Test
	public void theIssuePageGetsTheScriptThatRelabelsItsTabsWithTheTypeNames() throws Exception {
		String page = get(base + "/browse/DEMO-1?os_username=admin");
		assertTrue(page.contains("<body onload=\"removeReminderLink()\" id=\"jira\">"));
		// The script function must come before the title so that the body's onload can call it.
		assertTrue(page.indexOf("function removeReminderLink()") < page.indexOf("<title>"));
		assertTrue(page.contains("AJS.$('li[data-id=\"issuecoverage4req_panel\"]').attr('data-label','Bugs');"));
		assertTrue(page.contains("AJS.$('li[data-id=\"testrun4tr_panel\"]').attr('data-label','Test Cases');"));
		assertTrue(page.contains("AJS.$('#createTR').html('Create Test Plan');"));
		assertTrue(page.contains("<h1 id=\"key-val\">DEMO-1</h1>"));
	}

	@Test
	public void aLoggedInUserSetsTheStateOfATestCase() throws Exception {
		String testCase = create(testCaseType(), "Set from a build");
		String rest = base + "/rest/synapse/1.0/setState?issueKey=" + testCase + "&newState=";
		assertEquals("issue key is " + testCase + " AND state is Passed", get(rest + "Passed&os_username=jdoe"));
		// The unauthenticated request gets the error text and leaves the state at Passed.
		assertEquals("wrong data occured for issue key " + testCase + " and state value Failed", get(rest + "Failed"));
		assertEquals("Passed", issue(testCase).getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		// An empty issue key gives the same error text, with no key in it.
		assertEquals("wrong data occured for issue key  and state value Failed", get(base + "/rest/synapse/1.0/setState?issueKey=&newState=Failed&os_username=jdoe"));
	}
}

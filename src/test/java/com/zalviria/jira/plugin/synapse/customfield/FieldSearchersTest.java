/*
 * Checks the issue navigator's searchers for the Requirement, Test Case and Test Suite fields
 * against one set of issues made in the class setup. The tests name the issues DEMO-1 to DEMO-4,
 * so the setup needs DEMO to have no issues yet, so that keys are given in creation order.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.edit;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.find;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.findAll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The issue search page with the Requirement, Test Case and Test Suite searchers. */
public class FieldSearchersTest {
	private static final String SEARCH = "/secure/IssueNavigator.jspa?";
	private static String requirement;
	private static String testCase;
	private static String suite;

	@BeforeClass
	public static void setUp() throws Exception {
		SynapseTestHost.start(null);
		SynapseTestHost.configure();
		requirement = SynapseUtil.getRequirementField().getId();
		testCase = SynapseUtil.getTestCaseField().getId();
		suite = SynapseUtil.getTestSuiteField().getId();
		String tcType = SynapseUtil.getTestCaseIssueType().getId();
		create(SynapseUtil.getRequirementDefaultIssueType().getId(), "Login requirement");
		// DEMO-1 is the requirement and DEMO-2 a test case of it; DEMO-3 is a test case with no
		// requirement.
		create(tcType, "Login test", requirement, "DEMO-1");
		create(tcType, "Other test");
		// DEMO-4 has issue type 1 and names DEMO-2 in its Test Case field.
		create("1", "Login bug", testCase, "DEMO-2");
		JiraComponentCache.getTestSuiteService2().createTestSuite("Smoke", "Project", "DEMO");
		// DEMO-2 joins suite Smoke; the suite's option value is read from DEMO-2's edit screen.
		edit("DEMO-2", suite, find(get("/secure/EditIssue.jspa?id=" + issue("DEMO-2").getId()), "value=\"(\\d+)\"/> Smoke"));
	}

	@Test
	public void aKeyOrSuiteNameFindsTheIssuesHoldingItAndNoneThoseWithout() throws Exception {
		String page = get(SEARCH + requirement + "=DEMO-1");
		// A requirement search for DEMO-1 finds only its test case DEMO-2, and the selected option
		// shows the key and the summary.
		assertEquals(Arrays.asList("DEMO-2"), found(page));
		assertTrue(page.contains("<option value=\"DEMO-1\" selected=\"selected\">DEMO-1 Login requirement</option>"));
		// Searching the Test Case field for DEMO-2 finds both the requirement that lists it and
		// the issue that names it, in key order.
		assertEquals(Arrays.asList("DEMO-1", "DEMO-4"), found(get(SEARCH + testCase + "=DEMO-2")));
		assertEquals(Arrays.asList("DEMO-2"), found(get(SEARCH + suite + "=Smoke")));
		// -1 finds issues without a requirement: DEMO-3 and not DEMO-2.
		List<String> withoutRequirement = found(get(SEARCH + requirement + "=-1"));
		assertTrue(withoutRequirement.contains("DEMO-3"));
		assertFalse(withoutRequirement.contains("DEMO-2"));
	}

	@Test
	public void anUnknownKeyIsReportedInsteadOfSearched() throws Exception {
		String page = get(SEARCH + requirement + "=DEMO-99");
		// An unknown key gives an error message and no result count.
		assertTrue(page.contains("The value &#39;DEMO-99&#39; is not a value of the field Requirement."));
		assertFalse(page.contains("id=\"count\""));
	}

	@Test
	public void aQueryFillsTheFormAndAValueOrNoneFindsBoth() throws Exception {
		// customfield_N becomes cf%5BN%5D, the URL-encoded cf[N] of a JQL clause; the query asks
		// for test cases whose requirement is empty.
		String page = get(SEARCH + "jql=" + requirement.replace("customfield_", "cf%5B") + "%5D+is+EMPTY+and+issuetype+%3D+%22Test+Case%22");
		assertTrue(page.contains("<option value=\"-1\" selected=\"selected\">"));
		assertEquals(Arrays.asList("DEMO-3"), found(page));
		// A key and -1 together find issues of either kind.
		assertTrue(found(get(SEARCH + requirement + "=DEMO-1&" + requirement + "=-1")).containsAll(Arrays.asList("DEMO-2", "DEMO-3")));
	}

	private static List<String> found(String page) {
		// Reads keys from the issuekey cells in page order.
		return findAll(page, "class=\"issuekey\"><a href=\"[^\"]*\">([A-Z]+-\\d+)<");
	}
}

package com.zalviria.jira.plugin.synapse.issuepanel;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.SERVLETS;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.base;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.createIn;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.edit;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.find;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.findAll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.license;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.poll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.saveSettings;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testPlanType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.token;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.transition;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The issue and project tab panels and the
 * servlets that fill them, on a requirement, two test cases, a bug and a test run; closed runs in
 * the sample project, whose Test Plan workflow completes them.
 */
public class PanelsTest {
	private static final String PLUGIN = "com.zalviria.jira.plugin.synapse:";
	private static final int START_PROGRESS = 11, CLOSE = 21;
	private static String testCase;
	private static String state;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.start(null);
		SynapseTestHost.host.getStore().addUser("tester", "Terry Tester", "tester@localhost", "jira-users");
		SynapseTestHost.configure();
		String requirement = SynapseUtil.getRequirementField().getId();
		testCase = SynapseUtil.getTestCaseField().getId();
		state = SynapseUtil.getTestCaseStateField().getId();
		create("Requirement", "Login works");
		create("Test Case", "Login test", requirement, "DEMO-1", state, "Passed");
		create("Test Case", "Logout test", requirement, "DEMO-1", state, "In Progress", "assignee", "tester");
		create("Bug", "Login fails", testCase, "DEMO-2", requirement, "DEMO-1");
		create("Test Plan", "Sprint run", testCase, "DEMO-2,DEMO-3");
		create("Test Case", "Export test", state, "Passed");
		create("SubTest", "Export subtest", "parentIssueKey", "DEMO-6", SynapseUtil.getParentRequirementField().getId(), "DEMO-6");
		create("Bug", "Export fails", testCase, "DEMO-7");
		license(true);
		assertTrue(get("/secure/SYNAPSEConfig!createTP.jspa").contains("Done."));
	}

	@Test
	public void issueTabsListTheRelatedIssuesOfTheirIssueTypes() throws Exception {
		assertEquals("[requirement_panel, issuecoverage4tc_panel, testrun4tc_panel]", tabs("DEMO-2").toString());
		assertEquals("[testcasecoverage_panel, issuecoverage4req_panel]", tabs("DEMO-1").toString());
		assertEquals("[requirement_panel, testcase_panel]", tabs("DEMO-4").toString());
		assertEquals("[testrun4tr_panel]", tabs("DEMO-5").toString());
		assertEquals("[DEMO-1]", keys(list("/browse/DEMO-2?page=" + PLUGIN + "requirement_panel")).toString());
		assertEquals("[DEMO-2]", keys(list("/browse/DEMO-4?page=" + PLUGIN + "testcase_panel")).toString());
		assertEquals("[DEMO-2, DEMO-3]", keys(list("/browse/DEMO-1?page=" + PLUGIN + "testcasecoverage_panel")).toString());
		assertEquals("[DEMO-4]", keys(list("/browse/DEMO-1?page=" + PLUGIN + "issuecoverage4req_panel")).toString());
		assertEquals("[DEMO-4]", keys(list("/browse/DEMO-2?page=" + PLUGIN + "issuecoverage4tc_panel")).toString());
		assertEquals("[DEMO-8]", keys(list("/browse/DEMO-7?page=" + PLUGIN + "issuecoverage4tc_panel")).toString());
	}

	@Test
	public void testRunsOfATestCaseAndTestCasesOfATestRun() throws Exception {
		String runs = list("/browse/DEMO-2?page=" + PLUGIN + "testrun4tc_panel");
		assertEquals("[DEMO-5, DEMO-2]", keys(runs).toString());
		assertTrue(runs.contains("\"submodels\":{\"DEMO-5\""));
		String run = get("/browse/DEMO-5?page=" + PLUGIN + "testrun4tr_panel");
		assertTrue(run, run.matches("(?s).*DEMO-2</a></td><td>Login test</td>\\s*<td class=\"state\">Passed</td>.*"));
		assertTrue(run.matches("(?s).*DEMO-3</a></td><td>Logout test</td>\\s*<td class=\"state\">In Progress</td>.*"));
		assertTrue(run.contains("Passed: 1 (50.0%)") && run.contains("Total: 2"));
	}

	@Test
	public void testPlanServletsPageFilterAndCount() throws Exception {
		String plan = SERVLETS + "customizableTestPlanPanel?panelType=test_plan4tps_issue_panel&issueKey=DEMO-5";
		assertEquals("[DEMO-2, DEMO-3]", keys(get(plan)).toString());
		assertEquals("[DEMO-2]", keys(get(plan + "&" + state + "=Passed")).toString());
		assertEquals("[DEMO-3]", keys(get(plan + "&assignee=tester")).toString());
		assertTrue(get(plan + "&action=stats").contains("\"statistics\":{\"Passed\":1,\"In Progress\":1}"));
		assertTrue(get(plan + "&limit=1").contains("\"pages\":2"));
		String filters = get(plan + "&action=filters");
		assertTrue(filters.contains("{\"id\":\"tester\",\"name\":\"Terry Tester\"}") && filters.contains("\"limit\":1"));

		String tab = get(SERVLETS + "testCaseTPTab?issueKey=DEMO-5&pageId=1");
		assertTrue(tab.contains("\"key\":\"DEMO-2\"") && tab.contains("\"state\":\"Passed\"") && tab.contains("\"bugKeys\":[\"DEMO-4\"]"));
		String stats = poll(SERVLETS + "testCaseTPTab?issueKey=DEMO-5&act=stats", "finished");
		assertTrue(stats, stats.contains("\"total\":2"));

		String field = get(SERVLETS + "testCaseCF?issueKey=DEMO-5&pageId=1&limit=1");
		assertTrue(field.contains("\"pages\":2") && field.contains("\"key\":\"DEMO-2\"") && !field.contains("DEMO-3"));
		assertEquals("[DEMO-3]", keys(get(SERVLETS + "testCaseCF?issueKey=DEMO-1&pageId=2&limit=1")).toString());
		String umlauts = createIn("SYNAPSE", testCaseType(), "Größe prüfen");
		String run = createIn("SYNAPSE", testPlanType(), "Messlauf", testCase, umlauts);
		assertTrue(get(SERVLETS + "testCaseCF?issueKey=" + run + "&pageId=1").contains("\"summary\":\"Größe prüfen\""));
	}

	@Test
	public void aClosedTestRunIsReadFromItsSnapshots() throws Exception {
		String passed = createIn("SYNAPSE", testCaseType(), "Import test", state, "Passed");
		String stateless = createIn("SYNAPSE", testCaseType(), "Print test");
		String run = createIn("SYNAPSE", testPlanType(), "Release run", testCase, passed + "," + stateless);
		String bug = createIn("SYNAPSE", "Bug", "Import fails", testCase, passed);
		String tab = "/browse/" + run + "?page=" + PLUGIN + "testrun4tr_panel";
		assertTrue(get(tab).contains("<td>Print test</td>\n<td class=\"state\">In Progress</td>"));
		transition(run, START_PROGRESS);
		transition(run, CLOSE);
		waitFor("create_snapshots_" + issue(run).getId());
		edit(passed, state, "Failed");

		String closed = get(tab);
		assertTrue(closed, closed.contains("<td>Import test</td>\n<td class=\"state\">Passed</td>") && closed.contains("Total: 2"));
		String testCases = get(SERVLETS + "testCaseTPTab?issueKey=" + run + "&pageId=1");
		assertTrue(testCases, testCases.contains("\"state\":\"Passed\",\"color\":\"#DDFFDD\",\"key\":\"" + passed) && testCases.contains("\"bugKeys\":[\"" + bug + "\"]"));
		String plan = SERVLETS + "customizableTestPlanPanel?panelType=test_plan4tps_issue_panel&issueKey=" + run;
		assertTrue(get(plan).contains("\"" + state + "\":{\"text\":\"Passed\""));
		assertEquals("[" + stateless + ", " + passed + "]", findAll(get(plan + "&orderBy=summary&orderType=DESC"), "\"key\":\"(SYNAPSE-\\d+)\"").toString());
		assertTrue(get(plan + "&action=stats").contains("\"statistics\":{\"Passed\":1,\"In Progress\":1}"));
		assertTrue(get(SERVLETS + "testCaseCF?issueKey=" + run + "&pageId=1").contains("\"state\":\"Passed\""));
		String cantTest = createIn("SYNAPSE", testCaseType(), "Scan test", state, "Can't Test");
		String blocked = createIn("SYNAPSE", testPlanType(), "Blocked run", testCase, cantTest);
		transition(blocked, START_PROGRESS);
		transition(blocked, CLOSE);
		waitFor("create_snapshots_" + issue(blocked).getId());
		assertTrue(get("/browse/" + blocked).contains("-val\">\nCan't Test</td>"));
	}

	@Test
	public void theSubtestsOfAClosedRunAreDeleted() throws Exception {
		saveSettings("useSubtests=on&deleteSubtests=off&fisheye=no");
		try {
			String testCaseKey = createIn("SYNAPSE", testCaseType(), "Backup test");
			String run = createIn("SYNAPSE", testPlanType(), "Backup run", testCase, testCaseKey);
			transition(run, START_PROGRESS);
			waitFor("synapse_assignsubtests_" + run);
			transition(run, CLOSE);
			waitFor("create_snapshots_" + issue(run).getId());
			String subtest = find(get(SERVLETS + "getSubtestByTCTP?testPlanKey=" + run + "&testCaseKey=" + testCaseKey), "<success type=\"([A-Z]+-\\d+)\"");
			String plan = SERVLETS + "customizableTestPlanPanel?panelType=test_plan4tps_issue_panel&issueKey=" + run;
			assertTrue(get(plan + "&action=operations").contains("\"actions\":[{\"id\":\"deleteSubtests\""));
			assertEquals("{\"errors\":[]}", get(plan + "&action=execute&execute=deleteSubtests"));
			String operations = poll(plan + "&action=operations", "messages");
			assertTrue(operations, operations.contains("The subtests of this test run were deleted."));
			assertEquals(null, issue(subtest));
			assertTrue(get(plan).contains("\"key\":\"" + testCaseKey + "\""));
			String tab = get("/browse/" + run + "?page=" + PLUGIN + "testrun4tr_panel");
			assertTrue(tab, tab.contains(testCaseKey + "</a></td>") && !tab.contains(subtest + "</a>"));
		} finally {
			saveSettings("deleteSubtests=off&fisheye=no");
		}
	}

	@Test
	public void projectTabsListTestRunsAndManageProjectSuites() throws Exception {
		assertTrue(keys(list("/browse/DEMO?selectedTab=" + PLUGIN + "synapse-testrun-panel")).contains("DEMO-5"));

		String suites = "/browse/DEMO?selectedTab=" + PLUGIN + "synapse-testsuites-panel";
		assertFalse(get(suites + "&act=c&summary=Smoke").contains("Smoke"));
		String token = "&atl_token=" + find(get(suites), "name=\"atl_token\" value=\"([^\"]+)\"");
		assertTrue(get(suites + "&act=c&summary=Smoke" + token).contains("<li class=\"testsuite\">Smoke (Project)"));
		String option = find(get("/secure/EditIssue.jspa?id=" + issue("DEMO-3").getId()), "value=\"(\\d+)\"/> Smoke");
		edit("DEMO-3", SynapseUtil.getTestSuiteField().getId(), option);
		assertTrue(get(suites).contains("<ul class=\"testcases\"><li><a href=\"" + base + "/browse/DEMO-3\">DEMO-3</a> Logout test"));
		assertEquals("[DEMO-3]", keys(get(SERVLETS + "customizablePanel?content=ts&panelType=test_suite_issue_panel&projectKey=DEMO&testSuite=Smoke")).toString());
		assertEquals("[DEMO-3]", keys(get(SERVLETS + "customizableTestPlanPanel?panelType=test_suite_issue_panel&projectKey=DEMO&issueKey=Smoke")).toString());

		assertFalse(get(suites + "&act=c&summary=Mine&os_username=tester&atl_token=" + token("tester")).contains("Mine"));
		assertTrue(get(suites + "&act=u&currentSummary=Smoke&summary=Regression" + token).contains("Regression (Project)"));
		assertFalse(get(suites + "&act=d&currentSummary=Regression" + token).contains("Regression"));
	}

	@Test
	public void panelColumnsAreSavedAndRestored() throws Exception {
		String configuration = SERVLETS + "panelConfiguration?action=";
		String saved = get(configuration + "save&configuration=" + URLEncoder.encode(
				"{\"type\":\"defect_coverage_issue_panel\",\"id\":-1,\"fields\":[{\"id\":\"issue_key\"},{\"id\":\"status\"}]}", "UTF-8"));
		assertEquals("{\"errors\":[]}", saved);
		assertTrue(get(configuration + "init&type=defect_coverage_issue_panel")
				.contains("\"fields\":[{\"id\":\"issue_key\"},{\"id\":\"status\"}]"));
		assertTrue(list("/browse/DEMO-1?page=" + PLUGIN + "issuecoverage4req_panel").contains("\"fields\":[{\"orderable\":1,\"name\":\"Key\""));
		get(configuration + "restore&type=defect_coverage_issue_panel");
		assertTrue(get(configuration + "init&type=defect_coverage_issue_panel").contains("\"id\":-1"));
		assertTrue(get(configuration + "init&type=no_such_panel").contains("Wrong panel type: no_such_panel"));
	}

	@Test
	public void withoutALicenceThePanelsShowTheLicenceMessage() throws Exception {
		license(false);
		try {
			assertTrue(get("/browse/DEMO-1").contains("<ul class=\"errors\"><li>You do not have license key!</li></ul>"));
			assertTrue(get("/browse/DEMO?selectedTab=" + PLUGIN + "synapse-testsuites-panel").contains("You do not have license key!"));
			assertEquals("{\"errors\":[\"Invalid license!\"]}", get(SERVLETS + "customizablePanel?content=tc&panelType=test_case_issue_panel&issueKey=DEMO-1"));
		} finally {
			license(true);
		}
	}

	/** The keys of the issue tabs that the issue's page offers. */
	private static List<String> tabs(String key) throws IOException {
		return findAll(get("/browse/" + key), "\\?page=" + PLUGIN + "(\\w+)\"");
	}

	/** The issue keys in a panel's JSON, in order. */
	private static List<String> keys(String json) {
		return findAll(json, "\"key\":\"(DEMO-\\d+)\"");
	}

	/** The JSON that the panel's list (its data-url, for the issue on the page) shows. */
	private static String list(String path) throws IOException {
		String page = get(path);
		Matcher url = Pattern.compile("data-url=\"([^\"]*)\"").matcher(page);
		if (!url.find()) {
			return "(no list)";
		}
		Matcher key = Pattern.compile("id=\"key-val\">([^<]*)<").matcher(page);
		String target = url.group(1).replace("&amp;", "&").replace("{issueKey}", key.find() ? key.group(1) : "");
		return get(target.substring(base.length()));
	}
}

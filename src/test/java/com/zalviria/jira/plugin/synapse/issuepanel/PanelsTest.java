package com.zalviria.jira.plugin.synapse.issuepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;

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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs C1 to C8, D1, D2, A11, F5, F6, F11, F14, F17: the issue and project tab panels and the
 * servlets that fill them, on a requirement, two test cases, a bug and a test run.
 */
public class PanelsTest {
	private static final String PLUGIN = "com.zalviria.jira.plugin.synapse:";
	private static final String SERVLETS = "/plugins/servlet/com.zalviria.jira.plugin.synapse/";
	private static Start host;
	private static String base;
	private static String testCase;
	private static String state;

	@BeforeClass
	public static void start() throws Exception {
		host = Start.start(0, null);
		base = host.getBaseUrl();
		host.getStore().addUser("tester", "Terry Tester", "tester@localhost", "jira-users");
		host.getStore().addProject("DEMO", "Demo", "admin");
		post("/secure/SYNAPSEConfig.jspa", "reqId=-1&reqName=Requirement&tcId=-1&tcName=Test+Case&trId=-1&trName=Test+Plan&bugId=1"
				+ "&subReqId=-1&subReqName=SubRequirement&subTestId=-1&subTestName=SubTest&issueLinkType=-1&issueLinkTypeName=Parent"
				+ "&issueLinkTypeOutwards=is+Parent+of&issueLinkTypeInwards=is+Child+of");
		String requirement = SynapseUtil.getRequirementField().getId();
		testCase = SynapseUtil.getTestCaseField().getId();
		state = SynapseUtil.getTestCaseStateField().getId();
		create("Requirement&summary=Login+works");
		create("Test+Case&summary=Login+test&" + requirement + "=DEMO-1&" + state + "=Passed");
		create("Test+Case&summary=Logout+test&" + requirement + "=DEMO-1&" + state + "=In+Progress&assignee=tester");
		create("Bug&summary=Login+fails&" + testCase + "=DEMO-2&" + requirement + "=DEMO-1");
		create("Test+Plan&summary=Sprint+run&" + testCase + "=DEMO-2,DEMO-3");
		create("Test+Case&summary=Export+test&" + state + "=Passed");
		create("Test+Plan&summary=Last+run&" + testCase + "=DEMO-6");
		create("SubTest&summary=Export+subtest&parentIssueKey=DEMO-6&" + SynapseUtil.getParentRequirementField().getId() + "=DEMO-6");
		create("Test+Plan&summary=Subtest+run&" + testCase + "=DEMO-8");
		license(true);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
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
		String stats = get(SERVLETS + "testCaseTPTab?issueKey=DEMO-5&act=stats");
		for (int i = 0; i < 50 && !stats.contains("finished"); i++) {
			Thread.sleep(100);
			stats = get(SERVLETS + "testCaseTPTab?issueKey=DEMO-5&act=stats");
		}
		assertTrue(stats, stats.contains("\"total\":2"));

		String field = get(SERVLETS + "testCaseCF?issueKey=DEMO-5&pageId=1&limit=1");
		assertTrue(field.contains("\"pages\":2") && field.contains("\"key\":\"DEMO-2\"") && !field.contains("DEMO-3"));
		assertEquals("[DEMO-3]", keys(get(SERVLETS + "testCaseCF?issueKey=DEMO-1&pageId=2&limit=1")).toString());
	}

	@Test
	public void aClosedTestRunIsReadFromItsSnapshots() throws Exception {
		IssueManager issues = JiraComponentCache.getIssueManager2();
		Issue run = issues.getIssueObject("DEMO-7");
		Components.get(TestCaseSnapshotService.class).store(issues.getIssueObject("DEMO-6"), run);
		post("/secure/WorkflowUIDispatcher.jspa", "id=" + run.getId() + "&action=2");
		post("/secure/EditIssue.jspa", "id=" + issues.getIssueObject("DEMO-6").getId() + "&" + state + "=Failed");
		assertEquals("Failed", SynapseUtil.getTestCaseStateForIssue(issues.getIssueObject("DEMO-6")));

		String plan = SERVLETS + "customizableTestPlanPanel?panelType=test_plan4tps_issue_panel&issueKey=DEMO-7";
		assertTrue(get(plan).contains("\"" + state + "\":{\"text\":\"Passed\""));
		assertTrue(get(plan + "&action=stats").contains("\"statistics\":{\"Passed\":1}"));
		assertTrue(get(SERVLETS + "testCaseCF?issueKey=DEMO-7&pageId=1").contains("\"state\":\"Passed\""));

		SynapseUtil.getPropertySetForId(run.getId(), "com.zalviria.synapse.testrundata").setText("DEMO-6", "{\"key\":\"DEMO-6\","
				+ "\"summary\":\"Export test as run\",\"description\":\"\",\"fixVersions\":[],\"status\":\"Open\",\"components\":[],"
				+ "\"requirementKeys\":[],\"bugKeys\":[],\"testCaseState\":\"Can't Test\"}");
		assertTrue(get("/browse/DEMO-7").contains("<td>Export test as run</td>\n<td class=\"state\">Can't Test</td>"));
		assertTrue(get(SERVLETS + "testCaseTPTab?issueKey=DEMO-7&pageId=1").contains("\"summary\":\"Export test as run\""));
		assertTrue(get(plan).contains("\"summary\":\"Export test as run\""));
		assertTrue(get(plan + "&action=stats").contains("\"statistics\":{\"Can't Test\":1}"));
	}

	@Test
	public void theSubtestsOfAClosedRunAreDeleted() throws Exception {
		IssueManager issues = JiraComponentCache.getIssueManager2();
		Issue run = issues.getIssueObject("DEMO-9");
		Components.get(TestCaseSnapshotService.class).store(issues.getIssueObject("DEMO-8"), run);
		post("/secure/WorkflowUIDispatcher.jspa", "id=" + run.getId() + "&action=2");
		String plan = SERVLETS + "customizableTestPlanPanel?panelType=test_plan4tps_issue_panel&issueKey=DEMO-9";
		assertTrue(get(plan + "&action=operations").contains("\"actions\":[{\"id\":\"deleteSubtests\""));
		assertEquals("{\"errors\":[]}", get(plan + "&action=execute&execute=deleteSubtests"));
		String operations = get(plan + "&action=operations");
		for (int i = 0; i < 50 && !operations.contains("messages"); i++) {
			Thread.sleep(100);
			operations = get(plan + "&action=operations");
		}
		assertTrue(operations, operations.contains("The subtests of this test run were deleted."));
		assertEquals(null, issues.getIssueObject("DEMO-8"));
		assertEquals("[DEMO-6]", keys(get(plan)).toString());
		assertEquals("[DEMO-6]", SynapseUtil.getStringCollectionFromCustomField(issues.getIssueObject("DEMO-9"), SynapseUtil.getTestCaseField()).toString());
	}

	@Test
	public void projectTabsListTestRunsAndManageProjectSuites() throws Exception {
		assertTrue(keys(list("/browse/DEMO?selectedTab=" + PLUGIN + "synapse-testrun-panel")).contains("DEMO-5"));

		String suites = "/browse/DEMO?selectedTab=" + PLUGIN + "synapse-testsuites-panel";
		assertTrue(get(suites + "&act=c&summary=Smoke").contains("<li class=\"testsuite\">Smoke (Project)"));
		Issue logout = JiraComponentCache.getIssueManager2().getIssueObject("DEMO-3");
		Matcher option = Pattern.compile("value=\"(\\d+)\"/> Smoke").matcher(get("/secure/EditIssue.jspa?id=" + logout.getId()));
		assertTrue(option.find());
		post("/secure/EditIssue.jspa", "id=" + logout.getId() + "&" + SynapseUtil.getTestSuiteField().getId() + "=" + option.group(1));
		assertTrue(get(suites).contains("<ul class=\"testcases\"><li><a href=\"" + base + "/browse/DEMO-3\">DEMO-3</a> Logout test"));
		assertEquals("[DEMO-3]", keys(get(SERVLETS + "customizablePanel?content=ts&panelType=test_suite_issue_panel&projectKey=DEMO&testSuite=Smoke")).toString());
		assertEquals("[DEMO-3]", keys(get(SERVLETS + "customizableTestPlanPanel?panelType=test_suite_issue_panel&projectKey=DEMO&issueKey=Smoke")).toString());

		assertFalse(read(open(suites + "&act=c&summary=Mine", "tester")).contains("Mine"));
		assertTrue(get(suites + "&act=u&currentSummary=Smoke&summary=Regression").contains("Regression (Project)"));
		assertFalse(get(suites + "&act=d&currentSummary=Regression").contains("Regression"));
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
		return matches("\\?page=" + PLUGIN + "(\\w+)\"", get("/browse/" + key));
	}

	/** The issue keys in a panel's JSON, in order. */
	private static List<String> keys(String json) {
		return matches("\"key\":\"(DEMO-\\d+)\"", json);
	}

	private static List<String> matches(String regex, String text) {
		List<String> found = new ArrayList<String>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();) {
			found.add(m.group(1));
		}
		return found;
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

	private static void license(boolean on) {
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

	private static void create(String typeAndFields) throws IOException {
		post("/secure/CreateIssue.jspa", "project=DEMO&issuetype=" + typeAndFields);
	}

	private static String get(String path) throws IOException {
		return read(open(path, "admin"));
	}

	private static HttpURLConnection open(String path, String user) throws IOException {
		return (HttpURLConnection) new URL(base + path + (path.contains("?") ? "&" : "?") + "os_username=" + user).openConnection();
	}

	private static String post(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path + "?os_username=admin").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	private static String read(HttpURLConnection c) throws IOException {
		assertTrue(c.getResponseCode() < 400);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

/*
 * End-to-end test of the dashboard, run against one shared host through its HTTP entry points: web
 * actions such as DashboardMgt and TestSuitesMgt, and the plugin servlets reached through the
 * servlet prefix, each request naming its user with os_username. start() runs once before every
 * test: it loads the data file, licenses and configures the host, saves the plugin settings and
 * creates issues whose keys follow creation order. The tests then read and change that same host
 * with no reset between them, so each one must hold whatever the others have already done. For
 * example, the suite "Board" made by the board test stays behind for the suite test.
 */
package com.zalviria.plugin.synapse.dashboard;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.createIn;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.find;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.findAll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.host;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.poll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.post;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import jirastandin.Components;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dashboard, its servlets and its administration, on one licensed host
 * with project SHOP (category Retail): requirements SHOP-1 (parent of SHOP-2) and SHOP-3, test cases
 * SHOP-4 (of SHOP-1, Passed), SHOP-5 (of SHOP-2, Failed) and SHOP-6 (none), bug SHOP-7 of SHOP-5,
 * test plan SHOP-8 of SHOP-4 and SHOP-5, and test case SHOP-9 that the board edits.
 */
public class DashboardTest {

	@BeforeClass
	public static void start() throws Exception {
		// The data file must supply what the tests read without creating it: project SHOP in
		// category Retail with at least two versions, the users admin, tina and olaf, and admin's
		// favourite filter "Shop issues".
		SynapseTestHost.start("/dashboard-data.json");
		SynapseTestHost.license(true);
		SynapseTestHost.configure();
		SynapseTestHost.waitFor("upgrade");
		// selectedGroups=testers names the group that may open the dashboard, which tina passes
		// and olaf fails in the tests below; the admin page later shows testers as the selected
		// group.
		SynapseTestHost.saveSettings("useSubtests=off&useLegacyNavMenu=on&fisheye=no&selectedGroups=testers");
		String req = SynapseUtil.getRequirementDefaultIssueType().getId();
		String tc = SynapseTestHost.testCaseType();
		String reqField = SynapseUtil.getRequirementField().getId();
		String tcField = SynapseUtil.getTestCaseField().getId();
		String state = SynapseUtil.getTestCaseStateField().getId();
		// The first version the iterator gives becomes SHOP-9's fix version, and the board test
		// later adds the second one, so the order of getVersions matters.
		String version = host.getStore().getProject("SHOP").getVersions().iterator().next().getId().toString();
		// Keys are handed out in creation order, SHOP-1 to SHOP-9, so these calls must keep their
		// order. Each call takes project, issue type and summary, then pairs of field id and
		// value, and a value may name only an issue that already exists, as SHOP-1 must exist
		// before SHOP-2 names it as parent.
		createIn("SHOP", req, "Pay by card");
		createIn("SHOP", req, "Card limits", SynapseUtil.getParentRequirementField().getId(), "SHOP-1");
		createIn("SHOP", req, "Gift wrap");
		createIn("SHOP", tc, "Card payment works", reqField, "SHOP-1", state, "Passed");
		createIn("SHOP", tc, "Limit refused", reqField, "SHOP-2", state, "Failed");
		// The "&" in this summary must come back escaped as &amp; in the XML export below.
		createIn("SHOP", tc, "Orphan & test");
		createIn("SHOP", SynapseUtil.getBugDefaultIssueType().getId(), "Card declined", tcField, "SHOP-5", reqField, "SHOP-2");
		createIn("SHOP", SynapseTestHost.testPlanType(), "Release run", tcField, "SHOP-4,SHOP-5");
		// SHOP-9 has no requirement and no state, so it joins SHOP-6 in the lists of test cases
		// without requirements, and the board test can change it without touching the traceability
		// data.
		createIn("SHOP", tc, "Board edit", "fixVersions", version);
	}

	@Test
	public void limitsFlagsColoursAndGroupsAreSavedAndShownAgain() throws Exception {
		// The limits posted here are read back from the admin page further down
		// (limitRequirementTraceability 5, limitPanel 2).
		post("/secure/DashboardMgt!saveTableParams.jspa", "limitRequirementTraceability=5&limitTestCaseTraceability=7"
				+ "&limitRequirementReleasePlanning=3&limitTestCaseReleasePlanning=4&limitField=12&limitPanel=2&fisheye=no&showTcInfo=on&showTestPlans=on");
		post("/secure/DashboardMgt!addColor.jspa", "issueTypeId=" + SynapseUtil.getTestCaseIssueType().getId() + "&issueColor=%23ff0000");
		// The colour goes in without '#' but the page shows "#00ff00", so the leading '#' is added
		// when the value lacks it. The test case colour at 64 is sent already URL-encoded as
		// %23ff0000.
		post("/secure/DashboardMgt!setDefaultColor.jspa", "issueColor=00ff00");
		// The rejected "abc" leaves the earlier save in place, which is why the page below still
		// shows 5 and not a cleared field.
		assertTrue(post("/secure/DashboardMgt!saveTableParams.jspa", "limitRequirementTraceability=abc&limitTestCaseTraceability=7"
				+ "&limitRequirementReleasePlanning=3&limitTestCaseReleasePlanning=4&limitField=12&limitPanel=2")
				.contains("The number of requirements per page must be a whole number above 0."));
		String page = get("/secure/DashboardMgt.jspa?os_username=admin");
		assertTrue(page.contains("name=\"limitRequirementTraceability\" value=\"5\""));
		assertTrue(page.contains("name=\"limitPanel\" value=\"2\""));
		// The exact option markup, including the space in "<option >", is compared, so any change
		// of whitespace in the template breaks this assertion.
		assertTrue(page.contains("<select name=\"showTcInfo\"><option>on</option><option >off</option>"));
		assertTrue(page.contains("value=\"#ff0000\""));
		assertTrue(page.contains("id=\"defaultColor\" value=\"#00ff00\""));
		assertTrue(page.contains("id=\"selectedGroups\">\n<option>testers</option>"));
		// The group list must hold jira-users exactly once, so a group that also appears elsewhere
		// on the page is not listed twice.
		assertEquals(1, findAll(page, "<option>(jira-users)</option>").size());
		// tina may use the dashboard but is no admin, so she gets the page without its form.
		assertFalse(get("/secure/DashboardMgt.jspa?os_username=tina").contains("<form"));
	}

	@Test
	public void suitesAreCreatedRenamedAndDeletedInTheirContainersAndADuplicateIsRefused() throws Exception {
		// oldContainer equals selectContainer in every request, so the action works inside one
		// container and does not switch to another one.
		String global = "selectContainer=Global&oldContainer=Global";
		String project = "selectContainer=Project&oldContainer=Project&containerContentKey=SHOP";
		assertTrue(post("/secure/TestSuitesMgt.jspa", global + "&act=c&summary=Smoke").contains("<tr><td>Smoke</td>"));
		assertTrue(post("/secure/TestSuitesMgt.jspa", "selectContainer=Category&oldContainer=Category&containerContentKey=Retail&act=c&summary=Retail")
				.contains("<tr><td>Retail</td>"));
		assertTrue(post("/secure/TestSuitesMgt.jspa", project + "&act=c&summary=Checkout").contains("<tr><td>Checkout</td>"));
		// No suite called Retail exists in project SHOP, only in category Retail, SHOP's own
		// category. The refusal therefore shows that the duplicate check also covers the suites of
		// the project's category, while the project list still does not show them.
		String duplicate = post("/secure/TestSuitesMgt.jspa", project + "&act=c&summary=Retail");
		assertTrue(duplicate.contains("id=\"exists\""));
		assertFalse(duplicate.contains("<tr><td>Retail</td>"));
		// currentSummary names the suite to change and summary its new name. Deletion at 94 also
		// finds its suite through currentSummary.
		String renamed = post("/secure/TestSuitesMgt.jspa", project + "&act=u&currentSummary=Checkout&summary=Payment");
		assertTrue(renamed.contains("<tr><td>Payment</td>"));
		assertFalse(renamed.contains("<tr><td>Checkout</td>"));
		assertFalse(post("/secure/TestSuitesMgt.jspa", global + "&act=d&currentSummary=Smoke").contains("<tr><td>Smoke</td>"));
		assertTrue(get("/secure/TestSuitesMgt.jspa?os_username=tina").contains("You do not have permission"));
	}

	@Test
	public void theDashboardShowsToAdminsAndAllowedGroupsWithTheSavedSearch() throws Exception {
		// tina saves the search text "card" for project SHOP. The dashboard then shows it as "SHOP
		// card", and the reply to the save itself is only "ok".
		assertEquals("ok", get(servlet + "projectParameters?os_username=tina&action=saveUser&project=SHOP&textValue=card"));
		String page = get("/secure/MainDashboard.jspa?os_username=tina&dashboardType=1");
		assertTrue(page.contains("<p id=\"filter\">Saved search: SHOP card</p>"));
		assertTrue(page.contains("releasePlanning\"><input type=\"hidden\" name=\"type\" value=\"req\">"));
		// Without dashboardType the page carries the form for type row_tree_req, while
		// dashboardType=1 gives the release planning form for type req.
		assertTrue(get("/secure/MainDashboard.jspa?os_username=admin").contains("name=\"type\" value=\"row_tree_req\""));
		// olaf is neither an admin nor in the selected group testers, so he is refused.
		assertTrue(get("/secure/MainDashboard.jspa?os_username=olaf").contains("You do not have permission"));
	}

	@Test
	public void eachViewsFormListsTheProjectsRequirementsOrTestCases() throws Exception {
		// The expected JSON fragment for dashboardType 0, 1 and 2, in that order: the first view
		// lists requirements under "key", the other two list a requirement or a test case under
		// "issuekey".
		String[] listed = { "\"key\":\"SHOP-1\"", "\"issuekey\":\"SHOP-1\"", "\"issuekey\":\"SHOP-4\"" };
		for (int type = 0; type < 3; type++) {
			String page = get("/secure/MainDashboard.jspa?os_username=admin&dashboardType=" + type);
			// The name of the servlet the form sends to is the last path segment of its action.
			String action = find(page, "<form method=\"get\" action=\"[^\"]*/(\\w+)\"><input type=\"hidden\"");
			// Turns each hidden input into a query pair: name="type" value="req" is captured as
			// type" value="req and becomes type=req. Values with characters outside \w do not
			// match the pattern and are left out.
			String hidden = String.join("&", findAll(page, "<input type=\"hidden\" name=\"(\\w+\" value=\"\\w*)\">")).replace("\" value=\"", "=");
			// An empty textValue narrows nothing, so the first issue of the project should appear.
			assertTrue(get(servlet + action + "?os_username=admin&project=SHOP&textValue=&" + hidden).contains(listed[type]));
		}
	}

	@Test
	public void briefListsByProjectRequirementAndTestCase() throws Exception {
		String list = servlet + "breafRequirements?os_username=admin&projectKey=SHOP&startIndex=0&";
		assertTrue(get(servlet + "breafRequirements?os_username=admin&type=project").contains("\"key\":\"SHOP\""));
		JSONObject roots = new JSONObject(get(list + "type=requirement&view=tree"));
		// There are three requirements in all, but only SHOP-1 and SHOP-3 are roots, since SHOP-2
		// sits under SHOP-1. So totalCountIssue is 3 while totalCount, the count for this tree
		// level, is 2.
		assertEquals(3, roots.getInt("totalCountIssue"));
		assertEquals(2, roots.getInt("totalCount"));
		JSONObject first = roots.getJSONArray("issues").getJSONObject(0);
		assertEquals("SHOP-1", first.getString("key"));
		assertTrue(first.getBoolean("isExistsChilds"));
		// Asking with parentRequirement gives that parent's children, with level 1 for the first
		// level below a root.
		JSONObject child = new JSONObject(get(list + "type=requirement&view=tree&parentRequirement=SHOP-1")).getJSONArray("issues").getJSONObject(0);
		assertEquals("SHOP-2", child.getString("key"));
		assertEquals(1, child.getInt("level"));
		// SHOP-1 has SHOP-4 and SHOP-2 has SHOP-5, so SHOP-3 is the first requirement without a
		// test case.
		assertEquals("SHOP-3", new JSONObject(get(list + "type=requirement&view=line&existTestCases=false")).getJSONArray("issues").getJSONObject(0).getString("key"));
		JSONObject untested = new JSONObject(get(list + "type=testcase&view=line&existTestCases=false"));
		// The test cases without a requirement are SHOP-6 and SHOP-9, so the count is 2 and SHOP-6
		// comes first.
		assertEquals(2, untested.getInt("totalCount"));
		assertEquals("SHOP-6", untested.getJSONArray("issues").getJSONObject(0).getString("key"));
		// the harmless mistake: a list asked for without its project
		assertTrue(get(servlet + "breafRequirements?os_username=admin&type=requirement&view=line&startIndex=0").contains("{\"msgErrors\":[\"Query parametr projectKey is null.\"]}"));
	}

	@Test
	public void theXmlExportRunsAsAnOperationAndItsFileDownloads() throws Exception {
		// existTestCases=true gives every requirement, SHOP-3 included, with SHOP-2 nested inside
		// SHOP-1. Only false filters, down to the untested SHOP-3 at 144.
		assertEquals("<Requirements>" + "<Requirement key=\"SHOP-1\" summary=\"Pay by card\"><Requirement key=\"SHOP-2\" summary=\"Card limits\"/></Requirement>"
				+ "<Requirement key=\"SHOP-3\" summary=\"Gift wrap\"/></Requirements>", export("xml-req", "existTestCases=true", "requirement"));
		assertEquals("<Requirements><Requirement key=\"SHOP-3\" summary=\"Gift wrap\"/></Requirements>", export("xml-req", "existTestCases=false", "requirement"));
		assertEquals("<Report><Issue key=\"SHOP-6\" summary=\"Orphan &amp; test\"/><Issue key=\"SHOP-9\" summary=\"Board edit\"/></Report>",
				export("xml-tc", "existTestCases=false", "testcase"));
	}

	/** Starts the export (a list reload from the first item drops the previous one), polls it, downloads the file. */
	private static String export(String type, String flag, String listType) throws Exception {
		String list = servlet + "breafRequirements?os_username=admin&projectKey=SHOP&";
		get(list + "type=" + listType + "&view=line&startIndex=0");
		// Starting the export only reports {"percent":0}; the file is made afterwards, so it has
		// to be polled.
		assertEquals("{\"percent\":0}", get(list + "type=" + type + "&" + flag));
		// The id of the finished file is the "xml" field of the polled answer, and it is passed
		// back as operationId.
		String id = new JSONObject(poll(list + "type=" + type, "xml")).getString("xml");
		// Whitespace between tags and the XML declaration are removed, so the file can be compared
		// to a one-line string.
		return get(servlet + "breafRequirements?os_username=admin&type=" + listType + "&operationId=" + id).replaceAll(">\\s+<", "><").replaceAll("<\\?xml[^>]*>", "").trim();
	}

	@Test
	public void theTraceabilityMatrixGivesHeadersAndRowsWithTheirRelationStates() throws Exception {
		String matrix = servlet + "traceability?os_username=admin&project=SHOP&pageId=0&";
		// The header lists the test cases as columns: SHOP-4, SHOP-5, SHOP-6 and SHOP-9, four in
		// all, with each one's state.
		JSONArray headers = new JSONObject(get(matrix + "type=header_tc")).getJSONArray("issues");
		assertEquals("SHOP-4", headers.getJSONObject(0).getString("key"));
		assertEquals("Passed", headers.getJSONObject(0).getString("state"));
		assertEquals(4, headers.length());
		// Each row has one relationIssues entry per headerData key, in that order. Row 1 is
		// SHOP-2, level 1 under SHOP-1 even in the line view.
		JSONArray rows = new JSONObject(get(matrix + "type=row_line_req&headerData=SHOP-4,SHOP-5")).getJSONArray("issues");
		JSONObject limits = rows.getJSONObject(1);
		assertEquals("SHOP-2", limits.getString("key"));
		assertEquals(1, limits.getInt("level"));
		// SHOP-2 has no link to SHOP-4, so that cell carries no relationState at all.
		assertFalse(limits.getJSONArray("relationIssues").getJSONObject(0).has("relationState"));
		// SHOP-2 against SHOP-5 gives SHOP-5's state Failed, the bug SHOP-7 that names both, and
		// the plan SHOP-8 that lists SHOP-5.
		JSONObject cell = limits.getJSONArray("relationIssues").getJSONObject(1);
		assertEquals("Failed", cell.getString("relationState"));
		assertEquals("SHOP-7", cell.getJSONArray("bugs").getJSONObject(0).getString("key"));
		assertEquals("SHOP-8", cell.getJSONArray("testPlans").getJSONObject(0).getString("key"));
		// With row_tree_tc the roles swap: test cases are rows and the requirement keys in
		// headerData are the columns.
		JSONObject tcRow = new JSONObject(get(matrix + "type=row_tree_tc&parentKey=root&headerData=SHOP-1,SHOP-2")).getJSONArray("issues").getJSONObject(0);
		assertEquals("SHOP-4", tcRow.getString("key"));
		assertEquals("Passed", tcRow.getJSONArray("relationIssues").getJSONObject(0).getString("relationState"));
		// Row 1 is SHOP-5. With tpstatus=open its plan SHOP-8 is kept and shows the state Failed.
		assertEquals("Failed", new JSONObject(get(matrix + "type=row_tree_tc&parentKey=root&headerData=SHOP-2&tpstatus=open")).getJSONArray("issues")
				.getJSONObject(1).getJSONArray("relationIssues").getJSONObject(0).getJSONArray("testPlans").getJSONObject(0).getString("state"));
		// With tpstatus=closed the same cell has no testPlans, so this filter drops SHOP-8.
		assertFalse(new JSONObject(get(matrix + "type=row_tree_tc&parentKey=root&headerData=SHOP-2&tpstatus=closed")).getJSONArray("issues")
				.getJSONObject(1).getJSONArray("relationIssues").getJSONObject(0).has("testPlans"));
		// A user without permission gets an empty body here, not a JSON error as some of the other
		// servlets give.
		assertEquals("", get(matrix.replace("admin", "olaf") + "type=header_tc"));
	}

	@Test
	public void theDetailsOfAnUnassignedBug() throws Exception {
		JSONObject info = new JSONObject(get(servlet + "traceability?os_username=admin&type=info&issueKey=SHOP-7")).getJSONObject("issueInfo");
		// An unassigned issue gives an empty string as assignee, not null or a missing key.
		assertEquals("", info.getString("assignee"));
		assertEquals(0, info.getInt("bugs"));
	}

	@Test
	public void theReleasePlanningBoardGroupsTestCasesByState() throws Exception {
		// Grouped by test case state, column 0 holds SHOP-6, which has no state, column 2 is
		// Failed with SHOP-5, and column 3 holds the Passed SHOP-4.
		JSONArray columns = new JSONObject(get(servlet + "releasePlanning?os_username=admin&type=tc&project=SHOP&order=testcasestate")).getJSONArray("header");
		assertTrue(columns.getJSONObject(0).getJSONArray("issues").toString().contains("\"issuekey\":\"SHOP-6\""));
		assertEquals("Failed", columns.getJSONObject(2).getString("name"));
		assertTrue(columns.getJSONObject(2).getJSONArray("issues").toString().contains("\"issuekey\":\"SHOP-5\""));
		assertTrue(columns.getJSONObject(3).getJSONArray("issues").toString().contains("\"issuekey\":\"SHOP-4\""));
		// SHOP-4 is in no suite and lands in the first column when the board groups by suite.
		columns = new JSONObject(get(servlet + "releasePlanning?os_username=admin&type=tc&project=SHOP&order=testsuite")).getJSONArray("header");
		assertTrue(columns.getJSONObject(0).getJSONArray("issues").toString().contains("\"issuekey\":\"SHOP-4\""));
		assertEquals("{\"error\":\"No permission!\"}", get(servlet + "releasePlanning?os_username=olaf&type=tc&project=SHOP&order=testcasestate"));
	}

	@Test
	public void corkBoardItemsAreAddedListedAndDeleted() throws Exception {
		String board = servlet + "corkBoard?os_username=tina&project=SHOP&release=1&";
		// id=new makes a new item; the reply carries its id and a tag naming the user.
		JSONObject added = new JSONObject(get(board + "action=s&id=new&text=Check+the+limits"));
		assertTrue(added.getString("tag").startsWith("by tina on "));
		// Keeps the two items from being made in the same millisecond.
		Thread.sleep(2);
		get(board + "action=s&id=new&text=Second");
		JSONArray items = new JSONObject(get(board)).getJSONArray("corkBoards");
		assertEquals(2, items.length());
		assertEquals("Check the limits", items.getJSONObject(0).getString("text"));
		// Deleting answers with the id that was removed.
		assertEquals(added.getString("id"), new JSONObject(get(board + "action=d&id=" + added.getString("id"))).getString("id"));
		items = new JSONObject(get(board)).getJSONArray("corkBoards");
		assertEquals(1, items.length());
		assertEquals("Second", items.getJSONObject(0).getString("text"));
		// A release with no items gives an empty object, not an empty corkBoards array.
		assertEquals("{}", get(board.replace("release=1", "release=2")));
		get(board.replace("release=1", "release=10") + "action=s&id=new&text=Next+release");
		// The item saved for release 10 does not show under release 1, so the release is matched
		// as a whole value and not by prefix.
		assertEquals(1, new JSONObject(get(board)).getJSONArray("corkBoards").length());
	}

	@Test
	public void favouriteFiltersAndTheFilterPickers() throws Exception {
		JSONObject filter = new JSONObject(get(servlet + "filters?os_username=admin")).getJSONArray("filters").getJSONObject(0);
		assertEquals("Shop issues", filter.getString("name"));
		assertEquals("project = SHOP", filter.getString("query"));
		JSONObject pick = new JSONObject(get(servlet + "projectParameters?os_username=admin&action=pick&project=SHOP"));
		// The release at index 1 is version 1.0, while the first assignee entry is "All".
		assertEquals("1.0", pick.getJSONArray("releases").getJSONObject(1).getString("display"));
		assertEquals("All", pick.getJSONArray("assignees").getJSONObject(0).getString("display"));
		assertEquals("SHOP", pick.getString("projectKey"));
		assertEquals("{\"error\":\"No permission!\"}", get(servlet + "filters?os_username=olaf"));
	}

	@Test
	public void panelSizesAreKeptPerUserAndAnUnknownTypeResetsThem() throws Exception {
		get(servlet + "preferences?os_username=tina&type=cb&height=300&width=500");
		// Reads tina's stored preferences directly, so the test sees what the servlet wrote
		// without going through the dashboard.
		Preferences prefs = Components.get(UserPreferencesManager.class).getPreferences(host.getStore().getUser("tina"));
		assertEquals("300", prefs.getString("g2g.release.dashboard.cb.height"));
		assertEquals("500", prefs.getString("g2g.release.dashboard.cb.width"));
		get(servlet + "preferences?os_username=tina&type=all");
		// The same prefs object now gives null, so type=all removed the stored sizes.
		assertEquals(null, prefs.getString("g2g.release.dashboard.cb.height"));
	}

	@Test
	public void theDefectsOfATestCase() throws Exception {
		JSONObject defects = new JSONObject(get(servlet + "defectGrabber?os_username=admin&key=SHOP-5"));
		assertEquals("SHOP-7", defects.getJSONArray("issues").getJSONObject(0).getString("key"));
		assertEquals("Open", defects.getJSONArray("issues").getJSONObject(0).getJSONObject("status").getString("name"));
		// A test case without bugs gives an empty issues array, not a missing key.
		assertEquals(0, new JSONObject(get(servlet + "defectGrabber?os_username=admin&key=SHOP-4")).getJSONArray("issues").length());
	}

	@Test
	public void theBoardMovesAStatusAndEditsFields() throws Exception {
		String move = servlet + "issueWorkflow?os_username=admin&issueKey=SHOP-9&fromStatus=1&toStatus=3";
		assertEquals("{\"result\":\"true\"}", get(move));
		// The second identical move fails because SHOP-9 is no longer in status 1.
		assertTrue(get(move).contains("\"result\":\"false\""));
		String edit = servlet + "issueFieldExchange?os_username=admin&issueKey=SHOP-9&";
		// Priority 2 is shown as Critical on the issue page below.
		assertEquals("{\"result\":\"true\"}", get(edit + "type=priority&from=&to=2"));
		// The second version is taken by index from the same collection as at 48, so toggling it
		// on gives "1.0, 2.0".
		String version2 = host.getStore().getProject("SHOP").getVersions().toArray(new com.atlassian.jira.project.version.Version[0])[1].getId().toString();
		get(edit + "type=toggleVersion&to=" + version2);
		get(edit + "type=testcasestate&to=3");
		assertTrue(get(edit + "type=testcasestate&to=9").contains("This test case state does not exist."));
		// The suite must exist in SHOP's container before the board can put SHOP-9 into it.
		post("/secure/TestSuitesMgt.jspa", "selectContainer=Project&oldContainer=Project&containerContentKey=SHOP&act=c&summary=Board");
		get(edit + "type=testsuite&to=Board");
		// Tags are stripped and whitespace is collapsed, so each label and its value read as one
		// phrase such as "Status In Progress".
		String page = get("/browse/SHOP-9?os_username=admin").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ");
		assertTrue(page.contains("Status In Progress"));
		assertTrue(page.contains("Priority Critical"));
		assertTrue(page.contains("Fix versions 1.0, 2.0"));
		assertTrue(page.contains("Test Case State Passed"));
		assertTrue(page.contains("Test Suite Board"));
		// A suite that is not one of the issue's project is refused with an error, not created.
		assertTrue(get(edit + "type=testsuite&to=Unknown").contains("The test suite is not one of the issue's project."));
	}
}

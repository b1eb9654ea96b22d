/*
 * Drives the plugin's custom fields through the create and edit screens of a configured host that
 * holds a licence. It then checks what the fields stored, through SynapseUtil, the issue property
 * sets, the Active Objects services and the rendered pages. req, tc and run hold the ids of the
 * configured requirement, test case and test run issue types. Each test makes its own issues, so
 * no key is assumed, and tests that change the advanced settings set them back at the end. The
 * testSteps and test servlets are called by path, so they run as admin.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.SERVLETS;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.edit;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.find;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.post;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.saveSettings;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.TestStep;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.ao.service.TestStepsFieldService;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import jirastandin.Components;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issues created and edited with the plugin's fields, and the two field servlets, licensed. */
public class CustomFieldsTest {
	private static String req;
	private static String tc;
	private static String run;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.start(null);
		SynapseTestHost.configure();
		SynapseTestHost.license(true);
		// Read after configure, since the types exist only once the configuration has created
		// them.
		req = SynapseUtil.getRequirementDefaultIssueType().getId();
		tc = SynapseUtil.getTestCaseIssueType().getId();
		run = SynapseUtil.getTestRunIssueType().getId();
	}

	@Test
	public void requirementFieldKeepsTheRequirementsTestCasesInStep() throws Exception {
		String login = create(req, "Login");
		// The requirement field is set on the test case by field id; the requirement's test case
		// field then lists the test, so the link is kept on both issues.
		String test = create(tc, "Login works", id(SynapseUtil.getRequirementField()), login);
		assertEquals(Arrays.asList(test), values(login, SynapseUtil.getTestCaseField()));
		String page = get("/browse/" + test);
		// The test's page shows the requirement as a link followed by its summary, with no licence
		// message.
		assertTrue(page.contains("/browse/" + login + "\">" + login + "</a> Login"));
		assertFalse(page.contains("license"));

		// -1 empties the requirement field, and the back reference on the requirement goes with
		// it.
		edit(test, id(SynapseUtil.getRequirementField()), "-1");
		assertEquals(Arrays.asList(), values(login, SynapseUtil.getTestCaseField()));
	}

	@Test
	public void testCaseFieldKeepsRequirementsInStepAndHandlesSubtests() throws Exception {
		String logout = create(req, "Logout");
		String test = create(tc, "Logout works");
		// This time the link is set from the requirement's side.
		edit(logout, id(SynapseUtil.getTestCaseField()), test);
		assertEquals(Arrays.asList(logout), values(test, SynapseUtil.getRequirementField()));

		// Subtests and their deletion stay on until the settings are switched off at the end of
		// this test.
		saveSettings("useSubtests=on&deleteSubtests=on");
		// parentIssueKey makes the subtest a sub-task of the test case.
		String subtest = create(SynapseUtil.getSubtestIssueType().getId(), "Logout works, run 1", "parentIssueKey", test);
		String plan = create(run, "Run 1", id(SynapseUtil.getTestCaseField()), subtest);
		// A plan given only the subtest lists the subtest's parent test case instead.
		assertEquals(Arrays.asList(test), values(plan, SynapseUtil.getTestCaseField()));
		// Listing the subtest and then dropping it from the plan makes the plugin delete the
		// subtest, since deleteSubtests is on.
		edit(plan, id(SynapseUtil.getTestCaseField()), test + ", " + subtest);
		edit(plan, id(SynapseUtil.getTestCaseField()), test);
		// The deletion may finish after the edit returns, so it is awaited for up to 50 checks 100
		// ms apart, about 5 seconds.
		for (int i = 0; i < 50 && issue(subtest) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(issue(subtest));
		saveSettings("useSubtests=off&deleteSubtests=off");
	}

	@Test
	public void testSuiteFieldOffersTheProjectsSuites() throws Exception {
		// The suite is created directly through the service in this JVM, for project DEMO.
		new TestSuiteServiceImpl().createTestSuite("Smoke", "Project", "DEMO");
		// The create form for a test case in DEMO is read to find the suite's option value; the
		// project id comes from a new requirement, which is created in DEMO.
		String form = get("/secure/CreateIssue.jspa?pid=" + issue(create(req, "Search")).getProjectObject().getId() + "&issuetype=" + tc);
		// find takes the value of the checkbox labelled Smoke, so the suite's id is never assumed.
		String test = create(tc, "Search works", id(SynapseUtil.getTestSuiteField()), find(form, "value=\"(\\d+)\"/> Smoke"));
		assertEquals(Arrays.asList("Smoke"), values(test, SynapseUtil.getTestSuiteField()));
		assertTrue(get("/secure/EditIssue.jspa?key=" + test).contains("checked=\"checked\"/> Smoke"));
	}

	@Test
	public void parentRequirementKeepsTheParentLinks() throws Exception {
		String accounts = create(req, "Accounts");
		String security = create(req, "Security");
		// Naming a parent requirement creates an inward Parent link from that issue.
		String reset = create(req, "Password reset", id(SynapseUtil.getParentRequirementField()), accounts);
		assertEquals(Arrays.asList(accounts), parents(reset));
		// Editing replaces the link rather than adding a second one, so only security remains.
		edit(reset, id(SynapseUtil.getParentRequirementField()), security);
		assertEquals(Arrays.asList(security), parents(reset));
		assertTrue(get("/browse/" + reset).contains(security + "</a> Security"));
	}

	@Test
	public void theRequirementFieldLinksTheParentsOfItsRequirements() throws Exception {
		String payments = create(req, "Payments");
		String refunds = create(req, "Refunds", id(SynapseUtil.getParentRequirementField()), payments);
		String test = create(tc, "Refund works", id(SynapseUtil.getRequirementField()), refunds);
		// The test case page shows the requirement's parent before it, followed by &gt;, the
		// escaped > separator.
		assertTrue(get("/browse/" + test).contains("/browse/" + payments + "\">" + payments + "</a> &gt; "));
	}

	@Test
	public void testCaseStateWritesTheStatePerRequirementAndPlan() throws Exception {
		String export = create(req, "Export");
		// The state is set as JSON: the state, and the requirement and plan it applies to, here
		// neither.
		String test = create(tc, "Export works", id(SynapseUtil.getRequirementField()), export, id(SynapseUtil.getTestCaseStateField()),
				"{\"state\":\"In Progress\",\"req\":\"\",\"reqStart\":false,\"tp\":\"\",\"tpStart\":false}");
		String plan = create(run, "Run 2", id(SynapseUtil.getTestCaseField()), test);
		// The edit screen offers the states as HTML-escaped JSON, and one of them is Can't Test.
		assertTrue(get("/secure/EditIssue.jspa?key=" + test).contains("{&quot;state&quot;:&quot;Can't Test&quot;,"));
		// This change sets tpStart to true, and the plan's workflow status is then checked below
		// as In Progress.
		edit(test, id(SynapseUtil.getTestCaseStateField()), "{\"state\":\"Failed\",\"req\":\"\",\"reqStart\":false,\"tp\":\"\",\"tpStart\":true}");
		assertEquals("Failed", issue(test).getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		Long id = issue(test).getId();
		// The state is also kept in two property sets of the test case, one keyed by requirement
		// key and one by plan key.
		assertEquals("Failed", SynapseUtil.getPropertySetForId(id, "com.zalviria.testcase2requirement").getString(export));
		assertEquals("Failed", SynapseUtil.getPropertySetForId(id, "com.zalviria.testcase2testplan").getString(plan));
		assertEquals("In Progress", issue(plan).getStatusObject().getName());
		// The change is added to the results field as a line that names the old and the new state.
		assertTrue(results(test).endsWith("Test case state changed from In Progress to Failed"));
	}

	@Test
	public void savingTheEditScreenAsShownKeepsTheStateAndAddsNoResult() throws Exception {
		String test = create(tc, "Upload works", id(SynapseUtil.getTestCaseStateField()), "In Progress");
		// The selected option's value is HTML-escaped, so &quot; is turned back into a quote
		// before it is posted unchanged.
		String shown = find(get("/secure/EditIssue.jspa?key=" + test), "<option value=\"([^\"]*)\" selected=\"selected\">In Progress<");
		edit(test, "summary", "Upload works well", id(SynapseUtil.getTestCaseStateField()), shown.replace("&quot;", "\""));
		// Saving the same state alongside a summary change writes nothing into the results field,
		// which stays null.
		assertNull(results(test));
	}

	@Test
	public void stepsAreKeptInActiveObjectsWithTheRolledUpState() throws Exception {
		// Steps are given as JSON and stored by the service under the issue id.
		String test = create(tc, "Import works", id(SynapseUtil.getTestCaseStepsField()),
				"{\"steps\":[{\"name\":\"Open\",\"description\":\"Open the file\",\"expected\":\"Rows shown\"}]}");
		TestStepsFieldService steps = Components.get(TestStepsFieldService.class);
		TestStep[] stored = steps.getSteps(issue(test).getId());
		assertEquals("Open", stored[0].getName());
		// The first step carries its stored ID, so it is updated rather than duplicated; the
		// second has no id and is added.
		String value = "{\"steps\":[{\"id\":" + stored[0].getID() + ",\"name\":\"Open\",\"state\":\"Passed\"},"
				+ "{\"name\":\"Check\",\"description\":\"Sum the rows\",\"expected\":\"Totals\",\"actual\":\"None\",\"state\":\"Failed\"}]}";
		// The servlet answers an empty errors list when it succeeds.
		assertEquals("{\"errors\":[]}", post(SERVLETS + "testSteps", "issueKey=" + test + "&fieldValue=" + URLEncoder.encode(value, "UTF-8")));
		stored = steps.getSteps(issue(test).getId());
		assertEquals(Arrays.asList("Open:Passed", "Check:Failed"), Arrays.asList(stored[0].getName() + ":" + stored[0].getState(),
				stored[1].getName() + ":" + stored[1].getState()));
		// One failed step beside a passed one makes the test case state Failed.
		assertEquals("Failed", issue(test).getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		assertTrue(get("/browse/" + test).contains("Name: Check - Description: Sum the rows - Expected : Totals - Actual :None - State :Failed"));
	}

	@Test
	public void resultsAreDatedAndCopiedToOpenTestRuns() throws Exception {
		String test = create(tc, "Print works");
		String plan = create(run, "Run 3", id(SynapseUtil.getTestCaseField()), test);
		edit(test, id(SynapseUtil.getTestCaseResultsField()), "Printed 3 pages");
		edit(test, id(SynapseUtil.getTestCaseResultsField()), "Printed <4> pages");
		// Each entry opens with a line giving the date and time, the user and the fix versions.
		String header = "<div style='font-size: smaller'>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d by Administrator\\(admin\\), fix versions: None</div>";
		// Two edits give two entries, separated by two <br/> tags, and the value is escaped, e.g.
		// <4> is stored as &lt;4&gt;.
		assertTrue(results(test), results(test).matches(header + "Printed 3 pages<br/><br/>" + header + "Printed &lt;4&gt; pages"));
		// The plan's property set keeps only the last raw entry, under the test case key.
		assertEquals("Printed <4> pages", SynapseUtil.getPropertySetForId(issue(plan).getId(), "com.zalviria.synapse.testrundataresults").getText(test));
	}

	@Test
	public void testRunStateFollowsTheSnapshotsOfAClosedRun() throws Exception {
		// Here the state is given as plain text rather than JSON.
		String test = create(tc, "Pay works", id(SynapseUtil.getTestCaseStateField()), "Passed");
		String plan = create(run, "Run 4", id(SynapseUtil.getTestCaseField()), test);
		CustomField state = SynapseUtil.getTestRunStateField();
		assertEquals("In Progress", issue(plan).getCustomFieldValue(state));
		// A snapshot of the test case is stored for the plan directly, before the workflow action
		// closes the plan.
		Components.get(TestCaseSnapshotService.class).store(issue(test), issue(plan));
		SynapseTestHost.transition(plan, 2);
		assertEquals("Closed", issue(plan).getStatusObject().getName());
		// Once the plan is closed, its run state comes from the snapshot, Passed here.
		assertEquals("Passed", issue(plan).getCustomFieldValue(state));
		assertTrue(get("/browse/" + plan).contains("Passed"));
	}

	@Test
	public void commentsAreKeptPerTestAndAnEmptyOneIsNotStored() throws Exception {
		// The test servlet is addressed by issue id and test name; T1 and T2 are separate comment
		// lists on one issue.
		String test = SERVLETS + "test?issueId=" + issue(create(req, "Audit")).getId() + "&test=T1";
		assertTrue(post(test + "&type=comment", "text=Checked+the+log").contains("\"author\":\"admin\""));
		// An empty text answers {} and adds no comment, so the load below still finds exactly one.
		assertEquals("{}", post(test + "&type=comment", "text="));
		String comments = get(test + "&type=load");
		assertTrue(comments, comments.matches("\\{\"comments\":\\[\\{\"author\":\"admin\",\"date\":\"[^\"]+\",\"text\":\"Checked the log\"}]}"));
		// A test with no comments loads as {}.
		assertEquals("{}", get(test.replace("T1", "T2") + "&type=load"));
	}

	@Test
	public void theTestFieldThatAnAdminAddsTakesCommentsInItsView() throws Exception {
		// An admin adds a field of the plugin's test_field type; a 302 means the page accepted it.
		assertEquals(302, send("/secure/admin/ViewCustomFields.jspa", "name=Test&type=com.zalviria.jira.plugin.synapse:test_field").code);
		String field = find(get("/secure/admin/ViewCustomFields.jspa"), "<td>(customfield_\\d+)</td><td>Test</td>");
		// The value Restore names the test in the field's view.
		String page = get("/browse/" + create(req, "Backup", field, "Restore"));
		// The view holds a form that posts to the test servlet by its whole URL; the hidden
		// issueId and test inputs are read from it.
		assertTrue(page.contains("method=\"post\" action=\"" + SynapseTestHost.servlet + "test\">"));
		String test = "issueId=" + find(page, "name=\"issueId\" value=\"(\\d+)\"/><input type=\"hidden\" name=\"test\" value=\"Restore\"") + "&test=Restore";
		assertTrue(post(SERVLETS + "test", "type=comment&text=Restored&" + test).contains("\"text\":\"Restored\""));
		assertTrue(get(SERVLETS + "test?type=load&" + test).contains("\"text\":\"Restored\""));
	}

	private static String id(CustomField field) {
		return field.getId();
	}

	private static List<String> values(String key, CustomField field) {
		// A null collection counts as empty. Values become strings and pass through a HashSet, so
		// duplicates and order are lost, and every comparison above is against an empty or
		// one-element list.
		Collection<?> values = SynapseUtil.getStringCollectionFromCustomField(issue(key), field);
		List<String> list = new ArrayList<String>();
		for (Object value : values == null ? new ArrayList<Object>() : values) {
			list.add(value.toString());
		}
		return new ArrayList<String>(new HashSet<String>(list));
	}

	private static String results(String key) {
		// Null while the results field has never been written.
		return (String) issue(key).getCustomFieldValue(SynapseUtil.getTestCaseResultsField());
	}

	private static List<String> parents(String key) {
		List<String> parents = new ArrayList<String>();
		// Only inward links of the Parent type count, and their source is the parent, e.g.
		// accounts for reset once reset names accounts as its parent.
		for (IssueLink link : com.zalviria.jira.plugin.synapse.JiraComponentCache.getIssueLinkManager2().getInwardLinks(issue(key).getId())) {
			if (link.getLinkTypeId().toString().equals(SynapseUtil.getParentLinkId())) {
				parents.add(link.getSourceObject().getKey());
			}
		}
		return parents;
	}
}

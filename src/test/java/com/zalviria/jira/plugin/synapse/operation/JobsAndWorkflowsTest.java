package com.zalviria.jira.plugin.synapse.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jirastandin.Components;
import jirastandin.Start;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs A3, A9, A10, E1, E2, E3, F16 and the subtest deletion of B2, from the start: the plugin
 * configured (A1), the sample project created (A3), and a project QA on the sample's automatic
 * workflow scheme (Test Case Automatic workflow, Test Plan workflow).
 */
public class JobsAndWorkflowsTest {
	private static final String WORKFLOWS = "/secure/admin/workflows/ListWorkflows.jspa";
	private static final int START_PROGRESS = 11, CLOSE = 21, FAIL = 12;
	private static Start host;
	private static String tcField, stateField, testCaseType, testPlanType;

	@BeforeClass
	public static void start() throws Exception {
		host = Start.start(0, null);
		host.getStore().addUser("tess", "Tess", "tess@localhost", "jira-users");
		assertEquals(302, send("/secure/SYNAPSEConfig.jspa", "reqId=-1&reqName=Requirement&tcId=-1&tcName=Test+Case&trId=-1&trName=Test+Plan"
				+ "&bugId=1&subReqId=-1&subReqName=SubRequirement&subTestId=-1&subTestName=SubTest&issueLinkType=-1&issueLinkTypeName=Parent"
				+ "&issueLinkTypeOutwards=is+Parent+of&issueLinkTypeInwards=is+Child+of").code);
		Components.get(ThirdPartyPluginLicenseStorageManager.class).licenseForTest(new PluginLicense() {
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
		assertTrue(send("/secure/SYNAPSEConfig!createTP.jspa", null).body.contains("Done."));
		host.getStore().addProject("QA", "Quality", "admin");
		long scheme = Components.get(WorkflowSchemeManager.class).getSchemeObject("synapseRT Automatic Scheme").getId();
		assertEquals(302, send(WORKFLOWS, "do=assign&project=QA&scheme=" + scheme).code);
		tcField = SynapseUtil.getTestCaseField().getId();
		stateField = SynapseUtil.getTestCaseStateField().getId();
		testCaseType = SynapseUtil.getTestCaseIssueType().getId();
		testPlanType = SynapseUtil.getTestRunIssueType().getId();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void sampleProjectComesWithItsWorkflowsAndGoes() throws Exception {
		String workflows = send(WORKFLOWS, null).body;
		assertTrue(workflows.contains("{" + testCaseType + "=Test Case Automatic workflow, " + testPlanType + "=Test Plan workflow, 0=jira}"));
		assertTrue(workflows.contains("Test Case Manual workflow"));
		assertTrue(send("/browse/SYNAPSE", null).body.contains("SYNAPSE-24"));
		assertTrue(send("/browse/SYNAPSE-13", null).body.contains("value=\"Pass\""));
		assertTrue(send("/secure/SYNAPSEConfig!deleteTP.jspa", null).body.contains("Done."));
		assertEquals(404, send("/browse/SYNAPSE", null).code);
		assertEquals(404, send("/browse/SYNAPSE-13", null).code);
	}

	@Test
	public void jobsAreListedCancelledAndDeleted() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		final boolean[] ran = new boolean[1];
		OperationQueue.getInstance().enqueueOperation(new Operation("busy") {
			public void run() {
				try {
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		OperationQueue.getInstance().enqueueOperation(new Operation("waiting") {
			public void run() {
				ran[0] = true;
			}
		});
		String jobs = send("/secure/JobManagement.jspa", null).body;
		assertTrue(jobs.contains("<td>waiting</td><td>Pending</td>"));
		assertEquals(200, send("/secure/JobManagement!cancelJob.jspa?jobId=waiting", null).code);
		assertEquals(200, send("/secure/JobManagement!cancelJob.jspa?jobId=no_such_job", null).code);
		assertTrue(send("/secure/JobManagement.jspa", null).body.contains("<td>waiting</td><td>Cancelled</td>"));
		release.countDown();
		waitFor("busy");
		assertFalse(ran[0]);
		assertEquals(200, send("/secure/JobManagement!deleteJobComplete.jspa", null).code);
		assertFalse(send("/secure/JobManagement.jspa", null).body.contains("busy"));
		assertTrue(send("/secure/JobManagement.jspa?os_username=tess", null).body.contains("You do not have permission"));
	}

	@Test
	public void aFailTransitionSetsTheStateAndTheFunctionScreensKeepTheChosenOne() throws Exception {
		String testCase = create(testCaseType, "Login fails", "");
		assertEquals(302, send("/secure/WorkflowUIDispatcher.jspa?id=" + id(testCase) + "&action=" + FAIL, "").code);
		String page = send("/browse/" + testCase, null).body;
		assertTrue(page.contains("<td id=\"status-val\">Failed</td>") && page.contains("<span class=\"state\">Failed</span>"));

		String manual = WORKFLOWS + "?workflow=Test+Case+Manual+workflow";
		assertTrue(send(manual + "&action=11&add=change-testcase-state-function", null).body.contains("<option value=\"Can't Test\" >"));
		assertEquals(302, send(WORKFLOWS, "do=add&workflow=Test+Case+Manual+workflow&action=11&module=change-testcase-state-function&testcasestateid=Passed").code);
		assertTrue(send(manual, null).body.contains("Sets the Test Case State to <b>Passed</b>"));
		assertTrue(send(manual + "&action=11&edit=3", null).body.contains("<option value=\"Passed\" selected>"));
	}

	@Test
	public void startingARunAssignsSubtestsAndClosingItKeepsTheirStates() throws Exception {
		List<String> subtests = new ArrayList<String>();
		String plan = runWithSubtests(subtests);
		assertTrue(send("/browse/" + subtests.get(0), null).body.contains("SubTest"));
		for (String subtest : subtests) {
			assertEquals(302, send("/secure/EditIssue.jspa", "id=" + id(subtest) + "&summary=s&" + stateField + "=Passed").code);
		}
		assertEquals(302, send("/secure/WorkflowUIDispatcher.jspa?id=" + id(plan) + "&action=" + CLOSE, "").code);
		waitFor("create_snapshots_" + id(plan));
		send("/secure/EditIssue.jspa", "id=" + id(subtests.get(0)) + "&summary=s&" + stateField + "=Failed");
		String runState = SynapseUtil.getTestRunStateField().getId();
		assertTrue(send("/browse/" + plan, null).body.contains("<td id=\"" + runState + "-val\">\nPassed"));

		TestCaseSnapshotService snapshots = Components.get(TestCaseSnapshotService.class);
		JSONArray started = ServiceFactory.getInstance().getTestPlanOperationService().deleteSubtests(
				JiraComponentCache.getIssueManager2().getIssueObject(plan), host.getStore().getUser("admin"), Components.get(ThirdPartyPluginLicenseStorageManager.class), snapshots);
		assertEquals("delete_subtests_" + id(plan), started.getString(0));
		waitFor(started.getString(0));
		assertEquals(404, send("/browse/" + subtests.get(0), null).code);
		String closed = send("/browse/" + plan, null).body;
		assertTrue(!closed.contains(subtests.get(1)) && closed.contains(subtests.get(2)) && closed.contains(subtests.get(3)));
		assertEquals("", ServiceFactory.getInstance().getTestPlanOperationService().deleteSubtests(
				JiraComponentCache.getIssueManager2().getIssueObject(plan), host.getStore().getUser("admin"), Components.get(ThirdPartyPluginLicenseStorageManager.class), snapshots).getString(0));
	}

	@Test
	public void aSubtestRemovedFromARunIsDeleted() throws Exception {
		List<String> subtests = new ArrayList<String>();
		String plan = runWithSubtests(subtests);
		send("/secure/EditIssue.jspa", "id=" + id(plan) + "&summary=run&" + tcField + "=" + option(plan, subtests.get(0)));
		waitFor("delete_unused_subtests_" + id(plan) + "_0");
		assertEquals(404, send("/browse/" + subtests.get(1), null).code);
		assertEquals(200, send("/browse/" + subtests.get(0), null).code);
		send("/secure/EditIssue.jspa", "id=" + id(plan) + "&summary=run&" + tcField + "=-1");
		waitFor("delete_unused_subtests_" + id(plan) + "_1");
		assertEquals(404, send("/browse/" + subtests.get(0), null).code);
	}

	@Test
	public void cleaningDeletesOnlySubtestsThatNoRunHolds() throws Exception {
		List<String> subtests = new ArrayList<String>();
		String plan = runWithSubtests(subtests);
		send("/secure/SYNAPSEConfig!saveAdvancedSettings.jspa", "useSubtests=on&deleteSubtests=off&fisheye=no");
		send("/secure/EditIssue.jspa", "id=" + id(plan) + "&summary=run&" + tcField + "=" + option(plan, subtests.get(0)));
		assertEquals(200, send("/browse/" + subtests.get(1), null).code);
		assertTrue(send("/secure/CleanSubtests.jspa", "").location.endsWith("/secure/SYNAPSEConfig.jspa"));
		waitFor("clean_subtests");
		assertEquals(404, send("/browse/" + subtests.get(1), null).code);
		assertEquals(200, send("/browse/" + subtests.get(0), null).code);
	}

	@Test
	public void aSuiteChangesStateAndStatusAsAnOperation() throws Exception {
		ServiceFactory.getInstance().getTestSuiteService().createTestSuite("Smoke", "Project", "QA");
		String suiteField = SynapseUtil.getTestSuiteField().getId();
		String first = create(testCaseType, "Smoke one", "");
		String option = find(send("/secure/EditIssue.jspa?id=" + id(first), null).body, "name=\"" + suiteField + "\" value=\"(\\d+)\"/> Smoke");
		send("/secure/EditIssue.jspa", "id=" + id(first) + "&summary=Smoke+one&" + suiteField + "=" + option);
		String second = create(testCaseType, "Smoke two", "&" + suiteField + "=" + option);
		String passed = JiraComponentCache.getConstantsManager2().getStatusByName("Passed").getId();
		long project = host.getStore().getProject("QA").getId();
		send("/plugins/servlet/com.zalviria.jira.plugin.synapse/testCase", "projectId=" + project + "&testSuite=Smoke&action=change&state=passed&status=" + passed);
		waitFor("QA_Smoke");
		for (String testCase : new String[] { first, second }) {
			String page = send("/browse/" + testCase, null).body;
			assertTrue(page.contains("<td id=\"status-val\">Passed</td>") && page.contains("<span class=\"state\">Passed</span>"));
		}
		assertEquals(first + "," + second, SynapseUtil.getPropertySetForId(1L, "com.zalviria.synapse.tc.change.status.true").getText("QA_Smoke"));
	}

	/** A test plan in QA with two new test cases, started, so that it holds a subtest of each; then the test cases. */
	private static String runWithSubtests(List<String> subtests) throws Exception {
		send("/secure/SYNAPSEConfig!saveAdvancedSettings.jspa", "useSubtests=on&deleteSubtests=on&fisheye=no");
		String one = create(testCaseType, "Case one", "");
		String two = create(testCaseType, "Case two", "");
		String plan = create(testPlanType, "Run", "&" + tcField + "=" + one + "," + two);
		assertEquals(302, send("/secure/WorkflowUIDispatcher.jspa?id=" + id(plan) + "&action=" + START_PROGRESS, "").code);
		waitFor("synapse_assignsubtests_" + plan);
		String page = send("/secure/EditIssue.jspa?id=" + id(plan), null).body;
		Matcher keys = Pattern.compile("value=\"\\d+\"/>(QA-\\d+)</li>").matcher(page);
		while (keys.find()) {
			subtests.add(keys.group(1));
		}
		assertEquals(2, subtests.size());
		assertTrue(send("/browse/" + subtests.get(0), null).body.contains(one));
		subtests.add(one);
		subtests.add(two);
		return plan;
	}

	private static String option(String plan, String key) throws IOException {
		return find(send("/secure/EditIssue.jspa?id=" + id(plan), null).body, "value=\"(\\d+)\"/>" + key + "<");
	}

	private static String create(String type, String summary, String fields) throws IOException {
		Reply reply = send("/secure/CreateIssue.jspa", "pid=" + host.getStore().getProject("QA").getId() + "&issuetype=" + type + "&summary="
				+ URLEncoder.encode(summary, "UTF-8") + fields);
		assertEquals(302, reply.code);
		return reply.location.substring(reply.location.lastIndexOf('/') + 1);
	}

	private static String id(String key) throws IOException {
		return find(send("/browse/" + key, null).body, "EditIssue.jspa\\?id=(\\d+)");
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	/** Waits until the job page lists the job as finished. */
	private static void waitFor(String job) throws Exception {
		for (int i = 0; i < 200 && !send("/secure/JobManagement.jspa", null).body.contains("<td>" + job + "</td><td>Finished</td>"); i++) {
			Thread.sleep(50);
		}
		assertTrue(job, send("/secure/JobManagement.jspa", null).body.contains("<td>" + job + "</td><td>Finished</td>"));
	}

	static final class Reply {
		int code;
		String body;
		String location;
	}

	/** GET (form null) or POST as admin, unless the path names another user. */
	private static Reply send(String path, String form) throws IOException {
		String url = host.getBaseUrl() + path + (path.contains("os_username") ? "" : (path.contains("?") ? "&" : "?") + "os_username=admin");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		Reply reply = new Reply();
		reply.code = c.getResponseCode();
		reply.location = c.getHeaderField("Location");
		try (InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			reply.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return reply;
	}
}

/*
 * The tests share one host started once in start(): the plugin configured and licensed, the
 * SYNAPSE sample built through the config action, and project QA assigned the sample's automatic
 * scheme, with the test case and state field ids kept in static fields. Tests that need a started
 * run call runWithSubtests, which creates a plan over two fresh test cases, fires the start
 * transition and waits for the subtest assignment job. The job tests hold the operation queue with
 * busy, so later jobs stay Pending while the page lists or cancels them, and waitFor blocks on a
 * job id before results are checked. Since every test shares the host, each creates its own issues
 * instead of relying on fixed keys.
 */
package com.zalviria.jira.plugin.synapse.operation;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.SERVLETS;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.createIn;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.edit;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.find;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.findAll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.host;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.post;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.redirect;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.saveSettings;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.send;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testPlanType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.transition;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jirastandin.Components;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The background jobs, workflows and subtest deletion, from the start: the plugin configured, the
 * sample project created, and a project QA on the sample's automatic
 * workflow scheme (Test Case Automatic workflow, Test Plan workflow).
 */
public class JobsAndWorkflowsTest {
	private static final String WORKFLOWS = "/secure/admin/workflows/ListWorkflows.jspa";
	/**
	 * Transition action ids passed to transition(); they belong to the workflows of the scheme
	 * assigned in start(), so they only fit issues in QA.
	 */
	private static final int START_PROGRESS = 11, CLOSE = 21, FAIL = 12;
	/**
	 * Set in start() after configure and used as form parameter names in the edit and createIn
	 * calls.
	 */
	private static String tcField, stateField;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.start(null);
		// A plain jira-users member, used at the end of jobsAreListedCancelledAndDeleted to show
		// that the job page refuses non-admins.
		host.getStore().addUser("tess", "Tess", "tess@localhost", "jira-users");
		SynapseTestHost.configure();
		SynapseTestHost.license(true);
		// The sample must exist before the next lines, because the automatic scheme is looked up
		// by name right after it.
		assertTrue(get("/secure/SYNAPSEConfig!createTP.jspa").contains("Done."));
		host.getStore().addProject("QA", "Quality", "admin");
		long scheme = Components.get(WorkflowSchemeManager.class).getSchemeObject("synapseRT Automatic Scheme").getId();
		// The workflow page answers a successful assign with a 302 redirect.
		assertEquals(302, send(WORKFLOWS, "do=assign&project=QA&scheme=" + scheme).code);
		tcField = SynapseUtil.getTestCaseField().getId();
		stateField = SynapseUtil.getTestCaseStateField().getId();
	}

	@Test
	public void sampleProjectComesWithItsWorkflowsAndGoes() throws Exception {
		String workflows = get(WORKFLOWS);
		// The page prints the scheme's map from issue type id to workflow, so this checks both
		// types and the 0 entry.
		assertTrue(workflows.contains("{" + testCaseType() + "=Test Case Automatic workflow, " + testPlanType() + "=Test Plan workflow, 0=jira}"));
		assertTrue(workflows.contains("Test Case Manual workflow"));
		assertTrue(get("/browse/SYNAPSE").contains("SYNAPSE-24"));
		assertTrue(get("/browse/SYNAPSE-13").contains("value=\"Pass\""));
		// Removing the sample leaves QA alone; the two 404s show that both the project and its
		// issues are gone.
		assertTrue(get("/secure/SYNAPSEConfig!deleteTP.jspa").contains("Done."));
		assertEquals(404, send("/browse/SYNAPSE", null).code);
		assertEquals(404, send("/browse/SYNAPSE-13", null).code);
	}

	@Test
	public void jobsAreListedCancelledAndDeleted() throws Exception {
		// Keeps the queue busy so that "waiting" is still Pending when the page is read and when
		// it is cancelled.
		CountDownLatch release = busy("busy");
		// A one-element array lets the anonymous operation record that it ran, which a local
		// boolean could not.
		final boolean[] ran = new boolean[1];
		OperationQueue.getInstance().enqueueOperation(new Operation("waiting") {
			public void run() {
				ran[0] = true;
			}
		});
		String jobs = get("/secure/JobManagement.jspa");
		assertTrue(jobs.contains("<td>waiting</td><td>Pending</td>"));
		assertEquals(200, send("/secure/JobManagement!cancelJob.jspa?jobId=waiting", null).code);
		// Cancelling an unknown id still answers 200 rather than an error.
		assertEquals(200, send("/secure/JobManagement!cancelJob.jspa?jobId=no_such_job", null).code);
		assertTrue(get("/secure/JobManagement.jspa").contains("<td>waiting</td><td>Cancelled</td>"));
		// Releasing busy lets the queue move on; the cancelled job must be skipped, so ran[0]
		// stays false.
		release.countDown();
		waitFor("busy");
		assertFalse(ran[0]);
		// Clears finished jobs from the list, so busy no longer appears.
		assertEquals(200, send("/secure/JobManagement!deleteJobComplete.jspa", null).code);
		assertFalse(get("/secure/JobManagement.jspa").contains("busy"));
		// os_username makes this request as tess, who is not an admin.
		assertTrue(get("/secure/JobManagement.jspa?os_username=tess").contains("You do not have permission"));
	}

	@Test
	public void aCleaningCancelledWhileItRunsStaysCancelled() throws Exception {
		// Gives the cleaning subtests to go through.
		runWithSubtests(new ArrayList<String>());
		// With the queue held, the cleaning queued by the redirect is still waiting, so
		// getOperationById finds it before it starts.
		CountDownLatch release = busy("busy_before_cleaning");
		redirect("/secure/CleanSubtests.jspa", "");
		Operation cleaning = OperationQueue.getInstance().getOperationById("clean_subtests");
		synchronized (cleaning) { // the cleaning waits at its first progress report until it is cancelled
			release.countDown();
			// Polls up to 500 × 10 ms, about 5 s, until the cleaning is working, so the cancel
			// reaches it while it runs and not while it is pending.
			for (int i = 0; i < 500 && !cleaning.isWork(); i++) {
				Thread.sleep(10);
			}
			assertEquals(200, send("/secure/JobManagement!cancelJob.jspa?jobId=clean_subtests", null).code);
		}
		// Waits up to 100 × 100 ms = 10 s for the finish date, so the status is read only after
		// the cleaning has ended.
		for (int i = 0; i < 100 && cleaning.getDateFinished() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(Operation.STATUS_CANCELLED, cleaning.getStatus());
	}

	@Test
	public void aFailTransitionSetsTheStateAndTheFunctionScreensKeepTheChosenOne() throws Exception {
		String testCase = createIn("QA", testCaseType(), "Login fails");
		transition(testCase, FAIL);
		String page = get("/browse/" + testCase);
		// Both the workflow status and the Test Case State field must show Failed.
		assertTrue(page.contains("<td id=\"status-val\">Failed</td>") && page.contains("<span class=\"state\">Failed</span>"));

		String manual = WORKFLOWS + "?workflow=Test+Case+Manual+workflow";
		// The add screen for the state function lists every state as an option.
		assertTrue(get(manual + "&action=11&add=change-testcase-state-function").contains("<option value=\"Can't Test\" >"));
		// A 302 means the function was saved on that action with Passed as its state.
		assertEquals(302, send(WORKFLOWS, "do=add&workflow=Test+Case+Manual+workflow&action=11&module=change-testcase-state-function&testcasestateid=Passed").code);
		assertTrue(get(manual).contains("Sets the Test Case State to <b>Passed</b>"));
		// Reopening the function's edit screen must preselect the saved state.
		assertTrue(get(manual + "&action=11&edit=3").contains("<option value=\"Passed\" selected>"));
	}

	@Test
	public void startingARunAssignsSubtestsAndClosingItKeepsTheirStates() throws Exception {
		List<String> subtests = new ArrayList<String>();
		// Holds the two subtests first and then the two original test cases, so indexes 0 and 1
		// are subtests and 2 and 3 are originals.
		String plan = runWithSubtests(subtests);
		assertTrue(get("/browse/" + subtests.get(0)).contains("SubTest"));
		for (String subtest : subtests) {
			// With every case Passed, the run state works out as Passed.
			edit(subtest, "summary", "s", stateField, "Passed");
		}
		transition(plan, CLOSE);
		// Closing queues a snapshot job named after the plan's id; waiting for it keeps the edit
		// below after the snapshots.
		waitFor("create_snapshots_" + issue(plan).getId());
		// This change after closing must not reach the run state, which still reads Passed from
		// the snapshot.
		edit(subtests.get(0), "summary", "s", stateField, "Failed");
		String runState = SynapseUtil.getTestRunStateField().getId();
		assertTrue(get("/browse/" + plan).contains("<td id=\"" + runState + "-val\">\nPassed"));

		TestCaseSnapshotService snapshots = Components.get(TestCaseSnapshotService.class);
		// The returned array's first entry is the id of the job it queued.
		JSONArray started = ServiceFactory.getInstance().getTestPlanOperationService().deleteSubtests(
				issue(plan), host.getStore().getUser("admin"), Components.get(ThirdPartyPluginLicenseStorageManager.class), snapshots);
		assertEquals("delete_subtests_" + issue(plan).getId(), started.getString(0));
		waitFor(started.getString(0));
		assertEquals(404, send("/browse/" + subtests.get(0), null).code);
		String closed = get("/browse/" + plan);
		// The deleted subtest leaves the closed plan, while the original test cases are still
		// listed.
		assertTrue(!closed.contains(subtests.get(1)) && closed.contains(subtests.get(2)) && closed.contains(subtests.get(3)));
		// A second call on the same plan gives an empty first entry, not a new job id.
		assertEquals("", ServiceFactory.getInstance().getTestPlanOperationService().deleteSubtests(
				issue(plan), host.getStore().getUser("admin"), Components.get(ThirdPartyPluginLicenseStorageManager.class), snapshots).getString(0));
	}

	@Test
	public void aSubtestRemovedFromARunIsDeleted() throws Exception {
		List<String> subtests = new ArrayList<String>();
		String plan = runWithSubtests(subtests);
		// Keeping only the first subtest's checkbox value drops the second subtest from the run.
		edit(plan, "summary", "run", tcField, option(plan, subtests.get(0)));
		// The job id ends in a counter per plan: _0 for this edit and _1 for the next.
		waitFor("delete_unused_subtests_" + issue(plan).getId() + "_0");
		assertEquals(404, send("/browse/" + subtests.get(1), null).code);
		assertEquals(200, send("/browse/" + subtests.get(0), null).code);
		// -1 empties the field, so the remaining subtest is deleted as well.
		edit(plan, "summary", "run", tcField, "-1");
		waitFor("delete_unused_subtests_" + issue(plan).getId() + "_1");
		assertEquals(404, send("/browse/" + subtests.get(0), null).code);
	}

	@Test
	public void cleaningDeletesOnlySubtestsThatNoRunHolds() throws Exception {
		List<String> subtests = new ArrayList<String>();
		String plan = runWithSubtests(subtests);
		// With deleteSubtests off, the subtest dropped below stays, and only the cleaning can
		// remove it.
		saveSettings("useSubtests=on&deleteSubtests=off&fisheye=no");
		edit(plan, "summary", "run", tcField, option(plan, subtests.get(0)));
		assertEquals(200, send("/browse/" + subtests.get(1), null).code);
		assertTrue(redirect("/secure/CleanSubtests.jspa", "").endsWith("/secure/SYNAPSEConfig.jspa"));
		waitFor("clean_subtests");
		// The subtest no run holds is gone, while the one still in the plan survives.
		assertEquals(404, send("/browse/" + subtests.get(1), null).code);
		assertEquals(200, send("/browse/" + subtests.get(0), null).code);
	}

	@Test
	public void aSuiteChangesStateAndStatusAsAnOperation() throws Exception {
		ServiceFactory.getInstance().getTestSuiteService().createTestSuite("Smoke", "Project", "QA");
		String suiteField = SynapseUtil.getTestSuiteField().getId();
		String first = createIn("QA", testCaseType(), "Smoke one");
		// The suite's checkbox value from the edit page, reused for the second test case.
		String option = find(get("/secure/EditIssue.jspa?id=" + issue(first).getId()), "name=\"" + suiteField + "\" value=\"(\\d+)\"/> Smoke");
		edit(first, "summary", "Smoke one", suiteField, option);
		String second = createIn("QA", testCaseType(), "Smoke two", suiteField, option);
		String passed = JiraComponentCache.getConstantsManager2().getStatusByName("Passed").getId();
		long project = host.getStore().getProject("QA").getId();
		// Changes state and status for every test case of the suite in QA as one job, named from
		// the project key and the suite.
		post(SERVLETS + "testCase", "projectId=" + project + "&testSuite=Smoke&action=change&state=passed&status=" + passed);
		waitFor("QA_Smoke");
		for (String testCase : new String[] { first, second }) {
			String page = get("/browse/" + testCase);
			assertTrue(page.contains("<td id=\"status-val\">Passed</td>") && page.contains("<span class=\"state\">Passed</span>"));
		}
		// The changed keys are stored under the job name, joined by commas in the order they were
		// created.
		assertEquals(first + "," + second, SynapseUtil.getPropertySetForId(1L, "com.zalviria.synapse.tc.change.status.true").getText("QA_Smoke"));
	}

	/** A test plan in QA with two new test cases, started, so that it holds a subtest of each; then the test cases. */
	private static String runWithSubtests(List<String> subtests) throws Exception {
		// Turns deleting on, so tests that need it off must save the settings again after this
		// call.
		saveSettings("useSubtests=on&deleteSubtests=on&fisheye=no");
		String one = createIn("QA", testCaseType(), "Case one");
		String two = createIn("QA", testCaseType(), "Case two");
		String plan = createIn("QA", testPlanType(), "Run", tcField, one + "," + two);
		transition(plan, START_PROGRESS);
		waitFor("synapse_assignsubtests_" + plan);
		// After the start the plan's test case field must list exactly two QA keys, the subtests;
		// the first one's page names its original.
		subtests.addAll(findAll(get("/secure/EditIssue.jspa?id=" + issue(plan).getId()), "value=\"\\d+\"/>(QA-\\d+)</li>"));
		assertEquals(2, subtests.size());
		assertTrue(get("/browse/" + subtests.get(0)).contains(one));
		subtests.add(one);
		subtests.add(two);
		return plan;
	}

	private static String option(String plan, String key) throws IOException {
		// The trailing < stops a key such as QA-1 from also matching QA-10.
		return find(get("/secure/EditIssue.jspa?id=" + issue(plan).getId()), "value=\"(\\d+)\"/>" + key + "<");
	}

	/** Queues a job that keeps the queue busy until the returned latch is counted down. */
	private static CountDownLatch busy(String job) {
		CountDownLatch release = new CountDownLatch(1);
		OperationQueue.getInstance().enqueueOperation(new Operation(job) {
			public void run() {
				try {
					// The 20 s limit frees the queue even when a test fails before counting the
					// latch down.
					release.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that await cleared.
					Thread.currentThread().interrupt();
				}
			}
		});
		return release;
	}
}

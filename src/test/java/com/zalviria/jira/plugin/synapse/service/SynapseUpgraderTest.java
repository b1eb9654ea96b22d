/*
 * Starts a host over upgrade-data.json, stores an old test suites value, creates 98 Tasks, then
 * configures with Task as the test case type, which queues the "upgrade" operation. The test
 * checks that the last issue is upgraded by the time the operation says it is finished, then that
 * it ends as Finished at 100% with the old key removed.
 */
package com.zalviria.jira.plugin.synapse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;

import org.junit.Test;

/** Saving the configuration over existing issues queues the "upgrade" operation, which upgrades them. */
public class SynapseUpgraderTest {

	@Test
	public void theUpgradeRunsOverTheExistingIssuesAndFinishes() throws Exception {
		SynapseTestHost.start("upgrade-data.json");
		// Set only so the upgrade has an old value to remove, which assertNull checks at the end.
		JiraComponentCache.getApplicationProperties2().setText(TestSuiteServiceImpl.oldTestSuitesKey, "<testsuites/>");
		// more than a page (50) of issues: Tasks DEMO-3 to DEMO-100, created (opening no issue page) before the configuration
		String task = "issuetype=3&summary=Case&pid=" + SynapseTestHost.host.getStore().getProject("DEMO").getId();
		for (int i = 3; i <= 100; i++) {
			SynapseTestHost.send("/secure/CreateIssue.jspa", task);
		}
		// existing issue types: New Feature (2) holds the requirements, Task (3) the test cases
		SynapseTestHost.configure(SynapseTestHost.CONFIG.replace("reqId=-1", "reqId=2").replace("tcId=-1", "tcId=3"));
		Operation upgrade = OperationQueue.getInstance().getOperationById("upgrade");
		// Yields for up to 10 s until isFinished, then checks DEMO-100 at once, before anything
		// else could upgrade it.
		for (long end = System.currentTimeMillis() + 10000; !upgrade.isFinished() && System.currentTimeMillis() < end;) {
			Thread.yield();
		}
		// Finished only once the last issue is upgraded
		assertEquals("In Progress", SynapseTestHost.issue("DEMO-100").getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		// Waits up to 50 × 100 ms = 5 s for the finish date before the status is read.
		for (int i = 0; i < 50 && upgrade.getDateFinished() == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(Operation.STATUS_FINISHED, upgrade.getStatus());
		assertEquals(100.0, upgrade.getPercent(), 0.0);
		assertEquals("In Progress", SynapseTestHost.issue("DEMO-2").getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		assertNull(JiraComponentCache.getApplicationProperties2().getText(TestSuiteServiceImpl.oldTestSuitesKey));
	}
}

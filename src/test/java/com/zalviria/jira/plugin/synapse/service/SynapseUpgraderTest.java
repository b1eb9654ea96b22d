package com.zalviria.jira.plugin.synapse.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;

import org.junit.Test;

/** Job A4: saving the configuration over existing issues queues the "upgrade" operation, which upgrades them. */
public class SynapseUpgraderTest {

	@Test
	public void theUpgradeRunsOverTheExistingIssuesAndFinishes() throws Exception {
		SynapseTestHost.start("upgrade-data.json");
		JiraComponentCache.getApplicationProperties2().setText(TestSuiteServiceImpl.oldTestSuitesKey, "<testsuites/>");
		// existing issue types: New Feature (2) holds the requirements, Task (3) the test cases
		SynapseTestHost.configure(SynapseTestHost.CONFIG.replace("reqId=-1", "reqId=2").replace("tcId=-1", "tcId=3"));
		Operation upgrade = OperationQueue.getInstance().getOperationById("upgrade");
		for (int i = 0; i < 50 && !upgrade.isFinished(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Operation.STATUS_FINISHED, upgrade.getStatus());
		assertEquals(100.0, upgrade.getPercent(), 0.0);
		assertEquals("In Progress", SynapseTestHost.issue("DEMO-2").getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		assertNull(JiraComponentCache.getApplicationProperties2().getText(TestSuiteServiceImpl.oldTestSuitesKey));
	}
}

package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.web.servlet.SynapseHost.connect;
import static com.zalviria.jira.plugin.synapse.web.servlet.SynapseHost.create;
import static com.zalviria.jira.plugin.synapse.web.servlet.SynapseHost.get;
import static com.zalviria.jira.plugin.synapse.web.servlet.SynapseHost.read;
import static com.zalviria.jira.plugin.synapse.web.servlet.SynapseHost.servlet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs F1, F3, F8, F18, F20: test cases added to a test plan as subtests, their states, the plan lists and statistics. */
public class TestPlanServletsTest {
	private static String project;

	@BeforeClass
	public static void start() throws Exception {
		SynapseHost.start();
		project = JiraComponentCache.getProjectManager2().getProjectObjByKey("DEMO").getId().toString();
	}

	/** A new test plan with the test cases added through F1; returns the plan key and the subtest keys. */
	private static List<String> planWith(String summary, String... testCases) throws Exception {
		List<String> keys = new ArrayList<String>();
		keys.add(create(SynapseHost.testPlanType(), summary));
		String answer = get(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + keys.get(0) + "&testCaseKey=" + String.join(",", testCases));
		Matcher success = Pattern.compile("<success>([A-Z]+-\\d+)</success>").matcher(answer);
		while (success.find()) {
			keys.add(success.group(1));
		}
		return keys;
	}

	private static String testCase(String summary) throws Exception {
		return create(SynapseHost.testCaseType(), summary, SynapseUtil.getRequirementField().getId() + "=DEMO-1");
	}

	@Test
	public void addingTestCasesCreatesASubtestUnderEachAndPutsThemInThePlan() throws Exception {
		String good = testCase("Good password");
		List<String> plan = planWith("Run 1", good, testCase("Wrong password"));
		assertEquals(3, plan.size());
		Issue subtest = JiraComponentCache.getIssueManager2().getIssueObject(plan.get(1));
		assertEquals(good, subtest.getParentObject().getKey());
		assertTrue(SynapseUtil.isSubtest(subtest.getIssueTypeObject().getId()));
		assertEquals("Run 1: Good password", subtest.getSummary());
		Issue testPlan = JiraComponentCache.getIssueManager2().getIssueObject(plan.get(0));
		assertEquals(plan.subList(1, 3), new ArrayList<Object>(SynapseUtil.getStringCollectionFromCustomField(testPlan, SynapseUtil.getTestCaseField())));
	}

	@Test
	public void addingNeedsALicenceAUserAnExistingPlanAndTestCases() throws Exception {
		String good = testCase("Licensed only");
		String plan = create(SynapseHost.testPlanType(), "Run 2");
		SynapseHost.licensed(false);
		try {
			assertTrue(read(connect(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + plan + "&testCaseKey=" + good, null), 403)
					.contains("nolicense"));
		} finally {
			SynapseHost.licensed(true);
		}
		assertTrue(read(connect(servlet + "addTestCaseToTestPlan?testPlanKey=" + plan + "&testCaseKey=" + good, null), 403).contains("nouser"));
		assertTrue(read(connect(servlet + "addTestCaseToTestPlan?os_username=admin&testCaseKey=" + good, null), 400).contains("wrongtp"));
		assertTrue(read(connect(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + good + "&testCaseKey=" + good, null), 400)
				.contains("wrongissuetypetp"));
		String answer = get(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + plan + "&testCaseKey=DEMO-2,DEMO-999");
		assertTrue(answer.contains("wrongissuetypetc") && answer.contains("notc"));
	}

	@Test
	public void theSubtestOfATestCaseInAPlanIsFound() throws Exception {
		String good = testCase("Find me");
		List<String> plan = planWith("Run 3", good);
		assertTrue(get(servlet + "getSubtestByTCTP?os_username=admin&testPlanKey=" + plan.get(0) + "&testCaseKey=" + good)
				.contains("<success type=\"" + plan.get(1) + "\"/>"));
		assertTrue(read(connect(servlet + "getSubtestByTCTP?os_username=admin&testPlanKey=" + plan.get(0) + "&testCaseKey=DEMO-2", null), 404)
				.contains("notptype"));
	}

	@Test
	public void statesAreSetPerTestCaseOfThePlanAndUnknownStatesRefused() throws Exception {
		List<String> plan = planWith("Run 4", testCase("Pass me"), testCase("Leave me"));
		String answer = get(servlet + "changeStateTCByTP?os_username=admin&testPlanKey=" + plan.get(0) + "&" + plan.get(1) + "=passed&" + plan.get(2)
				+ "=nonsense");
		assertTrue(answer.contains("<success type=\"" + plan.get(1) + "\">Passed</success>"));
		assertTrue(answer.contains("<error type=\"" + plan.get(2) + "\">Wrong state</error>"));
		assertEquals("Passed", JiraComponentCache.getIssueManager2().getIssueObject(plan.get(1)).getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		assertTrue(read(connect(servlet + "changeStateTCByTP?os_username=admin&testPlanKey=" + plan.get(0) + "&" + plan.get(2) + "=bad", null), 404)
				.contains("noupd"));
	}

	@Test
	public void testPlansAreListedWithTheStatesOfTheirTestCases() throws Exception {
		List<String> plan = planWith("Run 5", testCase("Counted"));
		get(servlet + "changeStateTCByTP?os_username=admin&testPlanKey=" + plan.get(0) + "&" + plan.get(1) + "=failed");
		for (String list : new String[] { "testPlan?tpState=all&", "testSuite?" }) {
			JSONObject page = new JSONObject(get(servlet + list + "os_username=admin&pageId=1&numberTrToLoad=50&projectId=" + project));
			assertTrue(page.getJSONArray("issues").toString().contains("\"key\":\"" + plan.get(0) + "\""));
			JSONObject stats = stats(servlet + list + "os_username=admin&actionType=stats&projectId=" + project);
			assertTrue(stats.getJSONObject("chartDatas").getJSONObject("Failed").getInt("count") >= 1);
			assertTrue(stats.getInt("total") >= 1);
		}
		assertTrue(get(servlet + "testPlan?os_username=admin&projectId=" + project).contains("Query parameter is null"));
		assertFalse(get(servlet + "testPlan?tpState=all&projectId=" + project).contains("issues"));
	}

	/** Polls the statistics until the thread has finished. */
	private static JSONObject stats(String url) throws Exception {
		for (int i = 0; i < 100; i++) {
			JSONObject answer = new JSONObject(get(url));
			if ("finished".equals(answer.getString("status"))) {
				return answer;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no statistics from " + url);
	}
}

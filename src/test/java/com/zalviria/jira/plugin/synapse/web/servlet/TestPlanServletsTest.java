package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.findAll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.poll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.read;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.servlet;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testPlanType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Test cases added to a test plan as subtests, their states, the plan lists and statistics. */
public class TestPlanServletsTest {
	private static String project;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.startWithServletData();
		project = JiraComponentCache.getProjectManager2().getProjectObjByKey("DEMO").getId().toString();
	}

	/** A new test plan with the test cases added through the add servlet; returns the plan key and the subtest keys. */
	private static List<String> planWith(String summary, String... testCases) throws Exception {
		List<String> keys = new ArrayList<String>();
		keys.add(create(testPlanType(), summary));
		String answer = get(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + keys.get(0) + "&testCaseKey=" + String.join(",", testCases) + "&atl_token=" + token("admin"));
		keys.addAll(findAll(answer, "<success>([A-Z]+-\\d+)</success>"));
		return keys;
	}

	private static String testCase(String summary) throws Exception {
		return create(testCaseType(), summary, SynapseUtil.getRequirementField().getId(), "DEMO-1");
	}

	@Test
	public void addingTestCasesCreatesASubtestUnderEachAndPutsThemInThePlan() throws Exception {
		String good = testCase("Good password");
		List<String> plan = planWith("Run 1", good, testCase("Wrong password"));
		assertEquals(3, plan.size());
		Issue subtest = issue(plan.get(1));
		assertEquals(good, subtest.getParentObject().getKey());
		assertTrue(SynapseUtil.isSubtest(subtest.getIssueTypeObject().getId()));
		assertEquals("Run 1: Good password", subtest.getSummary());
		Issue testPlan = issue(plan.get(0));
		assertEquals(plan.subList(1, 3), new ArrayList<Object>(SynapseUtil.getStringCollectionFromCustomField(testPlan, SynapseUtil.getTestCaseField())));
	}

	@Test
	public void addingNeedsALicenceAUserAnExistingPlanAndTestCases() throws Exception {
		String good = testCase("Licensed only");
		String plan = create(testPlanType(), "Run 2");
		SynapseTestHost.license(false);
		try {
			assertTrue(read(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + plan + "&testCaseKey=" + good, 403)
					.contains("nolicense"));
		} finally {
			SynapseTestHost.license(true);
		}
		assertTrue(read(servlet + "addTestCaseToTestPlan?testPlanKey=" + plan + "&testCaseKey=" + good, 403).contains("nouser"));
		assertTrue(read(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + plan + "&testCaseKey=" + good, 403).contains("xsrf"));
		String token = "&atl_token=" + token("admin");
		assertTrue(read(servlet + "addTestCaseToTestPlan?os_username=admin&testCaseKey=" + good + token, 400).contains("wrongtp"));
		assertTrue(read(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + good + "&testCaseKey=" + good + token, 400)
				.contains("wrongissuetypetp"));
		String answer = get(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + plan + "&testCaseKey=DEMO-2,DEMO-999" + token);
		assertTrue(answer.contains("wrongissuetypetc") && answer.contains("notc"));
	}

	@Test
	public void theSubtestOfATestCaseInAPlanIsFound() throws Exception {
		String good = testCase("Find me");
		List<String> plan = planWith("Run 3", good);
		assertTrue(get(servlet + "getSubtestByTCTP?os_username=admin&testPlanKey=" + plan.get(0) + "&testCaseKey=" + good)
				.contains("<success type=\"" + plan.get(1) + "\"/>"));
		assertTrue(read(servlet + "getSubtestByTCTP?os_username=admin&testPlanKey=" + plan.get(0) + "&testCaseKey=DEMO-2", 404)
				.contains("notptype"));
	}

	@Test
	public void statesAreSetPerTestCaseOfThePlanAndUnknownStatesRefused() throws Exception {
		List<String> plan = planWith("Run 4", testCase("Pass me"), testCase("Leave me"));
		String answer = get(servlet + "changeStateTCByTP?os_username=admin&testPlanKey=" + plan.get(0) + "&" + plan.get(1) + "=passed&" + plan.get(2)
				+ "=nonsense");
		assertTrue(answer.contains("<success type=\"" + plan.get(1) + "\">Passed</success>"));
		assertTrue(answer.contains("<error type=\"" + plan.get(2) + "\">Wrong state</error>"));
		assertEquals("Passed", issue(plan.get(1)).getCustomFieldValue(SynapseUtil.getTestCaseStateField()));
		assertTrue(read(servlet + "changeStateTCByTP?os_username=admin&testPlanKey=" + plan.get(0) + "&" + plan.get(2) + "=bad", 404)
				.contains("noupd"));
	}

	@Test
	public void testPlansAreListedWithTheStatesOfTheirTestCases() throws Exception {
		List<String> plan = planWith("Run 5", testCase("Counted"));
		get(servlet + "changeStateTCByTP?os_username=admin&testPlanKey=" + plan.get(0) + "&" + plan.get(1) + "=failed");
		for (String list : new String[] { "testPlan?tpState=all&", "testSuite?" }) {
			JSONObject page = new JSONObject(get(servlet + list + "os_username=admin&pageId=1&numberTrToLoad=50&projectId=" + project));
			assertTrue(page.getJSONArray("issues").toString().contains("\"key\":\"" + plan.get(0) + "\""));
			JSONObject stats = new JSONObject(poll(servlet + list + "os_username=admin&actionType=stats&projectId=" + project, "\"status\":\"finished\""));
			assertTrue(stats.getJSONObject("chartDatas").getJSONObject("Failed").getInt("count") >= 1);
			assertTrue(stats.getInt("total") >= 1);
		}
		assertTrue(get(servlet + "testPlan?os_username=admin&projectId=" + project).contains("Query parameter is null"));
		assertFalse(get(servlet + "testPlan?tpState=all&projectId=" + project).contains("issues"));
	}
}

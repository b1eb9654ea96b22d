package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.issue;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.poll;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.read;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.send;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.servlet;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testPlanType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Coverage added between requirements, test cases and bugs, options made
 * for keys and suites, and the requirement and test case trees of the edit pickers.
 */
public class CoverageServletsTest {
	private static Project demo;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.startWithServletData();
		demo = JiraComponentCache.getProjectManager2().getProjectObjByKey("DEMO");
	}

	/** The test case picker of a test plan's Test Case field in DEMO. */
	private static String testCasePicker() {
		return servlet + "testCaseEdit?os_username=admin&projectId=" + demo.getId() + "&issueTypeId=" + testPlanType() + "&customFieldId="
				+ SynapseUtil.getTestCaseField().getId();
	}

	private static String requirements(String key) {
		return new ArrayList<Object>(SynapseUtil.getStringCollectionFromCustomField(issue(key), SynapseUtil.getRequirementField())).toString();
	}

	@Test
	public void coverageIsAddedBetweenRequirementTestCaseAndBug() throws Exception {
		String testCase = create(testCaseType(), "Covers login", SynapseUtil.getRequirementField().getId(), "DEMO-1");
		String token = "&atl_token=" + token("admin");
		send(servlet + "issuePanelAddAction?os_username=admin&type=tc&toIssueKey=" + testCase + "&issueKey=DEMO-2", null);
		assertEquals("[DEMO-1]", requirements(testCase));
		SynapseTestHost.Reply added = send(servlet + "issuePanelAddAction?os_username=admin&type=tc&toIssueKey=" + testCase + "&issueKey=DEMO-2" + token, null);
		assertEquals(302, added.code);
		assertTrue(added.location().endsWith("/browse/DEMO-2?page=com.zalviria.jira.plugin.synapse%3Atestcasecoverage_panel"));
		assertEquals("[DEMO-1, DEMO-2]", requirements(testCase));

		String bug = create("1", "Login fails");
		send(servlet + "issuePanelAddAction?os_username=admin&type=tc&toIssueKey=" + testCase + "&issueKey=" + bug + token, null);
		assertEquals("[" + testCase + "]", new ArrayList<Object>(SynapseUtil.getStringCollectionFromCustomField(issue(bug), SynapseUtil.getTestCaseField())).toString());
		assertEquals("[DEMO-1, DEMO-2]", requirements(bug));

		String other = create(testCaseType(), "Not covered yet");
		send(servlet + "issuePanelAddAction?type=req&toIssueKey=DEMO-1&issueKey=" + other, null);
		assertEquals("[]", requirements(other));
		send(servlet + "issuePanelAddAction?os_username=admin&type=req&toIssueKey=DEMO-1&issueKey=" + other + token, null);
		assertEquals("[DEMO-1]", requirements(other));
	}

	@Test
	public void optionsAreMadeForATestCaseKeyAndForASuiteInItsProjects() throws Exception {
		String key = create(testCaseType(), "Optioned");
		IssueType bug = JiraComponentCache.getConstantsManager2().getIssueTypeObject("1");
		assertNull(SynapseUtil.getOption(SynapseUtil.getTestCaseField(), demo, bug, key));
		assertTrue(get(servlet + "generateOptions?os_username=admin&type=tc&value=" + key).contains("<success/>"));
		assertNotNull(SynapseUtil.getOption(SynapseUtil.getTestCaseField(), demo, bug, key));

		Project shop = JiraComponentCache.getProjectManager2().getProjectObjByKey("SHOP");
		get(servlet + "manageTestSuites?os_username=admin&action=create&testSuiteName=Payments&projectKey=SHOP");
		IssueType testCase = JiraComponentCache.getConstantsManager2().getIssueTypeObject(testCaseType());
		assertNull(SynapseUtil.getOption(SynapseUtil.getTestSuiteField(), shop, testCase, "Payments"));
		assertTrue(get(servlet + "generateOptions?os_username=admin&type=ts&value=Payments").contains("<success/>"));
		assertNotNull(SynapseUtil.getOption(SynapseUtil.getTestSuiteField(), shop, testCase, "Payments"));

		assertTrue(read(servlet + "generateOptions?os_username=admin&type=ts&value=Nothing", 404).contains("nots"));
		assertTrue(read(servlet + "generateOptions?os_username=admin&type=tc&value=" + create("1", "A bug"), 400).contains("wrongissuetype"));
		assertTrue(read(servlet + "generateOptions?os_username=admin&type=xx&value=DEMO-1", 400).contains("wrongtype"));
	}

	@Test
	public void requirementsAreListedFromTheRootDownToTheirChildren() throws Exception {
		String child = create("2", "Login with a token", SynapseUtil.getParentRequirementField().getId(), "DEMO-1");
		String picker = servlet + "requirementEdit?os_username=admin&pageId=0&projectId=" + demo.getId() + "&issueTypeId="
				+ testCaseType() + "&customFieldId=" + SynapseUtil.getRequirementField().getId();
		JSONArray roots = new JSONObject(get(picker + "&parentKey=root")).getJSONArray("issues");
		assertEquals("DEMO-1", roots.getJSONObject(0).getString("key"));
		assertTrue(roots.getJSONObject(0).getBoolean("isExistsChilds"));
		JSONObject first = new JSONObject(get(picker + "&parentKey=DEMO-1")).getJSONArray("issues").getJSONObject(0);
		assertEquals(child, first.getString("key"));
		assertEquals(1, first.getInt("level"));
		IssueType testCase = JiraComponentCache.getConstantsManager2().getIssueTypeObject(testCaseType());
		assertEquals(SynapseUtil.getOption(SynapseUtil.getRequirementField(), demo, testCase, child).getOptionId().longValue(), first.getLong("id"));
		assertEquals("{\"errors\":[\"Not all parameters!\"]}", get(picker));
	}

	@Test
	public void testCasesAreListedAsATreeAndAllDescendantsOfOneAreCollected() throws Exception {
		String parent = create(testCaseType(), "Parent case");
		String child = create(testCaseType(), "Child case", SynapseUtil.getParentRequirementField().getId(), parent);
		String grandChild = create(testCaseType(), "Grandchild case", SynapseUtil.getParentRequirementField().getId(), child);
		String picker = testCasePicker() + "&pageId=0";
		assertTrue(get(picker + "&view=tree&parentKey=root").contains("\"key\":\"" + parent + "\""));
		JSONArray children = new JSONObject(get(picker + "&view=tree&parentKey=" + parent)).getJSONArray("issues");
		assertEquals(1, children.length());
		assertEquals(child, children.getJSONObject(0).getString("key"));
		assertTrue(children.getJSONObject(0).getBoolean("isExistsChilds"));

		JSONObject descendants = new JSONObject(poll(picker + "&view=childs&issueKey=x&parentKey=" + parent, "\"childs\""));
		IssueType plan = JiraComponentCache.getConstantsManager2().getIssueTypeObject(testPlanType());
		assertEquals("[\"" + SynapseUtil.getOption(SynapseUtil.getTestCaseField(), demo, plan, child).getOptionId() + "\",\""
				+ SynapseUtil.getOption(SynapseUtil.getTestCaseField(), demo, plan, grandChild).getOptionId() + "\"]",
				descendants.getJSONArray("childs").toString());
		assertTrue(get(picker.replace("&customFieldId=", "&x=")).contains("Not all parameters!"));
	}

	@Test
	public void withoutAPageIdTheTestCasePickerShowsTheFirstPage() throws Exception {
		create(testCaseType(), "On the first page");
		String picker = testCasePicker();
		for (String view : new String[] { "&view=line", "&view=tree&parentKey=root" }) {
			String first = get(picker + view + "&pageId=0");
			assertTrue(first.contains("\"key\":"));
			assertEquals(first, get(picker + view));
		}
	}

	@Test
	public void aTestCaseWithoutChildrenHasNoDescendants() throws Exception {
		String leaf = create(testCaseType(), "Leaf case");
		assertEquals("[]", new JSONObject(poll(testCasePicker() + "&view=childs&issueKey=y&parentKey=" + leaf, "\"childs\"")).getJSONArray("childs").toString());
	}
}

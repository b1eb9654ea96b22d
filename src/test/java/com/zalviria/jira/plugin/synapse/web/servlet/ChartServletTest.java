package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseTestHost.create;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.get;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.post;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.servlet;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testCaseType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.testPlanType;
import static com.zalviria.jira.plugin.synapse.SynapseTestHost.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseTestHost;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.DashboardChartFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import jirastandin.Components;
import jirastandin.Store;

import org.jfree.data.category.CategoryDataset;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test plan data of a project and the four release charts of version 1.0, whose two
 * requirements (DEMO-1, DEMO-2) have 24 hours of estimates and worklogs on three days.
 */
public class ChartServletTest {
	private static String version;
	private static String plan;

	@BeforeClass
	public static void start() throws Exception {
		SynapseTestHost.startWithServletData();
		version = JiraComponentCache.getProjectManager2().getProjectObjByKey("DEMO").getVersions().iterator().next().getId().toString();
		String req = SynapseUtil.getRequirementField().getId();
		String state = SynapseUtil.getTestCaseStateField().getId();
		String passed = create(testCaseType(), "Passes", req, "DEMO-1", state, "Passed", "fixVersions", version);
		create(testCaseType(), "Fails", req, "DEMO-1", state, "Failed", "fixVersions", version);
		create(testCaseType(), "Runs", req, "DEMO-1", state, "In Progress", "fixVersions", version);
		create(testCaseType(), "Passes too", req, "DEMO-2", state, "Passed", "fixVersions", version);
		plan = create(testPlanType(), "Release run", "fixVersions", version);
		get(servlet + "addTestCaseToTestPlan?os_username=admin&testPlanKey=" + plan + "&testCaseKey=" + passed + "&atl_token=" + token("admin"));
	}

	@Test
	public void theTestPlansOfAVersionComeWithTheStatesOfTheirTestCases() throws Exception {
		JSONObject data = new JSONObject(get(servlet + "chart?os_username=admin&project=DEMO&gadgetType=testplan&status=open&release=" + version));
		assertEquals("1.0", data.getString("version"));
		JSONObject run = data.getJSONArray("testRuns").getJSONObject(0);
		assertEquals(plan, run.getString("key"));
		assertEquals(1, run.getJSONObject("tcData").getInt("In Progress"));
		assertEquals(1, data.getJSONObject("total").getInt("In Progress"));
		assertEquals("", get(servlet + "chart?os_username=admin&project=DEMO&gadgetType=testplan&status=closed"));
		assertEquals("", get(servlet + "chart?project=DEMO&gadgetType=testplan"));
	}

	@Test
	public void eachOfTheFourChartsIsAPngOfTheAskedSize() throws Exception {
		for (int type = 1; type <= 4; type++) {
			JSONObject chart = new JSONObject(get(servlet + "chart?os_username=admin&project=DEMO&width=300&chartType=" + type + "&release=" + version));
			String png = chart.getString("chartName");
			assertTrue(png.startsWith("data:image/png;base64,"));
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png.substring(22))));
			assertEquals(300, image.getWidth());
			assertEquals(200, image.getHeight());
			if (type >= 3) {
				JSONArray states = chart.getJSONArray("states");
				assertEquals("{\"state\":\"In Progress\",\"count\":1}", states.get(0).toString());
				assertEquals("{\"state\":\"Passed\",\"count\":2}", states.get(2).toString());
			}
		}
		post("/secure/admin/AddVersion.jspa", "projectKey=DEMO&name=2.0&releaseDate=");
		String undated = JiraComponentCache.getProjectManager2().getProjectObjByKey("DEMO").getVersions().stream()
				.filter(v -> v.getName().equals("2.0")).findFirst().get().getId().toString();
		for (int type = 1; type <= 2; type++) {
			assertTrue(get(servlet + "chart?os_username=admin&project=DEMO&chartType=" + type + "&release=" + undated).contains("data:image/png;base64,"));
		}
	}

	@Test
	public void theBurndownAndCoverageFollowTheWorklogsAndTestCasesOfTheRequirements() throws Exception {
		Store.setCurrentUser(Components.get(Store.class).getUser("admin"));
		try {
			CategoryDataset burndown = new DashboardChartFactory().createBurndownChart(version).getCategoryPlot().getDataset();
			assertEquals(24.0, burndown.getValue("Remaining hours", "05.01.2027").doubleValue(), 0.001);
			assertEquals(20.0, burndown.getValue("Remaining hours", "10.01.2027").doubleValue(), 0.001);
			assertEquals(17.0, burndown.getValue("Remaining hours", "12.01.2027").doubleValue(), 0.001);
			assertEquals(11.0, burndown.getValue("Remaining hours", "15.01.2027").doubleValue(), 0.001);
			assertEquals(0, burndown.getValue("Release Date", "28.02.2027").intValue());

			CategoryDataset coverage = new DashboardChartFactory().createTestCaseBurndownChart(version).getCategoryPlot().getDataset();
			assertEquals(100, coverage.getValue("Planned Coverage", coverage.getColumnKey(0)).intValue());
			// DEMO-1 has a failed test case, all of DEMO-2's passed
			assertEquals(50, coverage.getValue("Passed Coverage", coverage.getColumnKey(0)).intValue());
		} finally {
			Store.setCurrentUser(null);
		}
	}
}

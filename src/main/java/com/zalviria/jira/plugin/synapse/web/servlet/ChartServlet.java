/*
 * Serves JSON for dashboard gadgets of one project, but only after checking that the project
 * exists and that the logged-in user may browse it. A request with gadgetType "testplan" gets
 * per-test-run counts of test-case states, with colors and totals. Any other request gets a
 * release chart, chosen by a numeric chartType, rendered by saveChartAsPNG into a base64 PNG data
 * URI. GET and POST both go through doService. getStateModel turns the chart factory's state
 * counts into a JSON array.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.DashboardChartFactory;
import com.opensymphony.module.propertyset.PropertySet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.DatatypeConverter;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Holds no per-request fields, so all request data lives in local variables of doService.
 */
public class ChartServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;
	/**
	 * One logger, shared by all requests and by the static saveChartAsPNG.
	 */
	private final static Log log = JiraComponentCache.getLogger(ChartServlet.class);

	/**
	 * A JSONException is only logged, so the client gets whatever was written before the failure,
	 * often an empty body.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			doService(req, resp);
		} catch (JSONException error) {
			log.error("JSON Exception caught", error);
		}
	}

	/**
	 * Same handling as doGet, so the gadget may use either HTTP method.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		try {
			doService(req, resp);
		} catch (JSONException error) {
			log.error("JSON Exception caught", error);
		}
	}

	/**
	 * Writes nothing at all when the project is blank, "-1", unknown or not browsable; every
	 * response body is produced inside this first if.
	 */
	public void doService(HttpServletRequest req, HttpServletResponse resp) throws JSONException, IOException {
		final String project = SynapseUtil.removeBadSymbols(req.getParameter("project"));
		if(StringUtils.isNotBlank(project) && !project.equals("-1")){
			Project projectObj = JiraComponentCache.getProjectManager2().getProjectObjByKey(project);
			if(projectObj != null){
				// Returns without writing a body, so the caller sees an empty response rather than
				// an error status.
				if(!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, projectObj, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())){
					log.error("No permission!");
					return;
				}
			}else{
				log.error("Project " + project + " does not exist.");
				return;
			}
			// The release and width strings pass through the digit filter, and the other
			// parameters through the symbol filter, before any parsing or lookup.
			final String release =SynapseUtil.filterNonDigits(req.getParameter("release"));
			final String chartType = SynapseUtil.removeBadSymbols(req.getParameter("chartType"));
			final String cWidth = SynapseUtil.filterNonDigits(req.getParameter("width"));
			final String testplandFollow = SynapseUtil.removeBadSymbols(req.getParameter("testplansfollow"));
			final String status = SynapseUtil.removeBadSymbols(req.getParameter("status"));
	        // A width that cannot be parsed, or is zero or negative, falls back to 400.
	        int width = 400; //default
	        if (cWidth != null) {
	            try {
	            	 width = Integer.parseInt(cWidth);
	            	 if (width <= 0) {width = 400;}
	            } catch(Exception e) {}
	        }
			// Height is two thirds of width in integer arithmetic: width 400 gives 800 / 3 = 266.
			int height = (width << 1) / 3;
			final String gadgetType = SynapseUtil.removeBadSymbols(req.getParameter("gadgetType"));
			// The test-plan branch always returns on its own and never reaches the chart code
			// below.
			if ("testplan".equals(gadgetType)) {
	            log.error("Test Plan gadget performing");
	            RequirementTreeService requirementTreeService = new RequirementTreeService();
	            List<Issue> testRunIssues = null;
	            Project likeProject = JiraComponentCache.getProjectManager2().getProjectObjByKey(project);
	            JSONObject likeResult = new JSONObject();
	            // A followed test-plan key limits the result to that one issue, and only when its
	            // issue type is a test run; otherwise testRunIssues stays null and nothing is
	            // written.
	            if (StringUtils.isNotBlank(testplandFollow)) {
	                IssueManager issueManager = JiraComponentCache.getIssueManager2();
	                Issue testRunIssue = issueManager.getIssueObject(testplandFollow);
	                if (testRunIssue != null) {
	                	if(SynapseUtil.isTestRun(testRunIssue.getIssueTypeObject().getId()))
	                		testRunIssues = new ArrayList<Issue>(Arrays.asList(testRunIssue));
	                }
	            } else {
	                // -1 means "all versions"; an unparsable, zero or negative release maps to it.
	                long versionId = -1;
	                try {
	                    versionId = Long.parseLong(release);
	                    if (versionId <= 0) {versionId = -1;}
	                } catch (Exception e) {
	                    versionId = -1;
	                }
	                if (versionId == -1) {
	                    log.debug("Test plan gadget will perform query for all versions and project: " + project);
	                    try {
	                        // status is matched case-insensitively; null or any value other than
	                        // "open" or "closed" selects all test runs.
	                        if("open".equalsIgnoreCase(status)){
	                        	testRunIssues = requirementTreeService.findOpenTestRuns(project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());            		
	                        }else if("closed".equalsIgnoreCase(status)){
	                        	testRunIssues = requirementTreeService.findClosedTestRuns(project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());            		
	                        }else{
	                        	testRunIssues = requirementTreeService.findAllTestRuns(project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());            		
	                        }
	                    } catch (SearchException e) {
	                        log.error("Error while query test plans: " + e.getMessage(), e);
	                    }
	                } else {
	                    log.error("Test plan gadget will perform query for version:" + versionId + " and project: " + project);
	                    try {
	                        if("open".equalsIgnoreCase(status)){
	                        	testRunIssues = requirementTreeService.findOpenTestRunsForVersion(project, Long.valueOf(versionId));            		
	                        }else if("closed".equalsIgnoreCase(status)){
	                        	testRunIssues = requirementTreeService.findClosedTestRunsForVersion(project, Long.valueOf(versionId));            		
	                        }else{
	                        	testRunIssues = requirementTreeService.findAllTestRunsForVersion(project, Long.valueOf(versionId));            		
	                        }
	                    } catch (SearchException e) {
	                        log.error("Error while query test plans: " + e.getMessage(), e);
	                    }
	                    // Only the version branch adds a "version" entry; the all-versions and
	                    // followed-plan results carry just the project name.
	                    Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(release));
	                    if (version != null) {
	                        likeResult.put("version", version.getName());
	                    }
	                }
	            }
	            // likeProject cannot be null here, because the same key was resolved and checked
	            // above.
	            likeResult.put("project", likeProject.getName());
	            // With no test runs the method returns without writing any body, not an empty JSON
	            // object.
	            if (testRunIssues != null && !testRunIssues.isEmpty()) {
	                JSONArray testRuns = new JSONArray (); 

	                // Gives the client a fixed display order for the four states, matching the
	                // keys of total and colors.
	                JSONArray states = new JSONArray();
	                states.put("In Progress");
	                states.put("Passed");
	                states.put("Failed");
	                states.put("Can't Test");

	                likeResult.put("states", states);

	                // Running sums over all test runs, updated at the end of each loop pass.
	                JSONObject total = new JSONObject ();
	                total.put("In Progress", 0);
	                total.put("Passed", 0);
	                total.put("Failed", 0);
	                total.put("Can't Test", 0);

	                JSONObject colors = new JSONObject ();
	                colors.put("In Progress", ChangeSynapseTestCaseFactory.getColor("In Progress"));
	                colors.put("Passed", ChangeSynapseTestCaseFactory.getColor("Passed"));
	                colors.put("Failed", ChangeSynapseTestCaseFactory.getColor("Failed"));
	                colors.put("Can't Test", ChangeSynapseTestCaseFactory.getColor("Can't Test"));
	                
	                List<Issue> testCases = new ArrayList<Issue>();
	                TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
	                List<String> testCasesKeysFromResult;
	                for (Issue testPlan : testRunIssues) {
	                    // The fourth counter is seeded under the HTML-escaped key; both spellings
	                    // are merged into "Can't Test" after counting.
	                    JSONObject tcData = new JSONObject();
	                    JSONObject testRun = new JSONObject();
	                    tcData.put("In Progress", 0);
	                    tcData.put("Passed", 0);
	                    tcData.put("Failed", 0);
	                    tcData.put("Can&#39;t Test", 0);
	                    String key = null;
	                    if(!testPlan.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())) {
	                        Collection<String> stringCollection = SynapseUtil.getStringCollectionFromCustomField(testPlan, SynapseUtil.getTestCaseField());
	                        testCasesKeysFromResult = new ArrayList<String>(stringCollection);
	                    }else {
	                        PropertySet propertySet = SynapseUtil.getPropertySetForId(testPlan.getId(), "com.zalviria.synapse.testrundata");
	                        testCasesKeysFromResult = new ArrayList<String>(propertySet.getKeys());
	                    }
	                    // Test cases are always looked up from the test-case custom field,
	                    // whatever the run's status.
	                    Collection<String> testCaseIds = SynapseUtil.getStringCollectionFromCustomField(testPlan, SynapseUtil.getTestCaseField());
	                    try {
	                        testCases = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(null, null, testCaseIds.toArray(new String[]{}), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
	                    } catch (SearchException e) {
	                        log.debug("Error while get test cases for testPlan " + testPlan.getKey() + ": " + e.getMessage(), e);
	                    }
	                    
	                    if(testCases!=null && !testCases.isEmpty()){
	                        // Each case adds one to the counter named by its state in this run; a
	                        // state outside the four seeded ones gets its own key starting at 1.
	                        for (Issue testCase : testCases) {
	                            String tcStatus = SynapseUtil.getTestCaseStateInTestRun(testPlan, testCase);
	                            Object tcStatus2 = null;
	                            log.debug("Got Test Case state" + tcStatus + " for issue ---- " + testCase.getKey());
	                            int count = 0;
	                            if (tcData.has(tcStatus)) {
	                                count = tcData.getInt(tcStatus);
	                            }
	                            ++count;
	                            tcData.put(tcStatus, count);
	                        }
	                    }

	                    // Merge the HTML-escaped "Can't Test" counter into the plain one
	                    int cantTestCount = 0;
	                    // Example: 2 under the escaped key and 1 under the plain key leave "Can't
	                    // Test" at 3, and the escaped key is then dropped.
	                    if(tcData.has("Can&#39;t Test") && tcData.getInt("Can&#39;t Test")>0) {
	                        cantTestCount += tcData.getInt("Can&#39;t Test");
	                    }
	                    if(tcData.has("Can't Test") && tcData.getInt("Can't Test")>0) {
	                        cantTestCount += tcData.getInt("Can't Test");
	                    }
	                    tcData.put("Can't Test", cantTestCount);
	                    tcData.remove("Can&#39;t Test");

	                    // A summary longer than 50 characters keeps its first 49 and gains "...":
	                    // 60 characters become 52.
	                    testRun.put("key", testPlan.getKey());
	                    String testPlanSummary = testPlan.getSummary();
	                    if (StringUtils.isNotBlank(testPlanSummary) && testPlanSummary.length() > 50) {
	                        testPlanSummary = testPlanSummary.substring(0,49) + "...";
	                    }
	                    testRun.put("summary", testPlanSummary);
	                    testRun.put("tcData", tcData);
	                    Object testRunState = testPlan.getCustomFieldValue(SynapseUtil.getTestRunStateField());
	                    // The starting color comes from the run-state field, with null treated as
	                    // "In Progress". Counts then override it in the order Failed, Passed,
	                    // Can't Test: 3 passed and 1 failed gives the Failed color.
	                    String color = ChangeSynapseTestCaseFactory.getColor(testRunState==null ? "In Progress" : testRunState.toString()); 
	                    if(tcData.has("Failed") && tcData.getInt("Failed")>0) {
	                        color = ChangeSynapseTestCaseFactory.getColor("Failed");
	                    }else if(tcData.has("Passed") && tcData.getInt("Passed")>0) {
	                        color = ChangeSynapseTestCaseFactory.getColor("Passed");
	                    }else if(tcData.has("Can't Test") && tcData.getInt("Can't Test")>0) {
	                        color = ChangeSynapseTestCaseFactory.getColor("Can't Test");
	                    }
	                    testRun.put("color", color);
	                    testRuns.put(testRun);

	                    // Only the four fixed states are summed, so an extra state key in tcData
	                    // never reaches total.
	                    total.put("In Progress", total.getInt("In Progress") + tcData.getInt("In Progress"));
	                    total.put("Passed", total.getInt("Passed") + tcData.getInt("Passed"));
	                    total.put("Failed", total.getInt("Failed") + tcData.getInt("Failed"));
	                    total.put("Can't Test", total.getInt("Can't Test") + tcData.getInt("Can't Test"));
	                }
	                likeResult.put("testRuns", testRuns);
	                likeResult.put("total", total);
	                // This is the only place the test-plan branch writes a response.
	                resp.setContentType("plain/text; charset=\"utf-8\"");
	                PrintWriter outWriter = resp.getWriter();
	                outWriter.write(likeResult.toString());
	                log.debug("return data: " + likeResult.toString());
	            }
	            return;
	        }
			final JSONObject result = new JSONObject();
			// The chart path needs a numeric release other than -1 and a numeric chartType;
			// otherwise the client receives the empty object "{}".
			if (StringUtils.isNotBlank(release) && NumberUtils.isNumber(release) && NumberUtils.toInt(release) != -1) {
				if (StringUtils.isNotBlank(chartType) && NumberUtils.isNumber(chartType)) {
					DashboardChartFactory releaseChartData = new DashboardChartFactory();
					// An unknown version id also yields "{}", since nothing has been put into
					// result yet.
					Version version = JiraComponentCache.getVersionManager2().getVersion(Long.parseLong(release));
					if (version != null) {
						result.put("project", version.getProjectObject().getName());
						result.put("version", version.getName());
						// Only types 1 to 4 add a chart; any other number leaves just the project
						// and version names.
						final int type = Integer.parseInt(chartType);
						switch (type) {
							case 1:
								result.put("chartName", saveChartAsPNG(releaseChartData.createBurndownChart(release), width, height,null, null));
								break;
							case 2:
								result.put("chartName", saveChartAsPNG(releaseChartData.createTestCaseBurndownChart(release), width, height,null, null));
								break;
							case 3: {
								result.put("chartName", saveChartAsPNG(releaseChartData.createTestCasePieChart(release), width, height, null, null));
								// The counts come from the same factory instance, right after it
								// has built the pie chart for this release.
								Map<String, Integer> testCaseCount = releaseChartData.getChartData();
								JSONArray states = getStateModel(testCaseCount);
								result.put("states", states);
								break;
							}
							case 4: {
								result.put("chartName", saveChartAsPNG(releaseChartData.createTestCaseBarChart(release), width, height,null, null));
								// Same as case 3, with the counts read after the bar chart is
								// built.
								Map<String, Integer> testCaseCount = releaseChartData.getChartData();
								JSONArray states = getStateModel(testCaseCount);
								result.put("states", states);
								break;
							}
						}
					}
				}
			}
			// Reached for every chart request, so a failed precondition above still answers with a
			// JSON object.
			resp.setContentType("plain/text; charset=\"utf-8\"");
			PrintWriter outWriter = resp.getWriter();
			outWriter.write(result.toString());
		}
	}
    /**

     * Renders the chart to a temporary PNG file and returns the image

     * as a base64 data URI.

     *

     * @param chart  the chart (<code>null</code> not permitted).

     * @param width  the chart width.

     * @param height  the chart height.

     * @param info  collects chart rendering info (<code>null</code> permitted).

     * @param session  the HTTP session.

     *

     * @return A string containing the PNG data URI.

     */

	 @SneakyThrows
	 public static String saveChartAsPNG(JFreeChart chart, 
             int width,
             int height,
             ChartRenderingInfo info,
             HttpSession session) {
		 // Fails fast before any file is created.
		 if (chart== null) {
	         throw new IllegalArgumentException("Null 'chart' argument.");
	      }
	
	      // Make sure the temp dir exists.
		 String tmpDir = System.getProperty("java.io.tmpdir");
			// The chart is always written to disk first, so the temp directory is created when it
			// does not exist yet.
			if (tmpDir == null) {
			throw new RuntimeException("Temporary directory system property (java.io.tmpdir) is null.");
		}
		File tmpDirFile = new File(tmpDir);
		if (!tmpDirFile.exists()) {
			tmpDirFile.mkdirs();
	    }
	
	    // Every caller in this class passes a null session, so the file name always starts with
	    // "jfreechart-onetime-".
	    String prefix = "jfreechart-";
	    if(session == null)
	        prefix = "jfreechart-onetime-";
	    // createTempFile picks a unique name, so concurrent requests do not overwrite each other's
	    // images.
	    File tmpFile = File.createTempFile(prefix, ".png", tmpDirFile);
	    ChartUtilities.saveChartAsPNG(tmpFile, chart, width, height, info);
	    // The PNG is read back from the file and re-encoded in memory, so the returned string
	    // carries the whole image inline and the client needs no second request for it.
	    final BufferedImage bufferedImage=ImageIO.read(tmpFile);
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ImageIO.write(bufferedImage, "png", baos);
	    final byte[] imageInBytes=baos.toByteArray();
	    return "data:image/png;base64,"+DatatypeConverter.printBase64Binary(imageInBytes);
	 }
	 

    /**
     * Produces one {"state", "count"} object per map entry, in the map's iteration order; a null
     * or empty map gives an empty array.
     */
    private JSONArray getStateModel(Map<String, Integer> stateCount) throws JSONException {
        JSONArray result = new JSONArray();
        if (stateCount != null && !stateCount.isEmpty()) {
            for (Map.Entry<String, Integer> entry : stateCount.entrySet()) {
                JSONObject stateItem = new JSONObject();
                stateItem.put("state", entry.getKey());
                stateItem.put("count", entry.getValue());
                result.put(stateItem);
            }
        }
        return result;
    }
}

/*
 * Builds the Velocity model for one tab entry that lists the test cases named in this issue's test
 * case field, plus a per-state chart. populateVelocityParams takes one of two paths. While the
 * issue is not in the configured closed status, it reads live data from each test case issue, a
 * bug search and property sets. Once the issue is closed, it reads a JSON snapshot stored under
 * each test case key. Both paths fill the same row maps and per-state tallies, which the last loop
 * turns into rounded percentages of total.
 */
package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

final class TestRunIssuePanelAction extends AbstractIssueAction
{
  private final Issue     issue;

  /**
   * Both services are created per action instance and are used only during populateVelocityParams.
   */
  private BugService bugService = new BugService();
  
  private TestCaseSearcher issueSearchService = new TestCaseSearcher();
  
  private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
  
  /**
   * Cleared on each render. Here only the license check feeds it; there is no not-installed check.
   */
  private List errors = new ArrayList();
  
  public TestRunIssuePanelAction(final IssueTabPanelModuleDescriptor desc, final Issue issue,
      final ThirdPartyPluginLicenseStorageManager licenseStorageManager)
  {
    super(desc);
    this.issue = issue;
    this.licenseStorageManager = licenseStorageManager;
  }

  public final Date getTimePerformed()
  {
    return new Date(System.currentTimeMillis());
  }

  @SuppressWarnings("unchecked")
  protected final void populateVelocityParams(Map params)
  {
    errors.clear();
    SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
    params.put("msgErrors", errors);

	  // Keys of the test cases referenced by this issue. They drive the key search on both paths.
	  Collection<String> collection = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getTestCaseField());
	  List<String> refIds = new ArrayList<String>(collection);
	  Collection<Map> testCases = new ArrayList<Map>();
	  Collection<Map> bugs = null;
	  Map<String, Map> chartDatas = new HashMap<String, Map>();
	  // Number of counted test cases and the denominator for the chart percentages.
	  double total = 0;
	  List stateValues = null;
	  List<Issue> testCasesStored = null;
	  
	  // Holds per-test-case result text keyed by test case key. Both paths read the
	  // testCaseResults value from it.
	  PropertySet ps = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.synapse.testrundataresults");
  	
  	// An issue outside the closed status shows live test case data. A closed issue shows the
  	// stored snapshot in the else branch.
  	if (!issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
  	{
        // The search runs only with at least one key. A SearchException is logged and leaves
        // testCasesStored null, so no rows or chart entries are produced.
        if (!refIds.isEmpty())
          try {
            testCasesStored = this.issueSearchService.getTestCasesByKeys(issue.getProjectObject(), refIds.toArray(new String[]{}));
          } catch (SearchException e) {
            TestRun4TRPanel.log.error(e);
          }
    	  if (testCasesStored != null && !testCasesStored.isEmpty()) {
    		  // Every found test case becomes a row, so total equals the number of search hits.
    		  total = testCasesStored.size();
    		  for	(int i=0; i<testCasesStored.size(); i++) {
    			  final Map<String, Object> m = new HashMap<String, Object>();
    			  m.put("key", SynapseUtil.removeBadSymbols(((Issue)testCasesStored.get(i)).getKey()));
    			  m.put("summary", SynapseUtil.htmlEncodeStrLimit((String) ((Issue)testCasesStored.get(i)).getSummary()));
    	  
    			  final String desc = SynapseUtil.htmlEncode(((Issue)testCasesStored.get(i)).getDescription());
    			  // A blank encoded description is replaced with an empty string so the template
    			  // always gets a value.
    			  m.put("description", StringUtils.isNotBlank(desc)?desc:"");
    	  
    			  final Collection<Version> versions = ((Issue)testCasesStored.get(i)).getFixVersions();
    			  // versions is set only when the test case has fix versions; each name goes
    			  // through htmlEncodeStrLimit with a limit of 100.
    			  if (versions != null && !versions.isEmpty())
    			  {
    				  List names = new ArrayList();
    				  for (Version obj : versions)
    					  names.add(SynapseUtil.htmlEncodeStrLimit((String) obj.getName(), 100));
    				  m.put("versions", names);
    			  }

    			  m.put("status", ((Issue)testCasesStored.get(i)).getStatusObject());

    			  final Collection<ProjectComponent> comps = ((Issue)testCasesStored.get(i)).getComponentObjects();
    			  if (comps != null && !comps.isEmpty())
    			  {
    				  List names = new ArrayList();
    				  for (ProjectComponent obj : comps)
    					  names.add(SynapseUtil.htmlEncodeStrLimit((String) obj.getName(), 100));
    				  m.put("components", names);
    			  }
                  
                  // Result text stored for this test case key, or an empty string when nothing is
                  // set.
                  final String testcaseResult = SynapseUtil.htmlEncode(ps.getText(((Issue)testCasesStored.get(i)).getKey()));
                  if (TextUtils.stringSet(testcaseResult))
                    m.put("testCaseResults", testcaseResult);
                  else
                      m.put("testCaseResults", "");

                  // Starts from the test case's own state. A state that the test case stored under
                  // this issue's key replaces it. Failing that, the show-linked setting set to
                  // "on" forces "In Progress".
                  Object state = SynapseUtil.getTestCaseStateForIssue((Issue)testCasesStored.get(i));
    			  TestRun4TRPanel.log.debug("Test Case " + ((Issue)testCasesStored.get(i)).getKey() + " has State " + state.toString());
                  
                  final PropertySet ps2 = SynapseUtil.getPropertySetForId(((Issue)testCasesStored.get(i)).getId(), Constants.TESTCASE_TO_TESTRUN_ENTITY);
                  if (ps2.getString(issue.getKey()) != null) {
                      state = ps2.getString(issue.getKey());
                      TestRun4TRPanel.log.debug("linked State is " + state);
                  }else{
                      final ApplicationProperties props = JiraComponentCache.getApplicationProperties2();
                      final String prop = props.getString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT);
                      if ("on".equals(prop))
                          state = "In Progress";
                      TestRun4TRPanel.log.debug("No linked Test Case State of "+ ((Issue)testCasesStored.get(i)).getKey() +" found for Test Plan " + issue.getKey());
                  }
                  m.put("state", (state!=null?SynapseUtil.htmlEncode(state.toString()):""));
    			  // reqKeys is added only when the test case's requirement field holds at least
    			  // one value.
    			  Collection<String> reqKeys = SynapseUtil.getStringCollectionFromCustomField((Issue)testCasesStored.get(i), SynapseUtil.getRequirementField());
    			  if (reqKeys != null && !reqKeys.isEmpty())
    				  m.put("reqKeys", reqKeys);
    			  
    			  // A failed bug search is logged and leaves the row without bugKeys.
    			  List<Issue> dfcts = null;
    			  try {
    				  dfcts = bugService.getBugByTestCase((Issue)testCasesStored.get(i));
    			  } catch (SearchException e) {
    				  TestRun4TRPanel.log.error(e);
    			  }
    			  // Duplicate bug keys are dropped, keeping first-seen order. For example, bugs A,
    			  // B, A give [A, B].
    			  if (dfcts != null && !dfcts.isEmpty()) {
    		          List bugKeys = new ArrayList();
    		          for (final Issue dfect : dfcts) {
    		            String dfectKey = SynapseUtil.removeBadSymbols(dfect.getKey());
    		            if (!bugKeys.contains(dfectKey))
    		              bugKeys.add(dfectKey);
    		          }
    		          m.put("bugKeys", bugKeys);
    		        }
    			  m.put("color", ChangeSynapseTestCaseFactory.getColor(state.toString()));
    			  testCases.add(m);
    			  // Tallies rows per state. The first row in a state starts its bucket at amount 1
    			  // with that state's color, and later rows add one. For example, states Passed,
    			  // Failed, Passed give Passed 2 and Failed 1.
    			  if (!chartDatas.containsKey(m.get("state"))){
    				  Map<String, Object> chartData = new HashMap<String, Object>();
    				  chartData.put("color", ChangeSynapseTestCaseFactory.getColor(state.toString()));
    				  chartData.put("amount", 1);
    				  chartDatas.put(state.toString(), chartData);
    			  } else {
    				  Map<String, Object> chartData = chartDatas.get(state.toString());
    				  Integer amount = (Integer) chartData.get("amount");
    				  chartData.put("amount", (amount+1));
    				  chartDatas.put(state.toString(), chartData);
    			  }
    		  }
    	  }
      }
  	else 
  	{
      // On the closed path the test cases are still looked up by key, but each row is rebuilt from
      // JSON text stored under its key in the testrundata property set. Test cases with blank
      // stored text are skipped entirely.
      if (!refIds.isEmpty()) 
      {
        final PropertySet trPS = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.synapse.testrundata");
        Map<String, Object> map = null;
        String title = null;
        String dfctKey = null;
        JSONObject obj = null;
        JSONArray arr = null;
        String testCaseData = null;
        testCasesStored = null;
        try {
          testCasesStored = this.issueSearchService.getTestCasesByKeys(this.issue.getProjectObject(), (String[]) refIds.toArray(new String[]{}));
        } catch (SearchException e) {
          TestRun4TRPanel.log.error(e);
        }
        if (testCasesStored != null && !testCasesStored.isEmpty())
        {
          for (Issue tc: testCasesStored)
          {
            testCaseData = trPS.getText(tc.getKey());
            if (StringUtils.isNotBlank(testCaseData))
            {
              // Counted before parsing, so a snapshot whose JSON fails still adds to total.
              total += 1;
              // Starts empty, so when parsing fails before the state is read, no row is added but
              // the empty-state chart bucket is still incremented.
              String state = "";
              try 
              {
                // Any missing or malformed field raises JSONException, which is logged and drops
                // the whole row.
                obj = new JSONObject(testCaseData);
                map = new HashMap<String, Object>();
                map.put("key", SynapseUtil.removeBadSymbols(obj.getString("key")));
                map.put("summary", SynapseUtil.htmlEncodeStrLimit(obj.getString("summary")));

                String desc = SynapseUtil.htmlEncode(obj.getString("description"));
                map.put("description", StringUtils.isNotBlank(desc)?desc:"");

                arr = obj.getJSONArray("fixVersions");
                if (arr != null && arr.length() > 0)
                {
                  List pvs = new ArrayList();
                  for (int j=0; j < arr.length(); j++)
                    pvs.add(SynapseUtil.htmlEncodeStrLimit(arr.getString(j), 100));
                  map.put("versions", pvs);
                }

                final String jiraStatus = obj.getString("status");
                // The status is stored by name and resolved back to a status object for the
                // template.
                map.put("status", JiraComponentCache.getConstantsManager2().getStatusByName(jiraStatus));
                          
                arr = obj.getJSONArray("components");
                if (arr != null && arr.length() > 0)
                {
                  List pcs = new ArrayList();
                  for (int j=0; j < arr.length(); j++)
                    pcs.add(SynapseUtil.htmlEncodeStrLimit(arr.getString(j), 100));
                  map.put("components", pcs);
                }

                arr = obj.getJSONArray("requirementKeys");
                if (arr != null && arr.length() > 0)
                {
                  List reqKeys = new ArrayList();
                  for (int j=0; j < arr.length(); j++)
                    reqKeys.add(SynapseUtil.removeBadSymbols(arr.getString(j)));
                  map.put("reqKeys", reqKeys);
                }

                if ((arr = obj.getJSONArray("bugKeys")) != null && arr.length() > 0)
                {
                  List bugKeys = new ArrayList();
                  for (int j=0; j < arr.length(); j++)
                    bugKeys.add(SynapseUtil.removeBadSymbols(arr.getString(j)));
                  map.put("bugKeys", bugKeys);
                }
                // The snapshot's state is used unless the show-linked setting is "on". In that
                // case the state the test case stored under this issue's key wins, and a blank one
                // becomes "In Progress".
                state = obj.getString("testCaseState");
                final ApplicationProperties props = JiraComponentCache.getApplicationProperties2();
                final String prop = props.getString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT);
                if ("on".equals(prop)) {
                    MutableIssue testcaseissue = JiraComponentCache.getIssueManager2().getIssueObject(obj.getString("key"));
                    PropertySet ps2 = SynapseUtil.getPropertySetForId(testcaseissue.getId(), Constants.TESTCASE_TO_TESTRUN_ENTITY);
                    state = ps2.getString(issue.getKey());
                    if(StringUtils.isBlank(state)){
                        state = "In Progress";
                    }
                }

                map.put("state", (state!=null?SynapseUtil.htmlEncode(state):""));
                // Result text comes from the live results property set even on this snapshot path.
                String res = SynapseUtil.htmlEncode(ps.getText(tc.getKey()));
                if (TextUtils.stringSet(res))
                  map.put("testCaseResults", res);
                else
                    map.put("testCaseResults", "");
                map.put("color", ChangeSynapseTestCaseFactory.getColor(state));
                testCases.add(map);
              } 
              catch (JSONException e)
              {
                TestRun4TRPanel.log.error(e);
              }
              // Same per-state tally as the open path, keyed by the raw state string.
              Map<String, Object> chartData = chartDatas.get(state);
              if (chartData == null)
              {
                chartData = new HashMap<String, Object>();
                chartData.put("color", ChangeSynapseTestCaseFactory.getColor(state));
                chartData.put("amount", Integer.valueOf(1));
              }
              else
              {
                Integer amount = (Integer)chartData.get("amount");
                chartData.put("amount", Integer.valueOf(amount.intValue() + 1));
              }
              chartDatas.put(state, chartData);
            }
          }
        }
      }
  	  
  	}
	  
	  // One map per test case, in search order. Rows on the closed path appear only when their
	  // JSON parsed.
	  params.put("issues", testCases);
	  
	  // Turns each bucket's count into a percentage. count keeps the raw number, and amount
	  // becomes count times 100 divided by total, rounded half up to one decimal. For example,
	  // with 3 rows split 1 and 2, the buckets get 33.3 and 66.7.
	  Iterator<String> iter = chartDatas.keySet().iterator();
	  Map<String, Object> chartData = null;
	  double ammount = 0;
	  while (iter.hasNext()){
		  String k = iter.next();
		  chartData = chartDatas.get(k);
		  chartData.put("count", chartData.get("amount"));
		  // Format Percentage of Amount
		  ammount = Double.parseDouble(chartData.get("amount").toString());
		  ammount = ammount * 100 / total;
		  BigDecimal number = new BigDecimal(ammount);
		  number = number.setScale(1, BigDecimal.ROUND_HALF_UP);
		  ammount = number.doubleValue();
		  chartData.put("amount", ammount);
		  
		  chartDatas.put(k, chartData);
	  }
	  // chart parameters
	  params.put("total", (int)total);
	  // Keyed by state text. total is published as a whole number just before this.
	  params.put("chartDatas", chartDatas);
  }

}

/*
 * Builds the template parameters for an issue tab that lists every test run linked to the current
 * test case, with per-run test case details and a chart of run states. populateVelocityParams
 * first records license errors, then fetches the runs and walks them once, building one map per
 * run and counting runs per state in a shared chart map. For a run whose status is not the closed
 * status, the test case data is read live from the current issue. For a closed run it is read from
 * a JSON snapshot stored against the run. After the loop the state counts are turned into
 * percentages of all runs.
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
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.opensymphony.module.propertyset.PropertySet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Builds a Map appropriately for the Test Run Panel
 */
final class TestRunTabAction extends AbstractIssueAction {

	private final Issue issue;
	
    /**
     * One service instance per tab action, used for each open run to look up bugs linked to the
     * test case.
     */
    private BugService bugService = new BugService();
    
    private final ThirdPartyPluginLicenseStorageManager licenseStorage;
	/**
	 * Kept across calls and cleared at the start of each populateVelocityParams, so the list
	 * handed to the template holds only this render's messages.
	 */
	private List errorMessages = new ArrayList();
    
	public TestRunTabAction(final IssueTabPanelModuleDescriptor descriptor, final Issue issue,  ThirdPartyPluginLicenseStorageManager licenseStorage) {
        super(descriptor);	
        this.issue = issue;
        this.licenseStorage = licenseStorage;

    }

    @Override
    public Date getTimePerformed() {
        // Gives the current time on every call, so the action is stamped with the moment it is
        // rendered rather than any stored time.
        return new Date(System.currentTimeMillis());
    }

    @Override
    protected void populateVelocityParams(Map params) {
    	//Make sure that no Error messages from before are still showing
    	errorMessages.clear();

    	//Check for License and add to the error msgs
    	SynapseUtil.validateCustomFieldLicense(errorMessages, licenseStorage);
    	
    	// The same list object is put into params, so any error added after this point is still
    	// seen by the template.
    	params.put("msgErrors", errorMessages);
        List<Issue> testRuns = null;
        try {
        	// A failed search is only logged; testRuns then stays null and is handled by the check
        	// below.
        	testRuns = RequirementCoverageQueries.getTestRunsForTestCase(issue);
    	} catch(SearchException se){
    		TestRun4TCPanel.log.error(se);
    	}
        // With no runs, or a failed search, only msgErrors is set and issues, chartDatas and total
        // are left out of params.
        if(testRuns == null || testRuns.isEmpty()){
            return;
        }        
        
        List<Map<String, Object>> trDatas = new ArrayList<Map<String,Object>>();
        Map<String, Object> testPlan = null;
        Map<String, Object> testCase = null;
        List<String> versions = null;
        List<Issue> bugs = null;
        // Maps each run state text to a map holding its chart color and the number of runs in that
        // state; the number is later replaced by a percentage.
        Map<String, Map<String, Object>> chartDatas = new HashMap<String, Map<String,Object>>();
        Map<String, Object> m = null;
        // Held as a double so the percentage division below is not integer division.
        double total = testRuns.size();

        for(Iterator<Issue> i=testRuns.iterator();i.hasNext();){
            Issue testRunKey = (Issue)i.next();
            testPlan = new HashMap<String, Object>();
            
            testPlan.put("key", SynapseUtil.removeBadSymbols(testRunKey.getKey()));
            testPlan.put("summary", SynapseUtil.htmlEncodeStrLimit(testRunKey.getSummary()));

            String description = SynapseUtil.htmlEncode(testRunKey.getDescription());
            testPlan.put("description", StringUtils.isNotBlank(description) ? description : "");

            testPlan.put("status", testRunKey.getStatusObject());
          
            // A run with no state value gets the empty string, so state is never null and such
            // runs are counted together under the "" key.
            Object state = ObjectUtils.defaultIfNull(testRunKey.getCustomFieldValue(SynapseUtil.getTestRunStateField()), "");
            TestRun4TCPanel.log.debug("test run state: "+state.toString());
            testPlan.put("state", state == null ? "" : state.toString());
            
            // The first run in a state starts its count at 1 and the following runs add one. For
            // example, states Passed, Failed, Passed give Passed 2 and Failed 1.
            if(!chartDatas.containsKey(state.toString())){
                m = new HashMap<String, Object>();
                m.put("color", ChangeSynapseTestCaseFactory.getColor(state.toString()));
                m.put("amount", 1);
            } else {
                m = (Map<String, Object>)chartDatas.get(state.toString());
                m.put("amount", ((Integer)m.get("amount")).intValue()+1);
            }
            chartDatas.put(state.toString(), m);
            
            // A fresh map per run. If neither branch fills in a key, it stays without one and is
            // left off the run below.
            testCase = new HashMap<String, Object>();
            
            
            // Compares the run's status name with the configured closed status name. An open run
            // shows the test case as it is now, and a closed run shows the stored snapshot.
            if(!testRunKey.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())) {
                
                testCase.put("key", SynapseUtil.removeBadSymbols(issue.getKey()));
                testCase.put("summary", SynapseUtil.htmlEncodeStrLimit(issue.getSummary()));
                
                String description2 = issue.getDescription();
                testCase.put("description", StringUtils.isNotBlank(description2) ? SynapseUtil.htmlEncodeStrLimit(description2) : "");
                
                
                // Fix version names are added only when the issue has any. Otherwise the versions
                // entry is left out rather than set to an empty list.
                Collection allVersions = issue.getFixVersions();
                if(allVersions != null && !allVersions.isEmpty()){
                    versions = new ArrayList<String>();
                    for(Iterator iterator = allVersions.iterator(); iterator.hasNext();){
                        Version version = (Version)iterator.next();
                        versions.add(SynapseUtil.htmlEncodeStrLimit(version.getName(),100));
                    }
                    testCase.put("versions", versions);
                }
                
                testCase.put("status", issue.getStatusObject());
                
                Collection comps = issue.getComponentObjects();
                if(comps != null && !comps.isEmpty()){
                    List comp = new ArrayList<String>();
                    for(Iterator iterator = comps.iterator(); iterator.hasNext();){
                        ProjectComponent projectComponent = (ProjectComponent) iterator.next();
                        comp.add(SynapseUtil.htmlEncodeStrLimit(projectComponent.getName(),100));
                    }
                    testCase.put("components", comp);
                }
                
                Object testCaseState = issue.getCustomFieldValue(SynapseUtil.getTestCaseStateField());          
                TestRun4TCPanel.log.debug("Test Case " +issue.getKey()+ " has State " + testCaseState);
                // The test case's state for this run is stored in the test case's property set
                // under the run's key. A stored value there overrides the test case's own state
                // field.
                PropertySet ps = SynapseUtil.getPropertySetForId(issue.getId(), Constants.TESTCASE_TO_TESTRUN_ENTITY);
                if( ps.getString(testRunKey.getKey())!=null){
                	testCaseState = ps.getString(testRunKey.getKey());
                	TestRun4TCPanel.log.debug("linked State is "+testCaseState);
                } else {
                	// With no stored state and the show-linked-test-plans option set to "on", the
                	// state is shown as "In Progress". Otherwise the test case's own state field
                	// value stays.
                	ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();
            	    String showLinkedTestPlans = applicationProperties.getString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT) ;
            	    if("on".equals(showLinkedTestPlans)){
                		testCaseState = "In Progress";
                	}
                	TestRun4TCPanel.log.debug("No linked Test Case State of " +issue.getKey()+ " found for Test Plan " + testRunKey.getKey());
                }
                testCase.put("state", testCaseState == null ? "" : testCaseState.toString());
                // The color is derived from the same state text, with null mapped to "", so state
                // and color always agree.
                testCase.put("color", ChangeSynapseTestCaseFactory.getColor(testCaseState == null ? "" : testCaseState.toString()));
          
                Collection<String> requirementKeys = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getRequirementField());
                if(requirementKeys != null && !requirementKeys.isEmpty()){
                    testCase.put("reqKeys", requirementKeys);
                }
                
                try{
                    // A failed bug search is only logged and the bug keys are then built from
                    // whatever bugs holds.
                    bugs = bugService.getBugByTestCase(issue);
                } catch (SearchException e) {
                    TestRun4TCPanel.log.error(e);
                }
                if(bugs != null && !bugs.isEmpty()) {
                    List<String> bugKeys = new ArrayList<String>();
                    for(Iterator<Issue> b = bugs.iterator(); b.hasNext();){
                        Issue bug = b.next();
                        String key = SynapseUtil.removeBadSymbols(bug.getKey());
                        // Bug keys are de-duplicated after passing through removeBadSymbols, so
                        // keys that become equal are listed once.
                        if(!bugKeys.contains(key)){
                            bugKeys.add(SynapseUtil.removeBadSymbols(key));
                        }
                    }                
                    testCase.put("bugKeys", bugKeys);                
                }       
            } else {
            	// For a closed run, the snapshot is text stored in the run's property set under
            	// the test case key. With no snapshot, testCase stays without a key and no test
            	// case is shown for this run.
            	PropertySet ps = SynapseUtil.getPropertySetForId(testRunKey.getId(), "com.zalviria.synapse.testrundata");
            	String json = ps.getText(issue.getKey());
            	if (StringUtils.isNotBlank(json)){
            		try {
						JSONObject jso = new JSONObject(json);
						// Replaced only after the JSON parses. If a later field lookup throws, the
						// entries already put stay in this map and, once key is set, are still
						// attached below.
						testCase = new HashMap<String, Object>();
						
						testCase.put("key", SynapseUtil.removeBadSymbols(jso.getString("key")));
		                testCase.put("summary", SynapseUtil.htmlEncodeStrLimit(jso.getString("summary")));
		                
		                String desc = jso.getString("description");
		                testCase.put("description", StringUtils.isNotBlank(desc) ? SynapseUtil.htmlEncode(desc) : "");
		                
		                JSONArray ja = jso.getJSONArray("fixVersions");
		                if (ja != null && ja.length() > 0){
		                	versions = new ArrayList();
		                	for (int x=0;x<ja.length();x++){
		                		versions.add(SynapseUtil.htmlEncodeStrLimit(ja.getString(x),100));
		                	}
		                	testCase.put("versions", versions);
		                }
		                
		                String statusName = jso.getString("status");
		                // The status is looked up again by the stored name, so the shown status
		                // object comes from the current configuration.
		                testCase.put("status", JiraComponentCache.getConstantsManager2().getStatusByName(statusName));
			            
			            ja = jso.getJSONArray("components");
			            if (ja != null && ja.length() > 0){
			            	List compList = new ArrayList();
			            	for (int x=0;x<ja.length();x++){
			            		compList.add(SynapseUtil.htmlEncodeStrLimit(ja.getString(x),100));
			            	}
			            	testCase.put("components", compList);
			            }
			            
			            ja = jso.getJSONArray("requirementKeys");
			            if (ja != null && ja.length() > 0){
			            	List req = new ArrayList();
			            	for (int x=0;x<ja.length();x++){
			            		req.add(SynapseUtil.removeBadSymbols(ja.getString(x)));
			            	}
			            	testCase.put("reqKeys", req);
			            }
			            
			            ja = jso.getJSONArray("bugKeys");
			            if (ja != null && ja.length() > 0){
			            	List b = new ArrayList();
			            	for (int x=0;x<ja.length();x++){
			            		b.add(SynapseUtil.removeBadSymbols(ja.getString(x)));
			            	}
			            	testCase.put("bugKeys", b);
			            }
			            
			            // By default the state comes from the snapshot.
			            String testCaseState = jso.getString("testCaseState");
                        testCaseState=testCaseState.toString();
                        ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();
                    	String showLinkedTestPlans = applicationProperties.getString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT) ;
                    	// When the option is "on", the snapshot state is replaced by the value
                    	// stored on the live test case, found by the snapshot's key, for this
                    	// run's key. A blank value there becomes "In Progress".
                    	if("on".equals(showLinkedTestPlans)){
                            MutableIssue tc = JiraComponentCache.getIssueManager2().getIssueObject(jso.getString("key"));
                            PropertySet pSet = SynapseUtil.getPropertySetForId(tc.getId(), Constants.TESTCASE_TO_TESTRUN_ENTITY);
                            testCaseState = pSet.getString(testRunKey.getKey());
                            if( StringUtils.isBlank( testCaseState ) ){
                                testCaseState = "In Progress";
                            }
                    	}
			            testCase.put("state", testCaseState == null ? "" : SynapseUtil.htmlEncode(testCaseState));
			            testCase.put("color", ChangeSynapseTestCaseFactory.getColor(testCaseState));
			            
					} catch (JSONException e) {
						TestRun4TCPanel.log.error(e);
					}
            	}
            }
            
            // Attaches the test case only when a key was filled in. A run without one is still
            // listed, just without test case data.
            if(testCase.get("key") != null)
                testPlan.put("tc", testCase);
            
            trDatas.add(testPlan);
        }
        params.put("issues", trDatas);
        
        // Turns each state's run count into a percentage of all runs, keeping the raw number under
        // "count". For example, 3 of 8 runs gives 3*100/8 = 37.5, and 1 of 3 gives 33.33…, rounded
        // half up to 33.3.
        Set k = chartDatas.keySet();
        
        for(Iterator it = k.iterator(); it.hasNext();){
            String key = (String) it.next();
            m = (Map<String, Object>)chartDatas.get(key);
            m.put("count", ((Integer)m.get("amount")).intValue());
            BigDecimal r = new BigDecimal(Double.parseDouble(m.get("amount").toString())*100/total);
            m.put("amount", r.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
            chartDatas.put(key, m);
        }

        // The count of runs, cast back from the double used for the percentages.
        params.put("total", (int)total);
        params.put("chartDatas", chartDatas);
    }
}

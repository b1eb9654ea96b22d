/*
 * Calculated field that derives a test run's overall result from snapshots of its test cases. Runs
 * whose status is not the closed status show "In Progress". For closed runs, the issues listed in
 * the test case field are resolved to ids, their snapshots for this run are fetched from
 * TestCaseSnapshotService, and the state stored in each snapshot is tallied and reduced to one
 * label.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.FieldSnapshot;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestRunStateField extends CalculatedCFType
{

    private static Logger.Log log = JiraComponentCache.getLogger(TestRunStateField.class);

    protected TestCaseSnapshotService testCaseSnapshotService;

    public TestRunStateField(TestCaseSnapshotService testCaseSnapshotService) {
        this.testCaseSnapshotService = testCaseSnapshotService;
    }

    @Override
    public Object getSingularObjectFromString(String s)
    {
        // The value is a plain string label, so conversion in both directions is identity or
        // toString.
        return s;
    }

    @Override
    public String getStringFromSingularObject(Object o)
    {
        if (o != null) {
            return o.toString();
        }
        return null;
    }

    @Override
    public Object getValueFromIssue(CustomField field, Issue issue)
    {
    	SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.synapse.testrundata");
        Object object = null;
        String color;
        List states = new ArrayList();
        // Compares the issue's status name with the configured closed status name; any other
        // status short-circuits to "In Progress" without reading snapshots.
        if(!((String)issue.getStatusObject().getName()).equals(SynapseUtil.getTestCaseClosedStatus())){
        	color = "In Progress";
        }else{

        	final JSONObject stateObjectCount = new JSONObject();
        	final JSONObject stateObject = new JSONObject();
        	try { 
        		// The counters are preset to 0. "Can't Test" is keyed with an HTML-escaped
        		// apostrophe, so a snapshot whose text is the plain "Can't Test" is counted under
        		// a separate key created by the put below.
        		stateObjectCount.put("In Progress", 0);
        		stateObjectCount.put("Passed", 0);
        		stateObjectCount.put("Failed", 0);
        		stateObjectCount.put("Can&#39;t Test", 0);
        		Collection<String> selectedTests = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getTestCaseField());
        		Map testCaseStates = new HashMap();
        		issue.getStatusObject();
        		Collection<String> testIds = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getTestCaseField());
        		List testCaseIds = new ArrayList();
        		for (String testId : testIds)
        		{
        			// Each entry in the test case field is looked up as an issue key, and its
        			// numeric id is collected for the snapshot query.
        			MutableIssue testCaseIssue = JiraComponentCache.getIssueManager2().getIssueObject(testId);
        			testCaseIds.add(testCaseIssue.getId());
        			testCaseIssue.isSubTask();
        		}
        		List<TestCaseSnapshot> testCaseSnapshots = testCaseSnapshotService.getByTestRunAndIds(issue.getId(), testCaseIds);
        		for (TestCaseSnapshot testCaseSnapshot : testCaseSnapshots)
        		{
        				for (final FieldSnapshot f : testCaseSnapshot.getFieldSnapshots()) {
        					if (f.getCFId().equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId())) {
        						// The snapshot's stored state value is JSON whose "text" property
        						// holds the state name used as the counter key.
        						JSONObject frJsonObj = new JSONObject(f.getCFValue());
        						testCaseStates.put(testCaseSnapshot.getIssueId(), frJsonObj.getString("text"));
        						String stateName = frJsonObj.getString("text").toString();
        						int count = 0;
        						if (stateObjectCount.has(stateName)) {
        							count = stateObjectCount.getInt(stateName);
        						}
        						count = count + 1;
        						stateObjectCount.put(stateName, count);
        					}
        				}
        			}
	
	            color = "";             
	            int passedTests =0;
	            if(stateObjectCount.has("Failed")) {
	            	passedTests = stateObjectCount.getInt("Passed");
	            }
	
	            // Precedence: any Failed or In Progress gives "Failed"; otherwise any Can't Test
	            // under either spelling gives "Can't Test"; otherwise any Passed gives "Passed".
	            // For example, Passed 3 and Can't Test 1 give "Can't Test", Passed 2 and Failed 1
	            // give "Failed", and zero snapshots leave "".
	            if ((stateObjectCount.has("Failed") && stateObjectCount.getInt("Failed") > 0) || (stateObjectCount.has("In Progress") && stateObjectCount.getInt("In Progress") > 0)) {
	                color = "Failed";
	            } else if (((stateObjectCount.has("Can&#39;t Test") && stateObjectCount.getInt("Can&#39;t Test") > 0) || (stateObjectCount.has("Can't Test") && stateObjectCount.getInt("Can't Test") > 0)) && (((stateObjectCount.has("Failed") && stateObjectCount.getInt("Failed") == 0)) || (stateObjectCount.has("In Progress") && stateObjectCount.getInt("In Progress") == 0))) {
	                color = "Can't Test";
	            } else if ((stateObjectCount.has("Passed") && stateObjectCount.getInt("Passed") > 0) && (((stateObjectCount.has("Failed") && stateObjectCount.getInt("Failed") == 0)) || (stateObjectCount.has("In Progress") && stateObjectCount.getInt("In Progress") == 0))) {
	                color = "Passed";
	            } else if ((stateObjectCount.has("Can't Test") && stateObjectCount.getInt("Can't Test") > 0) && (stateObjectCount.has("Passed") && stateObjectCount.getInt("Passed") > 0)) {
	                color = "Can't Test";
	            }
	
	            stateObject.put("color", color);        
        	}catch(Exception e){
        		// Any failure while reading issues, snapshots or JSON makes the run show "In
        		// Progress".
        		color = "In Progress";
        	}
        }
        // A label containing "java" is replaced by an empty string before it is returned.
        if(color.toString().contains("java"))
        	color="";
        object = color;

        return object;
    }
}

/*
 * Workflow post function that writes the state configured in its descriptor, under
 * testcasestateid, into the test case state custom field of the transitioning issue.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.MutableIssue;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;

import java.util.Map;

public class ChangeSynapseTestCaseFunction implements FunctionProvider
{
    private static final Log log = JiraComponentCache.getLogger(ChangeSynapseTestCaseFunction.class);
    
    public void execute(Map transientVars, Map param, PropertySet ps) {
        MutableIssue issue;
        String testCaseStateId;

        try {
            issue = (MutableIssue) transientVars.get("issue");
            // The second map holds the descriptor arguments; the value is set as stored, without
            // passing through checkTestCaseState.
            testCaseStateId = (String) param.get(ChangeSynapseTestCaseFactory.SAVED_VALUE_ID);
            log.debug("New test case state: "+testCaseStateId);
            issue.setCustomFieldValue(SynapseUtil.getTestCaseStateField(), testCaseStateId);			
		} catch (Exception e) {
			log.error("Error during ChangeSynapseTestCaseFunction transition", e);
		}
    }
}

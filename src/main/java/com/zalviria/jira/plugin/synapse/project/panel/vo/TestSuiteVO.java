/*
 * Holds one test suite for a project panel: a summary, a container string and its test case
 * issues, plus per-issue colors and counts of test cases by workflow status and by test case
 * state. Calling setTestcases is what fills the color maps and the counts, so it must run before
 * their getters are used. The two string getters then render the counts as comma-separated text.
 */
package com.zalviria.jira.plugin.synapse.project.panel.vo;

import com.atlassian.jira.issue.Issue;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TestSuiteVO {
    
    private String summary;
    private String container;
    /**
     * Raw list of Issue objects; setTestcases casts each element to Issue.
     */
    private List testcases = new ArrayList();
    private Map colorTypeIssues = new HashMap();
    private Map colorIssues = new HashMap();
    private Map tcStates = new HashMap();
    private Map tcStatuses = new HashMap();
    
    public TestSuiteVO(){ }
    
    public void setSummary(String summary){
        this.summary = summary;
    }
    
    public String getSummary(){
        return this.summary;
    }
    
    public String getContainer() {
        return container;
    }
    
    public void setContainer(String container) {
        this.container = container;
    }
    
    /**
     * Keeps the given list itself and rebuilds both color maps keyed by issue key. A duplicate key
     * overwrites its color entries but is counted again in the status and state tallies.
     */
    public void setTestcases(List testcases){
        this.testcases = testcases;
        this.colorIssues.clear();
        this.colorTypeIssues.clear();
        String value = null;
        String status = null;
        SynapseUtil sUtil = new SynapseUtil();
        
        for(Iterator it=testcases.iterator();it.hasNext();){
            Issue issue = (Issue)it.next();
            this.colorIssues.put(issue.getKey(), sUtil.getClassColorByIssue(issue));
            this.colorTypeIssues.put(issue.getKey(), DashboardConfig.getIssueTypeColor(issue.getIssueTypeObject().getId()));
                    
            status = issue.getStatusObject().getName();
            if(this.tcStatuses.get(status) != null) {
                this.tcStatuses.put(status, (((Integer)this.tcStatuses.get(status)).intValue()+1));
            } else {
                this.tcStatuses.put(status, 1);
            }
            // A test case with no state value is counted under the default state from
            // ChangeSynapseTestCaseFactory, so every test case appears in the state counts.
            Object obj = issue.getCustomFieldValue(SynapseUtil.getTestCaseStateField());
            if(obj == null) {
                obj = ChangeSynapseTestCaseFactory.getDefaultFieldValue();
            }
            // states are counted under their string form
            if(this.tcStates.get(obj.toString()) != null){
                this.tcStates.put(obj.toString(), (((Integer)this.tcStates.get(obj.toString())).intValue()+1));
            } else {
                this.tcStates.put(obj.toString(), 1);
            }
        }
    }
    
    public List getTestcases(){
        return this.testcases;
    }
    
    public Map getColorIssues(){
        return this.colorIssues;
    }
    
    public Map getColorTypeIssues(){
        return this.colorTypeIssues;
    }
    
    public int getTcTotal(){
        return this.testcases.size();
    }
    
    public Map getTcStates(){
        return this.tcStates;
    }
    
    /**
     * Builds text such as "Passed[2],Failed[1]" from the state counts. The comma is added only
     * once the text is non-blank, the order follows HashMap iteration and is not stable, and an
     * empty map yields an empty string.
     */
    public String getTcStatesString(){
        String value = "";
        for(Iterator it = this.tcStates.keySet().iterator();it.hasNext();){
            String key = (String)it.next();
            value = value+(StringUtils.isBlank(value) ? "" : ",")+key+"["+this.tcStates.get(key)+"]";
        }
        return value;
    }
    
    public String getTcStatusesString(){
        String value = "";
        for(Iterator it = this.tcStatuses.keySet().iterator();it.hasNext();){
            String key = (String)it.next();
            value = value+(StringUtils.isBlank(value) ? "" : ",")+key+"["+this.tcStatuses.get(key)+"]";
        }
        return value;
    }
}

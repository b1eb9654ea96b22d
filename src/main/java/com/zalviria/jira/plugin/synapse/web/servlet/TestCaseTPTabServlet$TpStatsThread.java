package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.model.FieldSnapshot;
import com.zalviria.jira.plugin.synapse.ao.model.TestCaseSnapshot;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Computes state and status chart data for one test plan on its own thread. The thread name is the
 * servlet's operation name, so later requests can find the thread. The result is always published
 * under that name when run() ends.
 */
class TpStatsThread
  extends Thread
{
  private long progress;
  private Issue issue;
  private User user;
  private final Log logger = JiraComponentCache.getLogger(TpStatsThread.class);
  private TestCaseTPTabServlet servlet;
  
  public TpStatsThread(TestCaseTPTabServlet servlet, String name, Issue i, User user)
  {
    super(name);
    this.servlet = servlet;
    this.issue = i;
    this.user = user;
    this.progress = 0L;
  }
  
  @Override
  public void run() {
    logger.debug("start thread for issue " + this.issue.getKey());
    TestCaseSearcher v2 = new TestCaseSearcher();
    JSONObject jsonResp = new JSONObject();
    JSONObject chartDatas = new JSONObject();
    JSONObject states = new JSONObject();
    JSONObject statuses = new JSONObject();
    double process = 0.0D;
    
    List<Issue> tcsIssues = null;
    List<Long> tcIds = new ArrayList();
    
    Collection<String> keys = SynapseUtil.getStringCollectionFromCustomField(this.issue, 
      SynapseUtil.getTestCaseField());
    this.logger.debug("adding test cases");
    try {
      // If the custom field yields null, the resulting exception is caught below and an empty
      // object is still published.
      tcsIssues = v2.getSubtestsAndTestCasesByKeysSorted(null, null, (String[])
        keys.toArray(new String[0]), this.user);
      
      if (!this.issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
      {
        if (tcsIssues != null && !tcsIssues.isEmpty()) {
          JiraComponentCache.getIssueManager2();
          // process is the total used as the denominator for the percentages.
          process += tcsIssues.size();
          for (Issue tcsIssue : tcsIssues) {
            String tcState = SynapseUtil.getTestCaseStateInTestRun(this.issue, tcsIssue);
            if (tcState.equals("Can&#39;t Test")) {
              tcState = "Can't Test";
            }
            
            JSONObject obj;
            if (!states.has(tcState)) {
              obj = new JSONObject();
              obj.put("color", ChangeSynapseTestCaseFactory.getColor(tcState));
              obj.put("amount", Integer.valueOf(1));
            } else {
              obj = states.getJSONObject(tcState);
              obj.put("amount", Integer.valueOf(obj.getInt("amount") + 1));
            }
            states.put(tcState, obj);
            
            String sName = tcsIssue.getStatusObject().getName();
            JSONObject obj2;
            if (!statuses.has(sName)) {
              obj2 = new JSONObject();
              obj2.put("count", Integer.valueOf(1));
            } else {
              obj2 = statuses.getJSONObject(sName);
              obj2.put("count", Integer.valueOf(obj2.getInt("count") + 1));
            }
            statuses.put(sName, obj2);
          }
        }
      } else {
        this.logger.debug("test run closed");
        SynapseUtil.getPropertySetForId(this.issue.getId(), "com.zalviria.synapse.testrundata");
        
        Map mapExisting = new HashMap();
        
        Status status = this.issue.getStatusObject();
        // A closed plan is counted only when it is a test run in the plan-closed status. Otherwise
        // the totals stay 0 and no states are added.
        if ((SynapseUtil.isTestRun(this.issue.getIssueTypeObject().getId())) && (status != null)
            && SynapseUtil.getTestPlanClosedStatus().equals(status.getName()))
        {
          for (String key : keys) {
            tcIds.add(JiraComponentCache.getIssueManager2().getIssueObject(key).getId());
          }
          List<TestCaseSnapshot> tcSnapshots = this.servlet.snapshotService
            .getByTestRunAndIds(this.issue.getId(), tcIds);
          
          // Every snapshot adds to the total, but only snapshots holding a test case state field
          // add to the counts. The percentages can then sum to less than 100.
          process += tcSnapshots.size();
          for (TestCaseSnapshot tcSnapshot : tcSnapshots) {
            // only the test case state field of each snapshot is counted
            for (FieldSnapshot snapshot : tcSnapshot.getFieldSnapshots()) {
              if (snapshot.getCFId().equalsIgnoreCase(
                  SynapseUtil.getTestCaseStateField().getId())) {
                JSONObject customField = new JSONObject(snapshot.getCFValue());
                mapExisting.put(tcSnapshot.getIssueId(), 
                  customField.getString("text"));
                String tcState;
                if ((tcState = customField.getString("text").toString()).equals("Can&#39;t Test")) {
                  tcState = "Can't Test";
                }
                
                JSONObject obj;
                if (!states.has(tcState)) {
                  obj = new JSONObject();
                  obj.put("color", ChangeSynapseTestCaseFactory.getColor(tcState));
                  obj.put("amount", Integer.valueOf(1));
                } else {
                  obj = states.getJSONObject(tcState);
                  obj.put("amount", Integer.valueOf(obj.getInt("amount") + 1));
                }
                states.put(tcState, obj);
                
                // In the closed branch, "statuses" is keyed by the state text, not by a workflow
                // status.
                String sName2 = customField.getString("text").toString();
                JSONObject obj2;
                if (!statuses.has(sName2)) {
                  obj2 = new JSONObject();
                  obj2.put("count", Integer.valueOf(1));
                } else {
                  obj2 = statuses.getJSONObject(sName2);
                  obj2.put("count", 
                    Integer.valueOf(obj2.getInt("count") + 1));
                }
                statuses.put(sName2, obj2);
              }
            }
          }
        }
      }
      
      // turn the state counts into percentages of the total
      Iterator keyIterator = states.keys();
      while (keyIterator.hasNext()) {
        String stateKey = (String)keyIterator.next();
        JSONObject stateData = states.getJSONObject(stateKey);
        stateData.put("count", Integer.valueOf(stateData.getInt("amount")));
        stateData.put("amount", 
          Double.valueOf(new BigDecimal(stateData.getDouble("amount") * 100.0D / process).setScale(1, 4).doubleValue()));
        states.put(stateKey, stateData);
      }
      this.logger.debug("chart datas states" + states.toString());
      keyIterator = statuses.keys();
      while (keyIterator.hasNext()) {
        String statusKey = (String)keyIterator.next();
        JSONObject statusData = statuses.getJSONObject(statusKey);
        statusData.put("count", Integer.valueOf(statusData.getInt("count")));
        statuses.put(statusKey, statusData);
      }
      this.logger.debug("chart datas statuses" + statuses.toString());
      
      chartDatas.put("states", states);
      chartDatas.put("statuses", statuses);
      
      jsonResp.put("chartDatas", chartDatas);
      // The total is sent as an int.
      jsonResp.put("total", Integer.valueOf((int)process));
    } catch (Exception e) {
      this.logger.error(e);
    }
    
    // Stored even after an exception, so a polling client always reaches "finished", possibly with
    // an empty result.
    TestCaseTPTabServlet.statsResults.put(getName(), jsonResp);
    this.logger.debug("finish thread for issue " + this.issue.getKey());
  }
  
  public long getProgress() {
    return 0L;
  }
}

/*
 * Workflow post function that queues an AssignSubtestsTask on the shared OperationQueue when
 * subtests are enabled and the transitioned issue is of the test run type. Each issue has a single
 * operation id built from its key. Before queuing, any earlier operation under that id is removed,
 * and if it was still unfinished its result map is handed to the new task. Failures inside the
 * queuing step are logged rather than rethrown.
 */
package com.zalviria.jira.plugin.synapse.operation;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.impl.TestStepsServiceImpl;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AssignSubtestsFunction implements FunctionProvider {

	static final Logger.Log log = JiraComponentCache
			.getLogger(AssignSubtestsFunction.class);

	/**
	 * Set once in the constructor; execute passes this instance to each AssignSubtestsTask it
	 * creates.
	 */
	final TestStepsServiceImpl testStepsService;

	public AssignSubtestsFunction(TestStepsServiceImpl testStepsService) {
		this.testStepsService = testStepsService;
	}

	public void execute(Map args, Map transientVars, PropertySet propertySet) {

		log.debug("Assign subtests postfunction called");

		// The issue is read from the first map under the key issue; when it is absent the method
		// only logs an error and queues nothing.
		MutableIssue issue = (MutableIssue)args.get("issue");
		if (issue!=null) {
			Collection testcases = (Collection)issue.getCustomFieldValue(SynapseUtil.getTestCaseField());
			log.debug("cf value "+testcases);
			// The operation id is per issue, e.g. key TP-12 gives synapse_assignsubtests_TP-12, so
			// a later transition on the same issue finds and replaces the earlier operation.
			String operationName = "synapse_assignsubtests_"+issue.getKey();

			log.debug("PostFunction: create value ---->");
			try {

				if(SynapseUtil.isUseSubtests()) {
					if(SynapseUtil.isTestRun(issue.getIssueTypeObject().getId())) {
						log.debug("Subtests enabled and issue is a test plan");
						
						// Reload the issue to log the stored test case value
						IssueManager issueManager = JiraComponentCache.getIssueManager2();
						MutableIssue issueFromIssueManager = issueManager.getIssueObject(issue.getId());
						log.debug("Also Test Plan from issue manager has tc cf: "+issueFromIssueManager.getCustomFieldValue(SynapseUtil.getTestCaseField()));
						OperationQueue opmanager = OperationQueue.getInstance();
						SubtestOperation operation = (SubtestOperation) opmanager.getOperationById(operationName);
						User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
						LinkedHashMap map = null;
						// Cancel an unfinished operation and carry over its partial results
						if(operation!=null && !operation.isFinished() && operation.getPercent()!=100) {
							// The old operation is stopped and taken off the queue before its
							// replacement with the same id is enqueued below.
							operation.setRunning(false);
							opmanager.cancelOperation(operation.getId());
							opmanager.removeOperation(operation.getId());
							log.debug("operation "+operationName+" existed but was cancelled");
							map = operation.getResultMap();
						}else {
							log.debug("operation "+operationName+" doesnt exist or doesnt work");
							// An operation that is finished, or reports 100 percent, is only
							// removed so the new one can take its id; its results are not reused.
							if(operation!=null) {
							opmanager.removeOperation(operation.getId());}
							map=null;
						}

						// Reached in both branches; map is null when there are no partial results
						// to carry over.
						opmanager.enqueueOperation(new AssignSubtestsTask(this, operationName, issue, map, user));
					}
				}

			} catch(Exception e){
				// Errors are logged and not rethrown, so the workflow transition carries on.
				log.error("PostFunction create value error: ",e);
			}

			log.debug("<---- PostFunction: create value");
		}else {
			log.error("Assign subtests postfunction created at issue null");
		}

	}
}

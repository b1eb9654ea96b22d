/*
 * A queued work item that runs the bulk update of one test suite's test cases with the state and
 * status chosen in TestCaseServlet; the queue calls run once the operation has been enqueued.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.jira.project.Project;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.TestCaseBulkUpdater;

import java.util.List;

class TestSuiteUpdateOperation extends Operation {
	private TestCaseBulkUpdater updater;
	private Project project;
	private String testSuiteName;
	private List testCases;
	private String state;
	private String status;
	private TestCaseServlet servlet;
	
	TestSuiteUpdateOperation(final TestCaseServlet servlet, final String name, final TestCaseBulkUpdater updater, final Project project, final String testSuiteName, final List testCases, final String state, final String status){
		super(name);
		this.updater = updater;
		this.project = project;
		this.testSuiteName = testSuiteName;
		this.testCases = testCases;
		this.state = state;
		this.status = status;
		
	}
	@Override
	public void run(){
		try {
            updater.updateTestCases(project.getKey(), testSuiteName, testCases, state, status, this);
        } catch (NullPointerException e) {
            TestCaseServlet.log.error(e);
        }
	}
}

/*
 * Holds one shared instance of each service and hands it out, building a default implementation
 * the first time a getter finds its field empty. All callers go through getInstance, so everyone
 * who calls a given getter gets the same object. For the test case, requirement and test suite
 * services, a setter can install a different implementation. The setter must run before any code
 * that should see the new object calls the getter, because earlier callers keep the object they
 * already received.
 */
package com.zalviria.jira.plugin.synapse.service;

import com.zalviria.jira.plugin.synapse.service.impl.PanelJsonBuilder;
import com.zalviria.jira.plugin.synapse.service.impl.PanelPrefsService;
import com.zalviria.jira.plugin.synapse.service.impl.TestSuiteServiceImpl;
import com.zalviria.jira.plugin.synapse.service.impl.RequirementServiceImpl;
import com.zalviria.jira.plugin.synapse.service.impl.TestCaseServiceImpl;
import com.zalviria.jira.plugin.synapse.service.impl.PanelJsonBuilder;

public class ServiceFactory {
	/**
	 * Stays null until the first getInstance call creates it, then every later call returns that
	 * same object.
	 */
	private static ServiceFactory serviceFactory = null;

	private TestSuiteService testSuiteService;
	private TestCaseService testCaseService;
	private ReqService reqService;
	private IssueParserService issueParserService;
	private PanelService panelService;
	private SnapshotPanelService snapshotPanelService;
	private LegacySnapshotPanelService legacySnapshotPanelService;
	private PanelPrefsService panelPrefsService;
	private PanelJsonBuilder testPlanOperationService;

	/**
	 * Private, so an instance can only come from getInstance.
	 */
	private ServiceFactory() {

	}

	public static ServiceFactory getInstance() {
		if (serviceFactory == null) {
			serviceFactory = new ServiceFactory();
		}
		return serviceFactory;
	}

	/**
	 * Replaces the current test case service; passing null makes the next getTestCaseService call
	 * build a new TestCaseServiceImpl.
	 */
	public void setTestCaseService(TestCaseService testCaseService) {
		this.testCaseService = testCaseService;
	}

	public TestCaseService getTestCaseService() {
		if (testCaseService == null) {
			testCaseService = new TestCaseServiceImpl();
		}
		return testCaseService;
	}

	public void setReqService(ReqService reqService) {
		this.reqService = reqService;
	}

	public ReqService getReqService() {
		if (reqService == null) {
			reqService = new RequirementServiceImpl();
		}
		return reqService;
	}
	
	public void setTestSuiteService(TestSuiteService testSuiteService) {
	    this.testSuiteService = testSuiteService;
	}
	
	public TestSuiteService getTestSuiteService() {
	    if(testSuiteService == null) {
	        testSuiteService = new TestSuiteServiceImpl();
	    }
	    return testSuiteService;
	}

	public IssueParserService getIssueParserService() {
		if (issueParserService == null) {
			issueParserService = new IssueParserService();
		}
		return issueParserService;
	}

	public PanelService getPanelService() {
		if (panelService == null) {
			panelService = new PanelService();
		}
		return panelService;
	}

	public SnapshotPanelService getSnapshotPanelService() {
		if (snapshotPanelService == null) {
			snapshotPanelService = new SnapshotPanelService();
		}
		return snapshotPanelService;
	}

	public LegacySnapshotPanelService getLegacySnapshotPanelService() {
		if (legacySnapshotPanelService == null) {
			legacySnapshotPanelService = new LegacySnapshotPanelService();
		}
		return legacySnapshotPanelService;
	}

	public PanelPrefsService getPanelPrefsService() {
		if (panelPrefsService == null) {
			panelPrefsService = new PanelPrefsService();
		}
		return panelPrefsService;
	}

	/**
	 * Returns a PanelJsonBuilder under this name; like the other setter-less getters, it builds
	 * one on the first call and offers no way to swap it.
	 */
	public PanelJsonBuilder getTestPlanOperationService() {
		if (testPlanOperationService == null) {
			testPlanOperationService = new PanelJsonBuilder();
		}
		return testPlanOperationService;
	}
}

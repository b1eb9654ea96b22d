/*
 * Groups fixed names used when setting up the plugin's custom fields, screens, issue types, links,
 * workflows and schemes. Each custom field has an issue type label, a field module key, a searcher
 * module key and an info message key. Module keys take the Atlassian form of plugin key, a colon,
 * then the module key. Every member is static, and all are private except
 * testRunStateSearcherModule. Several names are assembled from others during class initialization.
 */
package com.zalviria.jira.plugin.synapse;

public final class CustomFieldConfig {
	private static final String requirementIssueType = "Requirement";
	/**
	 * The part before the colon equals Constants.PLUGIN_KEY, so renaming the plugin key means
	 * updating every module key here as well.
	 */
	private static final String requirementFieldModule = "com.zalviria.jira.plugin.synapse:req_field";
	private static final String requirementSearcherModule = "com.zalviria.jira.plugin.synapse:req_searcher";
	private static final String requirementFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.requirement";

	private static final String testCaseIssueType = "Test Case";
	private static final String testCaseFieldModule = "com.zalviria.jira.plugin.synapse:testCase_field";
	private static final String testCaseSearcherModule = "com.zalviria.jira.plugin.synapse:testcase_field_searcher";
	private static final String testCaseFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.testcase";

	private static final String testSuiteIssueType = "Test Suite";
	private static final String testSuiteFieldModule = "com.zalviria.jira.plugin.synapse:testsuite_field";
	private static final String testSuiteSearcherModule = "com.zalviria.jira.plugin.synapse:testsuite_field_searcher";
	private static final String testSuiteFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.testsuite";

	private static final String testCaseStateIssueType = "Test Case State";
	private static final String testCaseStateFieldModule = "com.zalviria.jira.plugin.synapse:testcasestate_field";
	private static final String testCaseStateSearcherModule = "com.zalviria.jira.plugin.synapse:testcasestate_searcher";
	private static final String testCaseStateFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.testcasestate";

	private static final String testCaseStepsIssueType = "Test Case Steps";
	private static final String testCaseStepsFieldModule = "com.zalviria.jira.plugin.synapse:testcasesteps_field";
	private static final String testCaseStepsSearcherModule = "com.zalviria.jira.plugin.synapse:testcasesteps_searcher";
	private static final String testCaseStepsFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.testcasesteps";

	private static final String testPlanStateIssueType = "Test Plan State";
	private static final String testRunStateFieldModule = "com.zalviria.jira.plugin.synapse:testrunstate_field";
	/**
	 * Holds null rather than a module key, so any code that reads it has to allow for the test run
	 * state field having no searcher.
	 */
	static final String testRunStateSearcherModule = null;
	private static final String testRunStateFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.testrunstate";

	private static final String testCaseResultsIssueType = "Test Case Results";
	private static final String testCaseResultsFieldModule = "com.zalviria.jira.plugin.synapse:testcaseresults_field";
	private static final String testCaseResultsSearcherModule = "com.zalviria.jira.plugin.synapse:testcaseresults_searcher";
	private static final String testCaseResultsFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.testcaseresults";

	private static final String parentIssueType = "Parent";
	private static final String parentRequirementFieldModule = "com.zalviria.jira.plugin.synapse:parentrequirement_field";
	private static final String parentRequirementSearcherModule = "com.zalviria.jira.plugin.synapse:parentrequirement_searcher";
	private static final String parentRequirementFieldInfoKey = "com.zalviria.synapse.config.operation.customfield.info.parentrequirement";

	/**
	 * Unlike the field strings above, the screen and tab names are not final, so they are plain
	 * mutable statics.
	 */
	private static String manualResultsScreenName = "Synapse Test Case Results Manual screen";
	private static String automaticResultsScreenName = "Synapse Test Case Results Automatic screen";
	private static String testPlanResultsScreenName = "Synapse Test Plan Results screen";

	private static String fieldsTabName = "Fields";

	private static final String requirementName = "Requirement";
	private static final String testCaseName = "Test Case";
	private static final String testPlanName = "Test Plan";
	private static final String bugName = "Bug";
	private static final String subRequirementName = "SubRequirement";
	private static final String subTestName = "SubTest";
	private static final String parentLinkName = "Parent";

	/**
	 * Two directional descriptions for the link whose name is held in parentLinkName.
	 */
	private static final String parentLinkOutward = "is Parent of";
	private static final String childLinkOutward = "is Child of";

	private static String manualWorkflowFile = "manualtestcase.xml";
	private static String manualWorkflowName = "Test Case Manual workflow";

	/**
	 * Evaluated once at class initialization from manualWorkflowName, giving "synapseRT Test Case
	 * Manual workflow"; it must stay below that field, and later changes to manualWorkflowName do
	 * not reach it.
	 */
	private static String manualWorkflowRtName = "synapseRT " + manualWorkflowName;

	private static String testRunWorkflowFile = "wtestrun.xml";
	private static String testPlanWorkflowName = "Test Plan workflow";

	/**
	 * Built the same way from testPlanWorkflowName, giving "synapseRT Test Plan workflow".
	 */
	private static String testPlanWorkflowRtName = "synapseRT " + testPlanWorkflowName;

	private static String automaticWorkflowFile = "automatictestcase.xml";
	private static String automaticWorkflowName = "Test Case Automatic workflow";

	/**
	 * Unlike the other two, this is not built from its workflow name field: it yields "synapseRT
	 * Test Case Automatic", without the trailing "workflow".
	 */
	private static String automaticWorkflowRtName = "synapseRT "
			+ "Test Case Automatic";

	/**
	 * Each scheme's plain name and its Rt name hold identical text.
	 */
	private static String manualSchemeName = "synapseRT Manual Scheme";
	private static String manualSchemeRtName = "synapseRT Manual Scheme";
	private static String automaticSchemeName = "synapseRT Automatic Scheme";
	private static String automaticSchemeRtName = "synapseRT Automatic Scheme";


}

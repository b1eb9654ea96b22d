/*
 * Central store of string keys and literals shared across the plugin: issue type names, workflow
 * status names, active-object column names, field identifiers, issue panel ids, configuration and
 * entity keys, and resource icon paths. Besides the constants, two static methods read the
 * installed plugin's descriptor through the accessor held by JiraComponentCache. Both look the
 * plugin up by the same key string that PLUGIN_KEY holds. getSynapseVersion caches the version in
 * a static field after its first call, while getPluginInfo queries the descriptor on every call.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

public class Constants {

	public static final String ISSUETYPE_TESTCASE = "Test Case";

	public static final String ISSUETYPE_REQ = "Requirement";

	public static final String ISSUETYPE_BUG = "Bug";
	
	public static final String ISSUETYPE_BUG_ID = "111000111";
	
	//Custom issue type status
	public static final String TC_CLOSED_STATUS = "Closed";

	/**
	 * Status names are matched as plain text; test plan and bug statuses use the same "Open" and
	 * "Closed" literals as each other and as TC_CLOSED_STATUS, so a check against one of them also
	 * matches the others.
	 */
	public static final String TP_OPEN_STATUS = "Open";
	public static final String TP_CLOSED_STATUS = "Closed";
	public static final String TP_IN_PROGRESS_STATUS = "In Progress";

	public static final String BUG_OPEN_STATUS = "Open";
	public static final String BUG_CLOSED_STATUS = "Closed";

	//Steps AO field constants
	public static final String AO_STEPS_ID = "id";
	/**
	 * Column names for step records; each step carries a name, description, expected and actual
	 * text, a state and a weight.
	 */
	public static final String AO_STEPS_STEPS = "steps";
	public static final String AO_STEPS_NAME = "name";
	public static final String AO_STEPS_DESCRIPTION = "description";
	public static final String AO_STEPS_EXPECTED = "expected";
	public static final String AO_STEPS_ACTUAL = "actual";
	public static final String AO_STEPS_STATE = "state";
	public static final String AO_STEPS_WEIGHT = "weight";

	//Fields AO
	public static final String AO_FIELDS_ID = "id";
	/**
	 * AO_FIELDS_ID holds the same "id" text as AO_STEPS_ID, so the two are interchangeable
	 * wherever a column name is compared.
	 */
	public static final String AO_FIELDS_ORDERABLE = "orderable";
	public static final String AO_FIELDS_NAME = "name";

	/**
	 * A dotted key in the plugin's namespace rather than a short field name like those below it.
	 */
	public static final String AO_DEFAULT_USER = "com.zalviria.jira.plugin.synapse.default.user";
	// Generic service fields
	public static final String FIELDS_SERVICE_IDENTIFICATOR = "com.zalviria.synapse.item.identificator";
	/**
	 * Short lowercase field names used as keys for generic issue data; names with several words
	 * use underscores, as in "fix_version" and "due_to_date".
	 */
	public static final String FIELDS_ASSIGNEE = "assignee";
	public static final String FIELDS_REPORTER = "reporter";
	public static final String FIELDS_LABELS = "labels";
	public static final String FIELDS_FIX_VERSION = "fix_version";
	public static final String FIELDS_AFFECTS_VERSION = "affects_version";
	public static final String FIELDS_ISSUE_KEY = "issue_key";
	public static final String FIELDS_COMPONENT = "component";
	public static final String FIELDS_ATTACHMENT = "attachment";
	public static final String FIELDS_CREATION_DATE = "creation_date";
	public static final String FIELDS_UPDATE_DATE = "update_date";
	public static final String FIELDS_DUE_TO_DATE = "due_to_date";
	public static final String FIELDS_ISSUETYPE = "issuetype";
	public static final String FIELDS_PRIORITY = "priority";
	public static final String FIELDS_PROJECT_CATEGORY = "category";
	/**
	 * The project key constant holds "project" and the category constant holds "category", so the
	 * stored text differs from the constant names.
	 */
	public static final String FIELDS_PROJECT_KEY = "project";
	public static final String FIELDS_SUMMARY = "summary";
	public static final String FIELDS_DESCRIPTION = "description";
	public static final String FIELDS_STATUS = "status";
	public static final String FIELDS_LAST_COMMENT = "last_comment";
	public static final String FIELDS_SYNAPSE_WIDGET = "com.zalviria.jira.plugin.synapse.widget";
	public static final String FIELDS_FISHEYE = "com.zalviria.jira.plugin.synapse.fisheye";

	/**
	 * Jira custom field ids are this prefix followed by the numeric field id, e.g. this prefix
	 * plus 10000 gives "customfield_10000".
	 */
	public static final String FIELDS_CUSTOMFIELD = "customfield_";
	public static final String FIELDS_WAITING_STATUS = "waiting_statuses";
	/**
	 * Sort direction literals in the upper-case form used by JQL ORDER BY clauses.
	 */
	public static final String FIELDS_SORT_ASC = "ASC";
	public static final String FIELDS_SORT_DESC = "DESC";

	/**
	 * Identifiers of the plugin's issue panels; each is lowercase with underscores and ends in
	 * "issue_panel", or in "issue_panel_subtables" for the sub-table variant.
	 */
	public static final String ISSUE_PANEL_TC_COVERAGE = "test_case_coverage_issue_panel";
	public static final String ISSUE_PANEL_TC = "test_case_issue_panel";
	public static final String ISSUE_PANEL_TP4TCS = "test_plan4tcs_issue_panel";
	public static final String ISSUE_PANEL_TP4TCS_SUBTABLES = "test_plan4tcs_issue_panel_subtables";
	public static final String ISSUE_PANEL_TP4TPS = "test_plan4tps_issue_panel";
	public static final String ISSUE_PANEL_REQ = "requirement_issue_panel";
	public static final String ISSUE_PANEL_DEFECT_COVERAGE = "defect_coverage_issue_panel";
	public static final String ISSUE_PANEL_TS = "test_suite_issue_panel";
	public static final String ISSUE_PANEL_TP = "test_plan_issue_panel";

	/**
	 * Keys handed to SynapseIssueType, one per constant there; SynapseIssueType.fromKey matches
	 * against these exact strings.
	 */
	public static final String ISSUETYPE_TESTCASE_KEY = "com.zalviria.jira.plugin.synapse.testcase.name";
	public static final String ISSUETYPE_TESTRUN_KEY = "com.zalviria.jira.plugin.synapse.testrun.name";
	public static final String ISSUETYPE_REQ_KEY = "com.zalviria.jira.plugin.synapse.requirement.name";
	public static final String ISSUETYPE_SUBREQ_KEY = "com.zalviria.jira.plugin.synapse.subrequirement.name";
	public static final String ISSUETYPE_SUBTEST_KEY = "com.zalviria.jira.plugin.synapse.subtest.name";
	public static final String ISSUETYPE_BUG_KEY = "com.zalviria.jira.plugin.synapse.bug.name";

	public static final String ISSUELINKTYPE_KEY = "com.zalviria.jira.plugin.synapse.issuelinktype.id";

	public static final String ISSUETYPES_BUGS_KEY = "com.zalviria.jira.plugin.synapse.bugs.list";
	public static final String ISSUETYPES_REQUIREMENTS_KEY = "com.zalviria.jira.plugin.synapse.requirements.list";
	
	/**
	 * Null until getSynapseVersion first runs; after that it keeps the version string for as long
	 * as the class stays loaded.
	 */
	private static String SYN_VERSION = null;
	
	/**
	 * The plugin is looked up only while the cached value is null, so the first call does the
	 * lookup and later calls return the stored string.
	 */
	public static String getSynapseVersion() {
		if(SYN_VERSION==null) {
			SYN_VERSION = JiraComponentCache.getPluginAccessor2().getPlugin("com.zalviria.jira.plugin.synapse").getPluginInformation().getVersion();
		}
		return SYN_VERSION;
	}
	
	/**
	 * Builds a new map on each call with four entries (pluginName, pluginVersion, organizationName
	 * and organizationUrl), all read from the same plugin descriptor; unlike getSynapseVersion,
	 * nothing is cached here.
	 */
	public static Map getPluginInfo(){
		Map result = new HashMap();
		
		Plugin pluginInfo = JiraComponentCache.getPluginAccessor2().getPlugin("com.zalviria.jira.plugin.synapse");
		result.put("pluginName", pluginInfo.getName());
		result.put("pluginVersion", pluginInfo.getPluginInformation().getVersion());
		result.put("organizationName", pluginInfo.getPluginInformation().getVendorName());
		result.put("organizationUrl", pluginInfo.getPluginInformation().getVendorUrl());
		
		return result;
	}

	public static final String SYNAPSE_INSTALLED_KEY = "com.zalviria.jira.plugin.synapse.installed";

	//Entities
	public static final String TESTCASE_TO_REQUIREMENT_ENTITY = "com.zalviria.testcase2requirement";
	/**
	 * Entity name strings; the test case to test run entity name ends in "testcase2testplan", so
	 * search stored data by the literal rather than by the constant's name.
	 */
	public static final String TESTCASE_TO_TESTRUN_ENTITY = "com.zalviria.testcase2testplan";
	public static final String SUBTEST_TO_TESTRUN_ENTITY = "com.zalviria.synapse.testplan.created.subtest";

	public static final String G2G_LICENSE_KEY = "com.zalviria.jira.plugin.synapse.license";

	/**
	 * Key of another plugin, not of this one; it starts with the com.atlassian prefix rather than
	 * with this plugin's own key.
	 */
	public static final String BONFIRE_PLUGIN_KEY = "com.atlassian.bonfire.plugin";

	//Configuration options
	public static final String TESTSUITE_LINKED_TCS_SHOW_INFO = "com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info";
	/**
	 * Configuration option keys, each the plugin key followed by a dotted option path.
	 */
	public static final String TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT = "com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit";
	public static final String TESTPLAN_USE_SUBTESTS_INSTEAD_TESTCASES = "com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases";
	public static final String TESTPLAN_DELETE_SUBTESTS = "com.zalviria.jira.plugin.synapse.testplan.delete.subtests.if.removed.from.tp";
	public static final String TEST_PLAN_STATE = "com.zalviria.jira.plugin.synapse.testplan.state";
	public static final String ALLOW_CROSS_PROJECT_CUSTOM_FIELDS = "com.zalviria.jira.plugin.synapse.allow.cross.project.custom.fields";
	public static final String USE_LEGACY_NAVMENU = "com.zalviria.jira.plugin.synapse.use.legacy.navmenu";
	public static final String TESTPLAN_HIDE_TEST_CASES_ON_TC_COVERAGE = "com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage";
	public static final String TESTCASE_REMOVE_STATUS = "com.zalviria.jira.plugin.synapse.testcase.remove.status.column";

	public static final String CUSTOM_DESIGN = "com.zalviria.jira.plugin.synapse.custom.design";

	//Test run data
	public static final String TEST_RUN_DATA_KEY = "com.zalviria.synapse.testrundata";
	/**
	 * Test run data keys and the display limit keys below use the shorter com.zalviria.synapse
	 * prefix, not the full plugin key.
	 */
	public static final String TEST_RUN_DATA_RESULTS_KEY = "com.zalviria.synapse.testrundataresults";
	public static final String TEST_RUN_SUBTESTS_DELETED_KEY = "com.zalviria.synapse.testrun.subtests.deleted";

	public static final String DISPLAY_LIMIT_CF_VIEW = "com.zalviria.synapse.display.limit.cf.view";
	public static final String DISPLAY_LIMIT_CF_EDIT = "com.zalviria.synapse.display.limit.cf.edit";
	public static final String DISPLAY_LIMIT_TP_TP_ISSUE_PANEL = "com.zalviria.synapse.display.limit.tptp.issuepanel";

	public static final String CUSTOM_ISSUE_PANEL_TESTCASE = "com.zalviria.synapse.custom.issue.panel.testcase";

	/**
	 * Same text as the literal used for the plugin lookups in getSynapseVersion and getPluginInfo,
	 * and as the middle segment of the icon paths below.
	 */
	public static final String PLUGIN_KEY = "com.zalviria.jira.plugin.synapse";

	//Operations
	public static final String OPERATION_ASSIGN_SUBTESTS_ID_PREFIX = "synapse_assignsubtests_";
	/**
	 * Operation id prefixes; each ends in an underscore so that a suffix can be appended directly.
	 */
	public static final String OPERATION_CREATE_SNAPSHOTS_ID_PREFIX = "create_snapshots_";

	public static final String TEST_PROJECT_KEY = "SYNAPSE";

public static final String BULK_EDIT_DETAILS_ACTION_NAME = "BulkEditDetails";

	public static final String BULK_EDIT_DETAILS_VALIDATION_ACTION_NAME = "BulkEditDetailsValidation";
	public static final String BULK_EDIT_TEMPORARY_DATA_ENTITY = "com.zalviria.synapse.bulk.edit.temporary.data.entity";
	public static final String BULK_EDIT_TEMPORARY_DATA_KEY = "com.zalviria.synapse.bulk.edit.temporary.data.key";
	
	/**
	 * Issue type icons
	 */
	public static final String ISSUE_TYPE_DEFAULT_ICON = "/images/icons/genericissue.gif";
	/**
	 * Each icon path is a compile-time constant joined from three literals, e.g. the bug icon
	 * becomes
	 * "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/synbug.png";
	 * the middle segment repeats PLUGIN_KEY, so the two must change together.
	 */
	public static final String ISSUE_TYPE_BUG_ICON = "/download/resources" + "/com.zalviria.jira.plugin.synapse"+ "/synapse/css/images/icons/synbug.png";
	public static final String ISSUE_TYPE_REQUIREMENT_ICON =  "/download/resources" + "/com.zalviria.jira.plugin.synapse"+ "/synapse/css/images/icons/synrequirement.png";
	public static final String ISSUE_TYPE_SUB_REQUIREMENT_ICON = "/download/resources" + "/com.zalviria.jira.plugin.synapse"+ "/synapse/css/images/icons/synrequirement-sub.png";
	public static final String ISSUE_TYPE_SUB_TEST_CASE_ICON =  "/download/resources" + "/com.zalviria.jira.plugin.synapse"+ "/synapse/css/images/icons/syntestcase-sub.png";
	public static final String ISSUE_TYPE_TEST_CASE_ICON = "/download/resources" + "/com.zalviria.jira.plugin.synapse"+ "/synapse/css/images/icons/syntestcase.png";
	public static final String ISSUE_TYPE_TEST_RUN_ICON = "/download/resources" + "/com.zalviria.jira.plugin.synapse"+ "/synapse/css/images/icons/synrun.png";

}

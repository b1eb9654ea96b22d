/*
 * Installs or reapplies the plugin's setup in Jira. setupProperties holds a lock shared by all
 * instances while it reads stored settings, fills in default names for anything callers did not
 * set, and turns on issue linking and sub-tasks. It then makes sure six issue types, the parent
 * link type and eight custom fields exist. The issue type ids that ensureIssueType finds or
 * creates go to registerIssueLists, which builds the bug and requirement id lists; the add...Field
 * methods read those lists to pick each field's issue types, so this order matters.
 * ensureCustomField either creates a missing field with a global context or renames and re-scopes
 * an existing one. validateLicense runs separately, and getters expose its results.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.Option;
import com.atlassian.jira.issue.fields.option.OptionSet;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.linking.ViewLinkTypes;
import com.zalviria.jira.plugin.synapse.customfield.ParentRequirementField;
import com.zalviria.jira.plugin.synapse.customfield.RequirementField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseResultsField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseStateField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseStepsField;
import com.zalviria.jira.plugin.synapse.customfield.TestField;
import com.zalviria.jira.plugin.synapse.customfield.TestRunStateField;
import com.zalviria.jira.plugin.synapse.customfield.TestSuiteField;
import com.zalviria.jira.plugin.synapse.service.SynapseUpgrader;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.util.LicenseKeyValidateTool;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Handles the Synapse Setup
 */
public class SynapseSetup {

	/**
	 * Every reportError call also writes to this logger, at error level.
	 */
	private Logger.Log logger = JiraComponentCache.getLogger(SynapseSetup.class);

	/**
	 * Display names for the custom fields. setupProperties gives each one still null its default,
	 * so a setter called before setup overrides the name, and ensureCustomField renames an
	 * existing field to it.
	 */
	private String requirementFieldName  = null;
	private String testCaseFieldName     = null;
	private String testSuiteFieldName    = null;
	private String parentFieldName       = null;
	private String testCaseStateFieldName   = null;
	private String testCaseStepsFieldName   = null;
	private String testRunStateFieldName    = null;
	private String testCaseResultsFieldName = null;

	/**
	 * Names used to look up or create issue types. A non-null value makes setupProperties drop the
	 * stored id for that type, so ensureIssueType finds the type by this name instead.
	 */
	private String testCaseIssueTypeName  = null;
	private String testPlanIssueTypeName  = null;
	private String requirementIssueTypeName  = null;
	private String bugIssueTypeName  = null;
	private String subRequirementIssueTypeName = null;
	private String subTestIssueTypeName = null;

	/**
	 * Link type name and directions. When the name is left null, all three get defaults. A caller
	 * that sets the name keeps whatever outward and inward values it set, null included.
	 */
	private String parentLinkTypeName  = null;
	private String parentLinkOutward   = null;
	private String parentLinkInward   = null;

	/**
	 * Issue type ids read from application properties in setupProperties and passed to
	 * ensureIssueType as the id to check first. Each is nulled when the matching issue type name
	 * was set.
	 */
	private String requirementName = null;
	private String testCaseName = null;
	private String testRunName = null;
	private String bugName = null;
	private String subRequirementName = null;
	private String subTestName = null;

	/**
	 * String form of the parent link type id. When it is non-null at the link step, it is checked
	 * against the existing link types and cleared if none matches.
	 */
	private String issueLinkTypeId = null;

	/**
	 * Comma-separated issue type ids. A non-blank value set before setup is saved; otherwise the
	 * stored value is loaded. registerIssueLists then rewrites both.
	 */
	private String bugsList = null;
	private String requirementsList = null;

	/**
	 * Static, so full setups run one at a time across every instance of this class, not only per
	 * object.
	 */
	private static Object lock = new Object();


	private String testFieldName = null;

	private String license = null;

	/**
	 * Used only by reportError to turn message keys into text. With the no-argument constructor it
	 * stays null, and the plain messages are returned.
	 */
	private I18nHelper i18nHelper = null;

	private User adminUser = null;

	/**
	 * Messages collected during setupProperties; a full run reports success only while this list
	 * is empty.
	 */
	private List errors = new ArrayList();
	/**
	 * Parsed forms of bugsList and requirementsList. registerIssueLists fills them and the
	 * add...Field methods read them; they stay empty if creating an issue type threw first.
	 */
	private List bugEntries = new ArrayList();
	private List requirementEntries = new ArrayList();

	/**
	 * Results of validateLicense, read through the public getters.
	 */
	private String licenseError = null;
	private String licenseWarning = null;
	private String licenseCompany = null;
	private String licenseKeyTypeStr = null;
	private String licenseKeyType = null;
	private String licenseExpireDate = null;

	/**
	 * Store for every setting this class reads and writes; all keys share one plugin prefix.
	 */
	private ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();

	private static final String defaultTestFieldName = "Test";

	/**
	 * Module keys of the custom field type and its searcher, used only by addTestField.
	 */
	private static final String testFieldKey = "com.zalviria.jira.plugin.synapse:test_field";
	private static final String testSearcherKey = "com.zalviria.jira.plugin.synapse:test_searcher";

	public SynapseSetup() {
	}

	public SynapseSetup(I18nHelper i18nHelper) {
		this.i18nHelper = i18nHelper;
	}

	/**
	 * Logs with the exception and returns the message unchanged, because no translation key is
	 * passed.
	 */
	private String reportError(String message, Exception e) {
		return reportError(message, e, false, null);
	}

	/**
	 * Logs at error level, with the stack trace when e is non-null. Returns the translated i18nKey
	 * text when both the helper and the key are present, otherwise the message. For example, with
	 * no i18nHelper, ("License date expired", null, false, key) returns "License date expired".
	 */
	private String reportError(String message, Exception e, boolean showExcept, String i18nKey, Object... i18nParam) {
		if (e != null) {
			logger.error(message, e);
		} else {
			logger.error(message);
		}
		String result = message;
		if(this.i18nHelper != null){
			if( null != i18nKey){
				result = this.i18nHelper.getText(i18nKey, i18nParam);
			}
		}
		return result;
	}

	/**
	 * Runs the full setup when force is true or the installed-version property is blank; otherwise
	 * it only rewrites that property and returns false. A full run returns true only if errors
	 * stays empty, so false means either skipped or partly failed.
	 */
	public final boolean setupProperties(boolean force) {

		synchronized(lock) {

			String version = applicationProperties.getString("com.zalviria.jira.plugin.synapse.installed");
			if (force || StringUtils.isBlank(version)) {

				// Loads the stored license only when setLicense was not called, so a key supplied
				// by the caller is the one validateLicense later checks.
				if (this.license == null) {
					String license = applicationProperties.getText("com.zalviria.jira.plugin.synapse.license");
					this.license = license;
				}
				JiraComponentCache.getServiceManager();

				requirementName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.requirement.name");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.requirement.name : " + requirementName);

				testCaseName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.testcase.name");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.testcase.name : " + testCaseName);

				testRunName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.testrun.name");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.testrun.name : " + testRunName);

				bugName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.bug.name");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.bug.name : " + bugName);

				subRequirementName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.subrequirement.name");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.subrequirement.name : " + subRequirementName);

				subTestName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.subtest.name");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.subtest.name : " + subTestName);

				String storedLinkTypeId = applicationProperties.getString("com.zalviria.jira.plugin.synapse.issuelinktype.id");
				logger.debug("Get property com.zalviria.jira.plugin.synapse.issuelinktype.id : " + storedLinkTypeId);

				// A caller-set name overrides the stored id: clearing requirementName makes
				// ensureIssueType search by name. Otherwise the default name is kept as the
				// fallback if the stored id no longer matches. The same pattern repeats for the
				// other five issue types.
				if (requirementIssueTypeName != null) {
					this.requirementName = null;
				} else {
					this.requirementIssueTypeName = "Requirement";
				}

				if (testCaseIssueTypeName != null) {
					this.testCaseName = null;
				} else {
					testCaseIssueTypeName = "Test Case";
				}

				if (testPlanIssueTypeName != null) {
					this.testRunName = null;
				} else {
					this.testPlanIssueTypeName = "Test Plan";
				}

				if (bugIssueTypeName != null) {
					this.bugName = null;
				} else {
					bugIssueTypeName = "Bug";
				}

				if (subRequirementIssueTypeName != null) {
					this.subRequirementName = null;
				} else {
					subRequirementIssueTypeName = "SubRequirement";
				}

				if (subTestIssueTypeName != null) {
					this.subTestName = null;
				} else {
					subTestIssueTypeName = "SubTest";
				}

				// Link parent
				if (parentLinkTypeName != null) {
					// A custom link type name forces the lookup by name further down, discarding
					// any id set earlier.
					this.issueLinkTypeId = null;
				} else {
					parentLinkTypeName = "Parent";
					parentLinkOutward = "is Parent of";
					parentLinkInward = "is Child of";
				}

				// Custom fields name
				if (requirementFieldName == null) {
					requirementFieldName = "Requirement";
				}

				if (testCaseFieldName == null) {
					testCaseFieldName = "Test Case";
				}

				if (testSuiteFieldName == null) {
					testSuiteFieldName = "Test Suite";
				}

				if (testCaseStateFieldName == null) {
					testCaseStateFieldName = "Test Case State";
				}

				if (testCaseStepsFieldName == null) {
					testCaseStepsFieldName = "Test Case Steps";
				}

				if (testRunStateFieldName == null) {
					testRunStateFieldName = "Test Plan State";
				}

				if (testCaseResultsFieldName == null) {
					testCaseResultsFieldName  = "Test Case Results";
				}

				if (parentFieldName == null) {
					parentFieldName = "Parent";
				}
				// VARIOUS SETTINGS
				// check requirements list
				if (StringUtils.isNotBlank(requirementsList)) {
					applicationProperties.setText("com.zalviria.jira.plugin.synapse.requirements.list", requirementsList);
					logger.debug("Requiremnts saved : " + requirementsList);
				} else {
					requirementsList = applicationProperties.getText("com.zalviria.jira.plugin.synapse.requirements.list");
					logger.debug("Requirements restored : " + requirementsList);
				}
				// check bugs list
				if (StringUtils.isNotBlank(bugsList)) {
					applicationProperties.setText("com.zalviria.jira.plugin.synapse.bugs.list", bugsList);
					logger.debug("Bugs saved : " + bugsList);
				} else {
					bugsList = applicationProperties.getText("com.zalviria.jira.plugin.synapse.bugs.list");
					logger.debug("Bugs restored : " + bugsList);
				}
				//Test Suite "Show Info Popup when linking TCs" configuration setting
				applicationProperties.setString("com.zalviria.jira.plugin.synapse.testsuite.linked.tcs.show.info", "off");

				if (adminUser == null) {
					adminUser = SynapseUtil.getAdminUser();
				}

				IssueLinkTypeManager isManager = JiraComponentCache.getIssueLinkTypeManager();
				IssueLinkManager linkManager = JiraComponentCache.getIssueLinkManager2();

				// Linking and sub-tasks must be enabled before the link type and the two sub-task
				// issue types are created. A failure here is only logged and setup goes on.
				final boolean linkingEnabled = linkManager.isLinkingEnabled();
				if (!linkingEnabled) {
					ViewLinkTypes viewLinkTypes = new ViewLinkTypes(isManager);
					try {
						viewLinkTypes.doActivate();
					} catch (Exception e) {
						logger.error("Cannot enable issue linking", e);
					}
				}

				SubTaskManager subTaskManager = JiraComponentCache.getSubTaskManager2();
				final boolean subTasksEnabled = subTaskManager.isSubTasksEnabled();
				if (!subTasksEnabled) {
					try {
						subTaskManager.enableSubTasks();
					} catch (CreateException e) {
						logger.error("Cannot enable subTasks", e);
					}
				}

				// Issue types
				String requirementIssueTypeId = null;
				String testCaseIssueTypeId = null;
				String testPlanIssueTypeId = null;
				String bugIssueTypeId = null;
				String subRequirementTypeId = null;
				String subTestIssueTypeId = null;
				// A CreateException skips the remaining issue types and registerIssueLists,
				// leaving later ids null and the entry lists as they were. The error is recorded,
				// so the method returns false.
				try {
					// The first argument is the stored id checked first, the third is the name
					// used if that id is missing, and the last flag is true only for the two
					// sub-task types.
					requirementIssueTypeId = ensureIssueType(requirementName,
							SynapseIssueType.ISSUE_TYPE_REQUIREMENT
									.getKey(), requirementIssueTypeName,
							"For ZalviRia SYNAPSE Requirement issue type",
							false);

					testCaseIssueTypeId = ensureIssueType(testCaseName,
							SynapseIssueType.ISSUE_TYPE_TEST_CASE.getKey(),
							this.testCaseIssueTypeName,
							"For ZalviRia SYNAPSE Test Case issue type", false);

					testPlanIssueTypeId = ensureIssueType(testRunName,
							SynapseIssueType.ISSUE_TYPE_TEST_RUN.getKey(),
							testPlanIssueTypeName,
							"For ZalviRia SYNAPSE Test Plan issue type", false);

					bugIssueTypeId = ensureIssueType(bugName,
							SynapseIssueType.ISSUE_TYPE_BUG.getKey(),
							bugIssueTypeName,
							"For ZalviRia SYNAPSE Bug issue type", false);

					subRequirementTypeId = ensureIssueType(subRequirementName,
							SynapseIssueType.ISSUE_TYPE_SUB_REQUIREMENT
									.getKey(), subRequirementIssueTypeName,
							"For ZalviRia SYNAPSE SubRequirement issue type", true);

					subTestIssueTypeId = ensureIssueType(subTestName,
							SynapseIssueType.ISSUE_TYPE_SUB_TEST_CASE.getKey(),
							subTestIssueTypeName,
							"For ZalviRia SYNAPSE SubTest issue type", true);

					// Must run before the add...Field calls below, which read bugEntries and
					// requirementEntries.
					registerIssueLists(requirementIssueTypeId, subRequirementTypeId,
							bugIssueTypeId, testCaseIssueTypeId, subTestIssueTypeId, testPlanIssueTypeId);

				} catch (CreateException e) {
					errors.add(reportError("Cannot create issue type", e));
				}

				// find out if we need to create new link type and ensure it exists
				if (issueLinkTypeId != null) {
					Collection<IssueLinkType> issueLinkTypes = isManager.getIssueLinkTypes();
					boolean found = false;
					for (IssueLinkType type : issueLinkTypes) {
						if (type.getId().toString().equals(issueLinkTypeId)) {
							applicationProperties.setString("com.zalviria.jira.plugin.synapse.issuelinktype.id", issueLinkTypeId);
							found = true;
							break;
						}
					}
					if (! found) {
						issueLinkTypeId = null;
					}
				}

				if (issueLinkTypeId == null) {
					// Creates the link type when none has this name; otherwise it overwrites the
					// directions of the first match. The second lookup then reads the id of
					// whichever link type now exists and stores it.
					Collection itlist = isManager.getIssueLinkTypesByName(parentLinkTypeName);
					if (itlist.size() == 0) {
						isManager.createIssueLinkType(parentLinkTypeName, parentLinkOutward, parentLinkInward, null);
					} else {
						IssueLinkType linkType = (IssueLinkType) itlist.iterator().next();
						isManager.updateIssueLinkType(linkType, parentLinkTypeName, parentLinkOutward, parentLinkInward);
					}

					itlist = isManager.getIssueLinkTypesByName(parentLinkTypeName);
					if (itlist.size() >= 1) {
						IssueLinkType linkType = (IssueLinkType) itlist.iterator().next();
						issueLinkTypeId = linkType.getId().toString();
						applicationProperties.setString("com.zalviria.jira.plugin.synapse.issuelinktype.id", issueLinkTypeId);
					}
				}

				// create test case field
				addTestCaseField();
				// create requirement field
				addRequirementField(testCaseIssueTypeId);
				// create test suite
				addTestSuiteField();
				// create parent requirement
				addParentRequirementField();
				// test case state
				addTestCaseStateField();
				// test case steps
				addTestCaseStepsField();
				// test run state
				addTestRunStateField();
				// test case results
				addTestCaseResultsField();

				// Any operation already registered under the id upgrade is removed before a new
				// SynapseUpgrader operation bound to this setup is enqueued under that id.
				OperationQueue sm = OperationQueue.getInstance();
				if(null != sm.getOperationById("upgrade")){
					sm.removeOperation("upgrade");
				}

				SynapseUpgrader service = new SynapseUpgrader();
				sm.enqueueOperation(new ServiceOperation(this, "upgrade", service));
				// The version is written last, so a run that throws before this point leaves the
				// property blank, and the next unforced call repeats the setup.
				applicationProperties.setString("com.zalviria.jira.plugin.synapse.installed", Constants.getSynapseVersion());
				return (errors.size() == 0);

			}
			// Unforced call on an installed system: only the stored version is refreshed.
			applicationProperties.setString("com.zalviria.jira.plugin.synapse.installed", Constants.getSynapseVersion());
			return false;
		}
	}



	/**
	 * A blank list starts from the new ids. Test case, sub-test and test plan ids are then
	 * removed, so test types are never counted as bugs or requirements, and the bug and
	 * requirement ids are appended if missing. Example: bugsList "10,12" with bug id 10 and test
	 * case id 12 becomes ["10"], stored as "10". A blank requirementsList with ids 3 and 4 becomes
	 * "3,4".
	 */
	private void registerIssueLists(String requirementIssueTypeId, String subRequirementTypeId, String bugIssueTypeId, String testCaseIssueTypeId, String subTestIssueTypeId, String testPlanIssueTypeId) {

		if (StringUtils.isBlank(bugsList)) {
			bugsList = bugIssueTypeId;
		}
		logger.debug("Working on bugs: " + bugsList);
		bugEntries   = new ArrayList(Arrays.asList(bugsList.split(",")));
		// List.remove(Object) drops only the first occurrence, so an id listed twice keeps one
		// copy.
		if (bugEntries.contains(testCaseIssueTypeId)) {
			bugEntries.remove(testCaseIssueTypeId);
		}
		if (bugEntries.contains(subTestIssueTypeId)) {
			bugEntries.remove(subTestIssueTypeId);
		}
		if (bugEntries.contains(testPlanIssueTypeId)) {
			bugEntries.remove(testPlanIssueTypeId);
		}

		if (StringUtils.isBlank(requirementsList)) {
			requirementsList = requirementIssueTypeId + "," + subRequirementTypeId;
		}
		logger.debug("Working on requirements: " + requirementsList);
		requirementEntries  = new ArrayList(Arrays.asList(requirementsList.split(",")));
		if (requirementEntries.contains(testCaseIssueTypeId)) {
			requirementEntries.remove(testCaseIssueTypeId);
		}
		if (requirementEntries.contains(subTestIssueTypeId)) {
			requirementEntries.remove(subTestIssueTypeId);
		}
		if (requirementEntries.contains(testPlanIssueTypeId)) {
			requirementEntries.remove(testPlanIssueTypeId);
		}

		if (! bugEntries.contains(bugIssueTypeId)) {
			bugEntries.add(bugIssueTypeId);
		}

		if (! requirementEntries.contains(requirementIssueTypeId)) {
			requirementEntries.add(requirementIssueTypeId);
		}

		// Rebuilt by joining with commas and stored with setString, while setupProperties wrote
		// and read the same keys with setText and getText.
		bugsList = "";
		for (String x : (List<String>)bugEntries) {
			if (bugsList.length() > 0) {
				bugsList += ",";
			}
			bugsList += x;
		}
		applicationProperties.setString("com.zalviria.jira.plugin.synapse.bugs.list", bugsList);


		requirementsList = "";
		for (String x : (List<String>)requirementEntries) {
			if (requirementsList.length() > 0) {
				requirementsList += ",";
			}
			requirementsList += x;
		}

		applicationProperties.setString("com.zalviria.jira.plugin.synapse.requirements.list", requirementsList);
	}

	/**
	 * Returns the GenericValue of every Jira issue type whose id is in types, in Jira's order, so
	 * duplicate ids in types add nothing twice. The list is created inside the loop, so the result
	 * is null only when Jira has no issue types at all.
	 */
	private List findIssueTypes(List types, boolean subtasks) {
		List retValue = null;
		ConstantsManager constantsManager = JiraComponentCache.getConstantsManager2();
		Collection issueTypes = constantsManager.getAllIssueTypeObjects();
		logger.debug("Got all issue types, " + issueTypes);
		for (Iterator it = issueTypes.iterator(); it.hasNext();) {
			IssueType issueType = (IssueType) it.next();
			if (retValue == null) {
				retValue = new ArrayList();
			}

			if (types.contains(issueType.getId())) {
				logger.debug("Adding issue type " + issueType.getName());
				retValue.add(issueType.getGenericValue());
			}
		}
		return retValue;
	}

	/**
	 * Like findIssueTypes, but the wanted ids are the values stored under the given property keys,
	 * the same keys setupProperties reads as stored issue type ids. An issue type matching two
	 * keys is added twice.
	 */
	private List findIssueTypesByProperty(String[] properties) {
		List retValue = null;
		ConstantsManager constantsManager = JiraComponentCache.getConstantsManager2();
		Collection issueTypes = constantsManager.getAllIssueTypeObjects();
		logger.debug("Got all issue types, " + issueTypes);
		for (Iterator it = issueTypes.iterator(); it.hasNext();) {
			IssueType issueType = (IssueType) it.next();
			if (retValue == null) {
				retValue = new ArrayList();
			}
			for (int i = 0; i < properties.length; i++) {
				String name = applicationProperties.getString(properties[i]);
				if (name.equals(issueType.getId())) {
					logger.debug("Adding issue type " + issueType.getName());
					retValue.add(issueType.getGenericValue());
				}
			}
		}
		return retValue;
	}


	/**
	 * The requirement field goes on every bug type, on the test case type (added once even if it
	 * is already a bug entry) and on the type returned by SynapseUtil.getSubtestIssueType.
	 */
	private void addRequirementField(String testCaseIssueTypeId) {
		// create requirement field
		List linkedBugs = new ArrayList(bugEntries);
		// Copying bugEntries first keeps the test case id out of the shared list that later fields
		// read.
		if (! linkedBugs.contains(testCaseIssueTypeId)) {
			linkedBugs.add(testCaseIssueTypeId);
		}
		List issueTypes = findIssueTypes(linkedBugs, true);
		issueTypes.add(SynapseUtil.getSubtestIssueType().getGenericValue());
		ensureCustomField(issueTypes, RequirementField.class, requirementFieldName,
				"com.zalviria.jira.plugin.synapse:req_field",
				"com.zalviria.jira.plugin.synapse:req_searcher",
				"com.zalviria.synapse.config.operation.customfield.info.requirement");
	}

	/**
	 * The test case field goes on both the requirement and the bug types, plus the test run type.
	 * An id found in both lists still yields one entry, because findIssueTypes walks the issue
	 * types, not the ids.
	 */
	private void addTestCaseField() {
		List issueTypes = new ArrayList();
		if (requirementEntries != null) {
			issueTypes.addAll(requirementEntries);
		}
		if (bugEntries != null) {
			issueTypes.addAll(bugEntries);
		}
		issueTypes = findIssueTypes(issueTypes, true);
		// the test run issue type gets the field as well
		issueTypes.add(SynapseUtil.getTestRunIssueType().getGenericValue());
		ensureCustomField(issueTypes, TestCaseField.class, testCaseFieldName,
				"com.zalviria.jira.plugin.synapse:testCase_field",
				"com.zalviria.jira.plugin.synapse:testcase_field_searcher",
				"com.zalviria.synapse.config.operation.customfield.info.testcase");
	}

	/**
	 * Applies the field to the issue types whose ids are stored under the test case and sub-test
	 * property keys.
	 */
	private void addTestSuiteField() {
		List issueTypes = findIssueTypesByProperty(new String[] { "com.zalviria.jira.plugin.synapse.testcase.name", "com.zalviria.jira.plugin.synapse.subtest.name" });
		ensureCustomField(issueTypes, TestSuiteField.class, testSuiteFieldName,
				"com.zalviria.jira.plugin.synapse:testsuite_field",
				"com.zalviria.jira.plugin.synapse:testsuite_field_searcher",
				"com.zalviria.synapse.config.operation.customfield.info.testsuite");
	}

	/**
	 * The (Object) cast selects the overload that takes a default value, so a newly created field
	 * of this type gets "In Progress" as its default.
	 */
	private void addTestCaseStateField() {
		List issueTypes = findIssueTypesByProperty(new String[] { "com.zalviria.jira.plugin.synapse.testcase.name", "com.zalviria.jira.plugin.synapse.subtest.name" });
		ensureCustomField(issueTypes, TestCaseStateField.class, testCaseStateFieldName,
				"com.zalviria.jira.plugin.synapse:testcasestate_field",
				"com.zalviria.jira.plugin.synapse:testcasestate_searcher",
				(Object) "In Progress");
	}

	private void addTestCaseStepsField() {
		List issueTypes = findIssueTypesByProperty(new String[] { "com.zalviria.jira.plugin.synapse.testcase.name", "com.zalviria.jira.plugin.synapse.subtest.name" });
		ensureCustomField(issueTypes, TestCaseStepsField.class, testCaseStepsFieldName,
				"com.zalviria.jira.plugin.synapse:testcasesteps_field",
				"com.zalviria.jira.plugin.synapse:testcasesteps_searcher",
				"com.zalviria.synapse.config.operation.customfield.info.testcasesteps");
	}

	/**
	 * Casting null to Object calls the main overload directly, with no default value.
	 */
	private void addTestRunStateField() {
		List issueTypes = findIssueTypesByProperty(new String[] { "com.zalviria.jira.plugin.synapse.testrun.name" });
		ensureCustomField(issueTypes, TestRunStateField.class, testRunStateFieldName,
				"com.zalviria.jira.plugin.synapse:testrunstate_field",
				CustomFieldConfig.testRunStateSearcherModule,
				(Object) null);
	}

	private void addTestCaseResultsField() {
		List issueTypes = findIssueTypesByProperty(new String[] { "com.zalviria.jira.plugin.synapse.testcase.name", "com.zalviria.jira.plugin.synapse.subtest.name" });
		ensureCustomField(issueTypes, TestCaseResultsField.class, testCaseResultsFieldName,
				"com.zalviria.jira.plugin.synapse:testcaseresults_field",
				"com.zalviria.jira.plugin.synapse:testcaseresults_searcher",
				"com.zalviria.synapse.config.operation.customfield.info.testcaseresults");
	}

	/**
	 * The parent field goes on the requirement types plus the test case and sub-test types.
	 */
	private void addParentRequirementField() {
		// create parent requirement
		List issueTypes = findIssueTypes(requirementEntries, true);
		issueTypes.add(SynapseUtil.getTestCaseIssueType().getGenericValue());
		issueTypes.add(SynapseUtil.getSubtestIssueType().getGenericValue());
		ensureCustomField(issueTypes, ParentRequirementField.class, parentFieldName,
				"com.zalviria.jira.plugin.synapse:parentrequirement_field",
				"com.zalviria.jira.plugin.synapse:parentrequirement_searcher",
				"com.zalviria.synapse.config.operation.customfield.info.parentrequirement");
	}

	/**
	 * Uses the fixed name "Test" and this class's own module keys; its last argument is a String,
	 * so the forwarding overload handles it.
	 */
	private void addTestField() {
		// create test field
		List issueTypes = findIssueTypes(requirementEntries, true);
		ensureCustomField(issueTypes, TestField.class, defaultTestFieldName,
				testFieldKey, testSearcherKey, "Test Field");
	}


	/**
	 * Handles calls whose last argument is a String: it passes a null default on, so that string
	 * is not stored on the field.
	 */
	private CustomField ensureCustomField(List issueTypes, Class customFieldClass, String fieldName, String fieldKey, String searcherKey, String placeholder){
		return ensureCustomField(issueTypes, customFieldClass, fieldName, fieldKey, searcherKey, (Object) null);
	}

	/**
	 * Matches an existing field by the class of its custom field type, not by its name, so at most
	 * one field per type is used. A missing field is created, given its default value, and added
	 * to the default screen. An existing field is renamed and re-scoped. Returns the field, or
	 * null if creation fails.
	 */
	private CustomField ensureCustomField(List issueTypes, Class customFieldClass, String fieldName, String fieldKey, String searcherKey, Object defaultValue) {

		CustomFieldManager customFieldManager = JiraComponentCache.getCustomFieldManager2();
		List customFields = customFieldManager.getCustomFieldObjects();
		logger.debug("Got all the custom fields");
		boolean found = false;
		CustomField customField = null;
		if ((customFields != null) && (found == false)) {
			for (int i = 0; i < customFields.size(); i++) {
				customField = (CustomField)customFields.get(i);
				CustomFieldType cft = customField.getCustomFieldType();
				if (cft.getClass().getName().equals(customFieldClass.getName())) {
					logger.debug("Got Synapse " + fieldName + " custom field, already exists");
					found = true;
					break;
				}
			}
		}

		if (! found) {
			logger.debug("Synapse " + fieldName + " custom field doesn't exists");
			try {
				logger.debug("Try to create " + fieldName + " custom field");
				// Created with the global context only; the issueTypes list limits which issue
				// types the field applies to.
				customField = JiraComponentCache.getCustomFieldManager2().createCustomField(
						fieldName,
						"Custom field for ZalviRia " + fieldName + " custom field type",
						JiraComponentCache.getCustomFieldManager2().getCustomFieldType(fieldKey),
						JiraComponentCache.getCustomFieldManager2().getCustomFieldSearcher(searcherKey),
						Lists.newArrayList(new JiraContextNode[] { GlobalIssueContext.getInstance() }),
						issueTypes);
				logger.debug("Finish create Synapse " + fieldName + " custom field");
				if (customField == null) {
					return null;
				}

				// The default goes to the first all-projects scheme the new field has. If it has
				// none, configureFieldContexts creates one and sets the default there.
				if (defaultValue != null) {
					logger.debug("Applying default value to " + fieldName);
					List schemes = customField.getConfigurationSchemes();
					boolean configured = false;
					for (int s = 0; s < schemes.size(); s++) {
						FieldConfigScheme fcs = (FieldConfigScheme)schemes.get(s);
						if (fcs.isAllProjects()) {
							logger.debug("Existing scheme found for " + customField.getName() + " custom field");
							FieldConfig fc = fcs.getOneAndOnlyConfig();
							if (defaultValue != null) {
								customField.getCustomFieldType().setDefaultValue(fc, defaultValue);
								configured = true;
								break;
							}
						}
					}
					if (!configured) {
						configureFieldContexts(issueTypes, customField, defaultValue);
					}
				}

				logger.debug("Synapse " + fieldName + " custom field created, add default screens");
				// Add customField to the tabs of the default screen.
				Collection fieldScreens = JiraComponentCache.getFieldScreenManager2().getFieldScreens();
				FieldScreen fieldScreen = null;
				FieldScreenTab fieldScreenTab = null;
				if (fieldScreens != null) {
					Iterator iterator = fieldScreens.iterator();
					while (iterator.hasNext()) {
						fieldScreen = (FieldScreen)iterator.next();
						logger.debug(" screen's name = " + fieldScreen.getName());
						if (("Default Screen").equals(fieldScreen.getName())) {
							List fieldScreenTabs = JiraComponentCache.getFieldScreenManager2().getFieldScreenTabs(fieldScreen);
							if (fieldScreenTabs != null ) {
								for (int t = 0 ; t < fieldScreenTabs.size(); t++) {
									fieldScreenTab = (FieldScreenTab)fieldScreenTabs.get(t);
									fieldScreenTab.addFieldScreenLayoutItem(customField.getId());
									logger.debug("Add " + fieldName + " custom field to tab(" + fieldScreenTab.getName() + ")");
								}
							}
						}
					}
					JiraComponentCache.getFieldScreenManager2().refresh();
				}
			} catch (GenericEntityException e) {
				logger.debug(fieldName + " custom field create failed!", e);
				reportError(fieldName + " custom field create failed! " + e.getMessage(), e);
				return null;
			}
			return customField;
		} else {
			// An existing field takes the configured name and has its issue types reset to the
			// given list, with the default applied again when one is given.
			logger.debug("Synapase " + fieldName + " exists, context should be ajusted");
			// apply the configured name to the existing field
			if (StringUtils.isNotBlank(fieldName)) {
				customField.setName(fieldName);
				customField.store();
			}

			configureFieldContexts(issueTypes, customField, defaultValue);

			return customField;
		}
	}

	/**
	 * Updates the field's first all-projects scheme if it has one, then returns. Otherwise it
	 * creates a new global scheme limited to issueTypes. In both cases the default value is set on
	 * the scheme's single config when defaultValue is non-null.
	 */
	private void configureFieldContexts(List issueTypes, CustomField customField, Object defaultValue) {

		JiraContextTreeManager jiraContextTreeManager = JiraComponentCache.getJiraContextTreeManager();
		FieldConfigSchemeManager configSchemeManager = JiraComponentCache.getFieldConfigSchemeManager();

		List schemes = customField.getConfigurationSchemes();
		for (int s = 0; s < schemes.size(); s++) {
			FieldConfigScheme fcs = (FieldConfigScheme)schemes.get(s);
			if (fcs.isAllProjects()) {
				logger.debug("Readjusting existing global context for Synapse " + customField.getName() + " custom field");
				// It is GLOBAL context already, update its issue types
				FieldConfig fc = fcs.getOneAndOnlyConfig();
				if (defaultValue != null) {
					customField.getCustomFieldType().setDefaultValue(fc, defaultValue);
				}
				// Rebuilds the global context and maps each given issue type id to the one shared
				// config; for example, ids 1 and 5 both map to fc. The builder's config map is
				// replaced by this map.
				List contexts = CustomFieldUtils.buildJiraIssueContexts(true, null, null, jiraContextTreeManager);
				Map configs = new HashMap();
				for (int i = 0; i < issueTypes.size(); i++) {
					configs.put(((GenericValue)issueTypes.get(i)).getString("id"), fc);
				}
				configSchemeManager.updateFieldConfigScheme(
						new FieldConfigScheme.Builder(fcs).setConfigs(configs).toFieldConfigScheme(),
						contexts,
						customField);
				JiraComponentCache.getCustomFieldManager2().refresh();
				return;
			}
		}

		// It is NOT GLOBAL context, add global context for the field, use issueTypes
		// Construct a FieldConfigScheme...
		String schemeName =  "Default Configuration Scheme for " + customField.getName();
		// No all-projects scheme exists, so a new one is created, named after the field, with
		// global contexts and the given issue types.
		FieldConfigScheme.Builder fieldConfigSchemeBuilder =
				new FieldConfigScheme.Builder().setName(schemeName).setDescription(schemeName);

		FieldConfigScheme fieldConfigScheme = fieldConfigSchemeBuilder.toFieldConfigScheme();
		logger.debug("Creating global context for Synapse " + customField.getName() + " custom field");
		List contexts = CustomFieldUtils.buildJiraIssueContexts(true, null, null, jiraContextTreeManager);
		fieldConfigScheme = configSchemeManager.createFieldConfigScheme(fieldConfigScheme, contexts, issueTypes, customField);
		// Set default value
		if (defaultValue != null) {
			customField.getCustomFieldType().setDefaultValue(fieldConfigScheme.getOneAndOnlyConfig(), defaultValue);
		}
	}

	/**
	 * Returns the id of an issue type, trying the stored id first and then the name. If neither
	 * matches, a new issue type is created. The result is always written under
	 * synapseConstantIssueType. An issue type found by its id is also added to the default issue
	 * type scheme when missing from it.
	 */
	private String ensureIssueType(String issueTypeId, String synapseConstantIssueType, String issueTypeName, String issueTypeDescription, boolean isSubtask) {

		logger.debug("Create issue type " + issueTypeName + " [" + issueTypeId + "]"+ "; properties key " + synapseConstantIssueType);


		// Check
		ConstantsManager constantsManager = JiraComponentCache.getConstantsManager2();
		Collection issueTypes = constantsManager.getAllIssueTypeObjects();
		IssueTypeSchemeManager issueTypeSchemeManager = JiraComponentCache.getIssueTypeSchemeManager2();

		IssueType mmIssueType = null;
		// Path by id: a matching id is stored and checked against the default scheme's options; an
		// id with no match is cleared so the path by name runs next.
		if (!StringUtils.isBlank(issueTypeId)) {
			logger.debug("Issue type id not null");
			// check if issue type exists
			boolean found = false;
			for (Iterator it = issueTypes.iterator(); it.hasNext();) {
				IssueType issueType = (IssueType) it.next();
				logger.debug("Check issue type " + issueType.getName() + "[" + issueType.getId() + "]");
				if (issueType.getId().equals(issueTypeId)) {
						logger.debug("Found target issue type, write to properties");
						applicationProperties.setString(synapseConstantIssueType, issueTypeId);
						FieldConfigScheme fcsDefault = issueTypeSchemeManager.getDefaultIssueTypeScheme();
						FieldConfig fcDefault = fcsDefault.getOneAndOnlyConfig();
						OptionSetManager optionSetManager = JiraComponentCache.getOptionSetManager();
						OptionSet optionSet = optionSetManager.getOptionsForConfig(fcDefault);
						Collection options = optionSet.getOptions();
						// When the default scheme has no options at all, no option is added.
						if (options!= null && !options.isEmpty()) {
							boolean okDf = false;
							for (Iterator oit = options.iterator(); oit.hasNext();) {
								Option option = (Option) oit.next();
								logger.debug("Default scheme has option: " + option.getName() + " " + option.getId());
								// Option ids are compared ignoring case, while issue types are
								// matched with exact equals.
								if (option.getId().equalsIgnoreCase(issueTypeId)) {
									logger.debug("Found synapse issue type in default scheme, ok");
									okDf = true;
								}
							}
							if (okDf == false) {
								logger.debug("Issue is not assigned to default scheme, fixing");
								issueTypeSchemeManager.addOptionToDefault(issueType.getId());
							}
						}
						found = true;
						break;
				}
			}
			if (! found) {
				issueTypeId = null;
			}
		}

		// Path by name: the first issue type with exactly this name is used. Only when none exists
		// is a new one created.
		if (StringUtils.isBlank(issueTypeId)) {
			logger.debug("Issue type id is null");
			// check if issue type exists
			boolean found = false;
			for (Iterator it = issueTypes.iterator(); it.hasNext();) {
				IssueType issueType = (IssueType) it.next();
				logger.debug("Check issue type " + issueType.getName() + "[" + issueType.getId() + "]");
				if (issueType.getName().equals(issueTypeName)) {
					logger.debug("Found target issue type");
					found = true;
					mmIssueType = issueType;
					break;
				}
			}

			if (! found) {
				logger.debug("Issue type not found, create new one");
				JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
				String absoluteIconPath = "/images/icons/";
				String iconUrl = absoluteIconPath + "genericissue.gif";

				// Picks an icon bundled with the plugin for each known key; any other key keeps
				// the generic Jira icon.
				SynapseIssueType issueType = SynapseIssueType.fromKey(synapseConstantIssueType);
				switch (issueType) {
				case ISSUE_TYPE_TEST_CASE:
					iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/syntestcase.png";
					break;
				case ISSUE_TYPE_REQUIREMENT:
					iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/synrequirement.png";
					break;
				case ISSUE_TYPE_TEST_RUN:
					iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/synrun.png";
					break;
				case ISSUE_TYPE_BUG:
					iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/synbug.png";
					break;
				case ISSUE_TYPE_SUB_REQUIREMENT:
					iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/synrequirement-sub.png";
					break;
				case ISSUE_TYPE_SUB_TEST_CASE:
					iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/syntestcase-sub.png";
					break;
				default:
					break;
				}

				// The sequence is one past the current count; for example, with 12 issue types the
				// new one gets 13. Sub-task types get the jira_subtask style, others null. The new
				// type is then added to the default issue type scheme.
				mmIssueType = constantsManager
						.insertIssueType(issueTypeName, (long) (issueTypes
								.size() + 1),
								isSubtask ? "jira_subtask" : null,
										issueTypeDescription,
										iconUrl);
				logger.debug("created, add option to default");
				// Add to default scheme
				issueTypeSchemeManager.addOptionToDefault(mmIssueType.getId());
			}
			// The id of the type found by name, or of the new one, is what gets stored and
			// returned.
			if (mmIssueType != null) {
					issueTypeId = mmIssueType.getId();
			}
			applicationProperties.setString(synapseConstantIssueType, issueTypeId);
		}
		return issueTypeId;
	}


	/**
	 * Validate License
	 */
	public final boolean validateLicense() {
		// Returns true when no license is set. With a license, it returns false if validation
		// throws or the remaining days are negative, filling licenseError or licenseWarning. For
		// example, a result of -3 days gives false plus the expiry warning.
		boolean returnValue = true;
		if (!StringUtils.isEmpty(this.license) ) {
			LicenseKeyValidateTool licValidate = LicenseKeyValidateTool.getInstance();
			long remainDays = 0;
			try {
				remainDays = LicenseKeyValidateTool.validateOldLicense();
				logger.debug(" Finished validating license");
			} catch (Exception e) {
				returnValue = false;
				// With no company read from the key, the generic translated error is shown;
				// otherwise the exception's own message is used.
				if (StringUtils.isEmpty(licValidate.getCompany())) {
					this.licenseError = reportError("Error validating license", e, false, "com.zalviria.synapse.config.operation.license.error");
				}else {
					this.licenseError = reportError(e.getMessage(), e);
				}
			}
			// Copied even after a failure, so the getters show whatever the tool holds at this
			// point.
			this.licenseCompany = licValidate.getCompany();
			this.licenseKeyType = licValidate.getKeyType();
			this.licenseKeyTypeStr = licValidate.getKeyTypeStr();
			this.licenseExpireDate = licValidate.getExpireDateStr();
			if (remainDays < 0) {
				returnValue = false;
				this.licenseWarning = reportError("License date expired", null, false, "com.zalviria.synapse.config.operation.license.warn.p");
			}
		}
		return returnValue;
	}



	/**
	 * Setters take effect only when called before setupProperties. A null leaves the default there
	 * in place.
	 */
	public final void setRequirementFieldName(String value) {
		requirementFieldName = value;
	}

	private String getRequirementFieldName() {
		return requirementFieldName;
	}

	public final void setTestCaseFieldName(String value) {
		testCaseFieldName = value;
	}

	private String getTestCaseFieldName() {
		return testCaseFieldName;
	}

	public final void setTestSuiteFieldName(String value) {
		testSuiteFieldName = value;
	}

	private String getTestSuiteFieldName() {
		return testSuiteFieldName;
	}

	public final void setParentFieldName(String value) {
		parentFieldName = value;
	}

	private String getParentFieldName() {
		return parentFieldName;
	}

	public final void setTestCaseStateFieldName(String value) {
		testCaseStateFieldName = value;
	}

	private String getTestCaseStateFieldName() {
		return testCaseStateFieldName;
	}

	public final void setTestCaseStepsFieldName(String value) {
		testCaseStepsFieldName = value;
	}

	private String getTestCaseStepsFieldName() {
		return testCaseStepsFieldName;
	}

	public final void setTestRunStateFieldName(String value) {
		testRunStateFieldName = value;
	}

	private String getTestRunStateFieldName() {
		return testRunStateFieldName;
	}

	public final void setTestCaseResultsFieldName(String value) {
		testCaseResultsFieldName = value;
	}

	private String getTestCaseResultsFieldName() {
		return testCaseResultsFieldName;
	}

	/**
	 * Setting any issue type name makes setupProperties ignore the stored id for that type and
	 * resolve it by this name.
	 */
	public final void setTestCaseIssueTypeName(String issueTypeName) {
		this.testCaseIssueTypeName = issueTypeName;
	}

	private String getTestCaseIssueTypeName() {
		return testCaseIssueTypeName;
	}

	public final void setTestPlanIssueTypeName(String value) {
		testPlanIssueTypeName = value;
	}

	private String getTestPlanIssueTypeName() {
		return testPlanIssueTypeName;
	}


	public final void setRequirementIssueTypeName(String issueTypeName) {
		this.requirementIssueTypeName = issueTypeName;
	}

	private String getRequirementIssueTypeName() {
		return requirementIssueTypeName;
	}

	public final void setBugIssueTypeName(String issueTypeName) {
		this.bugIssueTypeName = issueTypeName;
	}

	private String getBugIssueTypeName() {
		return bugIssueTypeName;
	}

	public final void setSubRequirementIssueTypeName(String issueTypeName) {
		this.subRequirementIssueTypeName = issueTypeName;
	}

	private String getSubRequirementIssueTypeName() {
		return subRequirementIssueTypeName;
	}

	public final void setSubTestIssueTypeName(String issueTypeName) {
		this.subTestIssueTypeName = issueTypeName;
	}

	private String getSubTestIssueTypeName() {
		return subTestIssueTypeName;
	}

	private void setTestFieldName(String value) {
		testFieldName = value;
	}

	private String getTestFieldName() {
		return testFieldName;
	}

	/**
	 * Overrides the stored license for this instance; setupProperties loads the stored one only
	 * while this is null.
	 */
	public final void setLicense(String value) {
		license = value;
	}

	private String getLicense() {
		return license;
	}

	/**
	 * A non-null name stops setupProperties from filling in default outward and inward text, so
	 * set those as well.
	 */
	public final void setParentLinkTypeName(String value) {
		parentLinkTypeName = value;
	}

	private String getParentLinkTypeName() {
		return parentLinkTypeName;
	}

	public final void setParentLinkOutward(String value) {
		parentLinkOutward = value;
	}

	private String getParentLinkOutward() {
		return parentLinkOutward;
	}

	public final void setParentLinkInward(String value) {
		parentLinkInward = value;
	}

	private String getParentLinkInward() {
		return parentLinkInward;
	}

	private void setLicenseWarning(String value) {
		licenseWarning = value;
	}

	/**
	 * Non-null only after validateLicense found a negative number of remaining days.
	 */
	public final String getLicenseWarning() {
		return licenseWarning;
	}

	private void setLicenseError(String value) {
		licenseError = value;
	}

	public final String getLicenseError() {
		return licenseError;
	}

	private void setLicenseCompany(String value) {
		licenseCompany = value;
	}

	public final String getLicenseCompany() {
		return licenseCompany;
	}

	private void setLicenseKeyTypeStr(String value) {
		licenseKeyTypeStr = value;
	}

	public final String getLicenseKeyTypeStr() {
		return licenseKeyTypeStr;
	}

	private void setLicenseKeyType(String value) {
		licenseKeyType = value;
	}

	public final String getLicenseKeyType() {
		return licenseKeyType;
	}

	private void setLicenseExpireDate(String value) {
		licenseExpireDate = value;
	}

	public final String getLicenseExpireDate() {
		return licenseExpireDate;
	}

	private User getAdminUser() {
		return adminUser;
	}

	/**
	 * When not set, setupProperties fills it from SynapseUtil.getAdminUser.
	 */
	public final void setAdminUser(User adminUser) {
		this.adminUser = adminUser;
	}

	private void setIssueLinkTypeId(String issueLinkTypeId) {
		this.issueLinkTypeId = issueLinkTypeId;
	}

	private String getIssueLinkTypeId() {
		return issueLinkTypeId;
	}

	/**
	 * Returns the live list, which setupProperties appends to when issue type creation fails.
	 */
	public final List getErrors() {
		return errors;
	}

	/**
	 * Comma-separated issue type ids. A non-blank value replaces the stored list on the next full
	 * setup, after test type ids are removed and the bug type id is appended.
	 */
	public final void setBugsList(String value) {
		bugsList = value;
	}

	private String getBugsList() {
		return bugsList;
	}

	private String getRequirementsList() {
		return requirementsList;
	}

	/**
	 * Same rules as setBugsList, with the requirement type id appended instead of the bug type id.
	 */
	public final void setRequirementsList(String value) {
		requirementsList = value;
	}
}

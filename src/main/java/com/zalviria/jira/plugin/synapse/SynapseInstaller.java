/*
 * Installs or re-synchronises the plugin's Jira configuration, with all of install running under
 * one JVM-wide lock. install reads stored ids and caller-set names and fills in default names. It
 * enables linking and sub-tasks, resolves five issue types and the parent link type, then creates
 * or re-scopes seven custom fields. When asked, it also builds statuses, screens, workflows and
 * workflow schemes, then queues an upgrade operation and records the installed version. Resolved
 * ids go back into application properties, so a later run finds the same objects by id before
 * falling back to name. Setters must run before install, which reads those fields; validateLicense
 * is separate and fills the license getters.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.linking.ViewLinkTypes;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.zalviria.jira.plugin.synapse.customfield.ParentRequirementField;
import com.zalviria.jira.plugin.synapse.customfield.RequirementField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseResultsField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseStateField;
import com.zalviria.jira.plugin.synapse.customfield.TestField;
import com.zalviria.jira.plugin.synapse.customfield.TestRunStateField;
import com.zalviria.jira.plugin.synapse.customfield.TestSuiteField;
import com.zalviria.jira.plugin.synapse.service.AutoCheckingTestSessionService;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.SynapseUpgrader;
import com.zalviria.jira.plugin.synapse.service.WorkflowImporter;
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
 * Instances carry mutable state that install reads and rewrites: names, ids, the comma lists and
 * the parsed id lists. The static lock serialises install across all instances in this JVM, not
 * just within one.
 */
public class SynapseInstaller {
    private Logger.Log logger = JiraComponentCache.getLogger(SynapseInstaller.class);
    /**
     * Display names for the custom fields. A null here means install substitutes its built-in
     * default name before any field is created or renamed.
     */
    private String requirementFieldName = null;
    private String testCaseFieldName = null;
    private String testSuiteFieldName = null;
    private String parentRequirementFieldName = null;
    private String testCaseStateFieldName = null;
    private String testRunStateFieldName = null;
    private String testCaseResultsFieldName = null;
    /**
     * Issue type names. A non-null name set before install discards the matching stored id, so
     * that type is looked up or created by this name instead.
     */
    private String testCaseIssueTypeName = null;
    private String testPlanIssueTypeName = null;
    private String requirementIssueTypeName = null;
    private String bugIssueTypeName = null;
    private String subRequirementIssueTypeName = null;
    /**
     * When parentLinkTypeName is null, install fills all three link names with defaults. When it
     * is set, the outward and inward names are used exactly as set and stay null if never given.
     */
    private String parentLinkTypeName = null;
    private String parentLinkOutwardName = null;
    private String childLinkInwardName = null;
    /**
     * Issue type ids, read from application properties at the start of install and then replaced
     * by whatever getOrCreateIssueType resolves.
     */
    private String requirementIssueTypeId = null;
    private String testCaseIssueTypeId = null;
    private String testRunIssueTypeId = null;
    private String bugIssueTypeId = null;
    private String subRequirementIssueTypeId = null;
    /**
     * Id of the parent link type. When non-null, install keeps it only if a link type with that id
     * still exists; otherwise it resolves the link type by name and stores the found id here.
     */
    private String linkTypeId = null;
    /**
     * Comma-separated issue type id lists. A caller-set non-blank value is persisted by install
     * and a blank one is restored from properties; updateBugAndRequirementLists rewrites both.
     */
    private String bugIdList = null;
    private String requirementIdList = null;
    /**
     * Static, so concurrent install calls on different instances run one after another rather than
     * interleaving lookups and creations.
     */
    private static Object lock = new Object();
    private String spareValue = null;
    /**
     * When null at install time, this falls back to the key stored in application properties.
     * validateLicense returns true at once when it is empty.
     */
    private String licenseKey = null;
    private I18nHelper i18nHelper = null;
    private User adminUser = null;
    /**
     * install reports success as this list being empty; getErrors exposes the same list object.
     */
    private List errors = new ArrayList();
    /**
     * Parsed forms of bugIdList and requirementIdList, rebuilt by updateBugAndRequirementLists.
     * The field creation methods read them, so they must run after it.
     */
    private List bugIds = new ArrayList();
    private List requirementIds = new ArrayList();
    /**
     * License fields filled by validateLicense from the validator's state and exposed through the
     * public getters; they stay null until it runs.
     */
    private String licenseError = null;
    private String licenseWarning = null;
    private String licenseCompany = null;
    private String licenseKeyTypeName = null;
    private String licenseKeyType = null;
    private String licenseExpireDate = null;
    private ApplicationProperties applicationProperties = null;
    /**
     * Name and module keys used together by addTestField to create a field of the TestField type.
     */
    private static final String TEST_FIELD_NAME = "Test";
    private static final String TEST_FIELD_KEY = "com.zalviria.jira.plugin.synapse:test_field";
    private static final String TEST_SEARCHER_KEY = "com.zalviria.jira.plugin.synapse:test_searcher";
    
    /**
     * Without an I18nHelper, logErrorMessage cannot localise, so every error text it returns is
     * the raw message passed in.
     */
    public SynapseInstaller() {
        applicationProperties = JiraComponentCache.getApplicationProperties2();
    }
    
    /**
     * With a helper, calls that pass a message key get localised text back instead of the raw
     * message.
     */
    public SynapseInstaller(I18nHelper i18nHelper) {
        applicationProperties = JiraComponentCache.getApplicationProperties2();
        this.i18nHelper = i18nHelper;
    }
    
    /**
     * Passes no message key, so the returned text is always the message itself, even when an
     * I18nHelper is present.
     */
    private String logError(String message, Exception e) {
        return logErrorMessage(message, e, false, null);
    }
    
    /**
     * Logs the message, with the stack trace when e is non-null, and returns display text. The
     * localised text for msgID and args is used when both a helper and msgID exist; otherwise the
     * plain message is returned.
     */
    private String logErrorMessage(String message, Exception e, 
                                   boolean isValidationError, 
                                   String msgID, 
                                   Object... args) {
        String errorMessage = message;
        if (e != null) {
            logger.error(message, e);
        }
        else {
            logger.error(message);
        }
        if ((i18nHelper != null) && (msgID != null))
            errorMessage = i18nHelper.getText(msgID, args);

        return errorMessage;
    }

    /**
     * Returns false without doing any work when not forced and the stored marker equals the
     * current version. Otherwise it runs the whole setup and returns true when errors is empty, or
     * false if a GenericEntityException escapes the workflow and queue section. createWorkflows
     * adds statuses, screens, workflows and schemes, and createWorkflows and forceAddTestSuite are
     * also handed to the queued upgrade operation.
     */
    public final boolean install(boolean force, boolean createWorkflows, 
                           boolean forceAddTestSuite) {
        // Everything below runs while holding the shared static lock, so a second caller waits
        // here until the first finishes, including its early returns.
        synchronized (lock) {

            String installed = 
                applicationProperties.getString(Constants.SYNAPSE_INSTALLED_KEY);
            // A blank marker means setup never completed, and a marker written by a different
            // version also falls through. Either way, setup re-runs on a fresh install and on
            // every upgrade, and force skips the check entirely.
            if ((!force) && StringUtils.isNotBlank(installed)) {
                if (installed.equals(Constants.getSynapseVersion())) {
                    return false;
                }
            }
            
            
            // A key given through setLicenseKey wins; only a null key is replaced by the stored
            // text value.
            if (licenseKey == null) {
                licenseKey = applicationProperties.getText(Constants.G2G_LICENSE_KEY);
            }
            


            // Registers the background service by name only if absent, with a 60000 ms (one
            // minute) delay. Failure to add it is logged and install carries on.
            ServiceManager serviceManager = 
                JiraComponentCache.getServiceManager();
            try {
                if (serviceManager.getServiceWithName("Synapse Bonfire Service") == 
                    null)
                    serviceManager.addService("Synapse Bonfire Service", 
                                              AutoCheckingTestSessionService.class, 
                                              60000L);

            } catch (Exception e) {
                logger.error("Error in creating service", e);
            }
            
            
            //synch up form fields and property values
            requirementIssueTypeId = 
                    applicationProperties.getString(Constants.ISSUETYPE_REQ_KEY);
            // Each stored id is logged as it is read. A null means nothing is stored under that
            // key yet, and getOrCreateIssueType will then resolve the type by name.
            logger.debug("Get property " + Constants.ISSUETYPE_REQ_KEY + " : " + 
                         requirementIssueTypeId);
            testCaseIssueTypeId = 
                    applicationProperties.getString(Constants.ISSUETYPE_TESTCASE_KEY);
            logger.debug("Get property " + Constants.ISSUETYPE_TESTCASE_KEY + 
                         " : " + testCaseIssueTypeId);
            testRunIssueTypeId = 
                    applicationProperties.getString(Constants.ISSUETYPE_TESTRUN_KEY);
            logger.debug("Get property " + Constants.ISSUETYPE_TESTRUN_KEY + 
                         " : " + testRunIssueTypeId);
            bugIssueTypeId = 
                    applicationProperties.getString(Constants.ISSUETYPE_BUG_KEY);
            logger.debug("Get property " + Constants.ISSUETYPE_BUG_KEY + " : " + 
                         bugIssueTypeId);
            subRequirementIssueTypeId = 
                    applicationProperties.getString(Constants.ISSUETYPE_SUBREQ_KEY);
            logger.debug("Get property " + Constants.ISSUETYPE_SUBREQ_KEY + 
                         " : " + subRequirementIssueTypeId);

            // The stored link type id is read into a local and logged. The link type resolution
            // below works from the linkTypeId field instead.
            String parentLinkType = 
                applicationProperties.getString(Constants.ISSUELINKTYPE_KEY);
            logger.debug("Get property " + Constants.ISSUELINKTYPE_KEY + " : " + 
                         parentLinkType);

            // A caller-supplied name overrides the stored id, because the id is nulled and
            // getOrCreateIssueType falls through to its name search. With no name, the default
            // name is used and a still-valid stored id wins. For example,
            // setTestCaseIssueTypeName("QA Case") makes install find or create a type called QA
            // Case even if an id is stored.
            if (requirementIssueTypeName != null) {
                requirementIssueTypeId = null;
            } else {
                requirementIssueTypeName = "Requirement";
            }
            if (testCaseIssueTypeName != null) {
                testCaseIssueTypeId = null;
            } else {
                testCaseIssueTypeName = "Test Case";
            }
            if (testPlanIssueTypeName != null) {
                testRunIssueTypeId = null;
            } else {
                testPlanIssueTypeName = "Test Plan";
            }
            if (bugIssueTypeName != null) {
                bugIssueTypeId = null;
            } else {
                bugIssueTypeName = "Bug";
            }
            if (subRequirementIssueTypeName != null) {
                subRequirementIssueTypeId = null;
            } else {
                subRequirementIssueTypeName = "SubRequirement";
            }
            // Defaults for the link type come as a set of three names. A caller who sets only
            // parentLinkTypeName also clears linkTypeId, forcing the name lookup.
            if (parentLinkTypeName != null) {
                linkTypeId = null;
            } else {
                parentLinkTypeName = "Parent";
                parentLinkOutwardName = "is Parent of";
                childLinkInwardName = "is Child of";
            }
            // Fields only get default names here; no id is cleared, because
            // createCustomFieldWithDefault matches existing fields by their type class, not by
            // name.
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
            if (testRunStateFieldName == null) {
                testRunStateFieldName = "Test Plan State";
            }
            if (testCaseResultsFieldName == null) {
                testCaseResultsFieldName = "Test Case Results";
            }
            if (parentRequirementFieldName == null) {
                parentRequirementFieldName = "Parent";
            }
            //end forms sync
            if (StringUtils.isNotBlank(requirementIdList)) {
                // Reached when the caller supplied a list, which is saved so later runs can
                // restore it. The else branch instead restores the previously saved list, so
                // updateBugAndRequirementLists starts from one of the two.
                applicationProperties.setText(Constants.ISSUETYPES_REQUIREMENTS_KEY, 
                                      requirementIdList);
                logger.debug("Requiremnts saved : " + requirementIdList);
            } else {
                requirementIdList = 
                        applicationProperties.getText(Constants.ISSUETYPES_REQUIREMENTS_KEY);
                logger.debug("Requirements restored : " + requirementIdList);
            }
            // Same save-or-restore rule as above, applied to the bug type list.
            if (StringUtils.isNotBlank(bugIdList)) {
                applicationProperties.setText(Constants.ISSUETYPES_BUGS_KEY, bugIdList);
                logger.debug("Bugs saved : " + bugIdList);
            } else {
                bugIdList = 
                        applicationProperties.getText(Constants.ISSUETYPES_BUGS_KEY);
                logger.debug("Bugs restored : " + bugIdList);
            }

            if (StringUtils.isNotBlank(requirementIdList)) {
                applicationProperties.setText(Constants.ISSUETYPES_REQUIREMENTS_KEY, 
                                              requirementIdList);
                logger.debug("Requirements saved : " + requirementIdList);
            } else {
                requirementIdList = 
                        applicationProperties.getText(Constants.ISSUETYPES_REQUIREMENTS_KEY);
                logger.debug("Requirements restored : " + requirementIdList);
            }

            // Reset to off on every run that passes the version check, whatever value was stored
            // before.
            applicationProperties.setString(Constants.TESTSUITE_LINKED_TCS_SHOW_INFO, 
                                        "off");

            // The admin user is needed later as the workflow owner for WorkflowImporter. A caller
            // may supply one through setAdminUser; otherwise the util helper's lookup is used.
            if (adminUser == null) {
                adminUser = SynapseUtil.getAdminUser();
            }
            IssueLinkTypeManager issueLinkTypeManager = 
                JiraComponentCache.getIssueLinkTypeManager();
            IssueLinkManager issueLinkManager = 
                JiraComponentCache.getIssueLinkManager2();

            // Parent and child links between issues need issue linking. If it is disabled, the
            // admin action's doActivate is invoked directly, and a failure is only logged.
            if (!issueLinkManager.isLinkingEnabled()) {
                ViewLinkTypes viewLinkTypes = 
                    new ViewLinkTypes(issueLinkTypeManager);
                try {
                    viewLinkTypes.doActivate();
                } catch (Exception e) {
                    logger.error("Cannot enable issue linking", e);
                }
            }
            
            //check subtasks
            SubTaskManager subTaskManager = JiraComponentCache.getSubTaskManager2();
            // The sub-requirement issue type is created below as a sub-task type, which needs
            // sub-tasks switched on first. A CreateException is logged and install continues.
            if (!subTaskManager.isSubTasksEnabled()) {
                try {
                    subTaskManager.enableSubTasks();
                } catch (CreateException e) {
                    logger.error("Cannot enable subTasks", e);
                }
            }

            // Declared outside the try because the workflow schemes further down map the test case
            // and test plan workflows to these ids. They stay null if an earlier call in the try
            // throws.
            String testCaseTypeId = null;
            String testPlanTypeId = null;
            try {
                // Each call resolves one type and stores its id under its key before the next
                // runs. The test case key must be stored before the field methods read it through
                // getIssueTypeValuesByKeys. Only the last call creates a sub-task type.
                String requirementTypeId = 
                    getOrCreateIssueType(requirementIssueTypeId, 
                                         Constants.ISSUETYPE_REQ_KEY, 
                                         requirementIssueTypeName, 
                                         "For Acmesoft SYNAPSE Requirement issue type", false);
                testCaseTypeId = 
                    getOrCreateIssueType(testCaseIssueTypeId, 
                                         Constants.ISSUETYPE_TESTCASE_KEY, 
                                         testCaseIssueTypeName, 
                                         "For Acmesoft SYNAPSE Test Case issue type", false);
                testPlanTypeId = 
                    getOrCreateIssueType(testRunIssueTypeId, 
                                         Constants.ISSUETYPE_TESTRUN_KEY, 
                                         testPlanIssueTypeName, 
                                         "For Acmesoft SYNAPSE Test Plan issue type", false);
                String bugTypeId = 
                    getOrCreateIssueType(bugIssueTypeId, 
                                         Constants.ISSUETYPE_BUG_KEY, 
                                         bugIssueTypeName, 
                                         "For Acmesoft SYNAPSE Bug issue type", false);
                getOrCreateIssueType(subRequirementIssueTypeId, 
                                     Constants.ISSUETYPE_SUBREQ_KEY, 
                                     subRequirementIssueTypeName, 
                                     "For Acmesoft SYNAPSE SubRequirement issue type", true);
                // Runs only when all five lookups finished without a CreateException. Otherwise
                // bugIds and requirementIds keep whatever they held before, which the field
                // creation below then uses.
                updateBugAndRequirementLists(requirementTypeId, bugTypeId, 
                                             testCaseTypeId);
            } catch (CreateException ce) {
                logger.error("Cannot create issue type", ce);
            }

            

            // A remembered link type id is kept only if a link type with that id still exists, and
            // in that case it is re-saved. Otherwise the id is dropped so the name lookup below
            // runs.
            if (linkTypeId != null) {
                boolean found = false;
                Collection c = issueLinkTypeManager.getIssueLinkTypes();
                for (Iterator it = c.iterator(); it.hasNext(); ) {
                    IssueLinkType linkType = (IssueLinkType)it.next();
                    if (linkType.getId().toString().equals(linkTypeId)) {
                        applicationProperties.setString(Constants.ISSUELINKTYPE_KEY, 
                                                    linkTypeId);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    linkTypeId = null;
                }

            }
            // Name path: the link type is created if absent, or else its outward and inward names
            // are rewritten to the configured ones. It is then read back by name to store its id,
            // and when several link types share the name, the first one returned is used.
            if (linkTypeId == null) {
                Collection c = 
                    issueLinkTypeManager.getIssueLinkTypesByName(parentLinkTypeName);
                if (c.size() == 0) {
                    issueLinkTypeManager.createIssueLinkType(parentLinkTypeName, 
                                                             parentLinkOutwardName, 
                                                             childLinkInwardName, 
                                                             null);
                } else {
                    IssueLinkType linkType = 
                        (IssueLinkType)c.iterator().next();
                    issueLinkTypeManager.updateIssueLinkType(linkType, 
                                                             parentLinkTypeName, 
                                                             parentLinkOutwardName, 
                                                             childLinkInwardName);
                }
                c = 
issueLinkTypeManager.getIssueLinkTypesByName(parentLinkTypeName);
                if (c.size() >= 1) {
                    IssueLinkType linkType = 
                        (IssueLinkType)c.iterator().next();
                    linkTypeId = linkType.getId().toString();
                    applicationProperties.setString(Constants.ISSUELINKTYPE_KEY, 
                                                    linkTypeId);
                }
            }
            // Field creation reads bugIds and requirementIds, so it has to follow
            // updateBugAndRequirementLists. The test case type id is passed so the requirement
            // field also applies to test cases.
            createTestCaseField();
            addRequirementField(testCaseTypeId);
            createTestSuiteField();
            createParentRequirementField();
            createTestCaseStateField();
            createTestRunStateField();
            createTestCaseResultsField();
            try {
                // Without createWorkflows, install skips straight to queueing the upgrade, and no
                // statuses, screens, workflows or schemes are touched.
                if (createWorkflows) {
                    // Each status is reused by name or created. The icon is chosen inside
                    // getOrCreateStatus for the three test outcome statuses.
                    Status statusOpen = 
                        getOrCreateStatus("Open");
                    Status statusClosed = 
                        getOrCreateStatus("Closed");
                    Status statusPassed = 
                        getOrCreateStatus("Passed");
                    Status statusFailed = 
                        getOrCreateStatus("Failed");
                    Status statusCantTest = 
                        getOrCreateStatus("Can't Test");

                    // One list builds three screens. The automatic screen gets only the results
                    // field; inserting the state field at index 0 gives the manual screen state
                    // then results, and the test plan screen reuses that two-field list. A screen
                    // that already exists by name is returned unchanged, so the list is ignored
                    // for it.
                    List fields = new ArrayList();
                    fields.add(SynapseUtil.getTestCaseResultsField());
                    String automaticTestCaseScreenId = 
                        createFieldScreen("Synapse Test Case Results Automatic screen", 
                                          fields);
                    fields.add(0, SynapseUtil.getTestCaseStateField());
                    String manualTestCaseScreenId = 
                        createFieldScreen("Synapse Test Case Results Manual screen", 
                                          fields);

                    // Imports run as the admin user resolved earlier.
                    WorkflowImporter workflowImporter = 
                        new WorkflowImporter(adminUser.getName());
                    WorkflowManager workflowManager = 
                        JiraComponentCache.getWorkflowManager2();
                    // conditionsMap is shared between two imports. The manual workflow is imported
                    // with screen1, open and close; the automatic import then overwrites screen1
                    // with the automatic screen and adds passed, failed and canttest, keeping open
                    // and close.
                    Map conditionsMap = new HashMap();
                    conditionsMap.put("screen1", manualTestCaseScreenId);
                    conditionsMap.put("open", statusOpen.getId());
                    conditionsMap.put("close", statusClosed.getId());
                    WorkflowSchemeManager workflowSchemeManager = 
                        JiraComponentCache.getWorkflowSchemeManager2();
                    JiraWorkflow manualTestCaseWorkflow = 
                        workflowImporter.createWorkflow("manualtestcase.xml", 
                                                        "Test Case Manual workflow", 
                                                        "synapseRT Test Case Manual workflow", 
                                                        conditionsMap);
                    conditionsMap.put("screen1", automaticTestCaseScreenId);
                    conditionsMap.put("passed", statusPassed.getId());
                    conditionsMap.put("failed", statusFailed.getId());
                    conditionsMap.put("canttest", statusCantTest.getId());
                    JiraWorkflow automaticTestCaseWorkflow = 
                        workflowImporter.createWorkflow("automatictestcase.xml", 
                                                        "Test Case Automatic workflow", 
                                                        "synapseRT Test Case Automatic workflow", 
                                                        conditionsMap);
                    String testPlanScreenId = 
                        createFieldScreen("Synapse Test Plan Results screen", 
                                          fields);
                    // The test plan workflow gets its own map, with the test plan screen, the open
                    // and closed statuses and an In Progress status.
                    Map testPlanConditionsMap = new HashMap();
                    testPlanConditionsMap.put("screen1", testPlanScreenId);
                    testPlanConditionsMap.put("open", statusOpen.getId());
                    // In Progress is read directly from the constants manager rather than through
                    // getOrCreateStatus.
                    testPlanConditionsMap.put("progress", 
                                      JiraComponentCache.getConstantsManager2().getStatusByName("In Progress").getId());
                    testPlanConditionsMap.put("close", statusClosed.getId());
                    JiraWorkflow testPlanWorkflow = 
                        workflowImporter.createWorkflow("wtestrun.xml", 
                                                        "Test Plan workflow", 
                                                        "synapseRT Test Plan workflow", 
                                                        testPlanConditionsMap);
                    Scheme scheme = null;
                    // Each scheme is created only when no scheme with that name exists. It maps
                    // the test case type and the test plan type to their workflows, and issue type
                    // "0" to the default workflow. The manual scheme uses the manual test case
                    // workflow.
                    if (!workflowSchemeManager.schemeExists("synapseRT Manual Workflow Scheme")) {
                        scheme = 
                                workflowSchemeManager.createSchemeObject("synapseRT Manual Workflow Scheme", 
                                                                         "synapseRT Manual Workflow Scheme");
                        workflowSchemeManager.addWorkflowToScheme(workflowSchemeManager.getEntity(scheme.getId()), 
                                                                  manualTestCaseWorkflow.getName(), 
                                                                  testCaseTypeId);
                        workflowSchemeManager.addWorkflowToScheme(workflowSchemeManager.getEntity(scheme.getId()), 
                                                                  testPlanWorkflow.getName(), 
                                                                  testPlanTypeId);
                        workflowSchemeManager.addWorkflowToScheme(workflowSchemeManager.getEntity(scheme.getId()), 
                                                                  workflowManager.getDefaultWorkflow().getName(), 
                                                                  "0");
                    }
                    // Same layout as the manual scheme, but with the automatic test case workflow.
                    // An existing scheme is left untouched, so re-running install does not change
                    // its mappings.
                    if (!workflowSchemeManager.schemeExists("synapseRT Automatic Workflow Scheme")) {
                        scheme = 
                                workflowSchemeManager.createSchemeObject("synapseRT Automatic Workflow Scheme", 
                                                                         "synapseRT Automatic Workflow Scheme");
                        workflowSchemeManager.addWorkflowToScheme(workflowSchemeManager.getEntity(scheme.getId()), 
                                                                  automaticTestCaseWorkflow.getName(), 
                                                                  testCaseTypeId);
                        workflowSchemeManager.addWorkflowToScheme(workflowSchemeManager.getEntity(scheme.getId()), 
                                                                  testPlanWorkflow.getName(), 
                                                                  testPlanTypeId);
                        workflowSchemeManager.addWorkflowToScheme(workflowSchemeManager.getEntity(scheme.getId()), 
                                                                  workflowManager.getDefaultWorkflow().getName(), 
                                                                  "0");
                    }
                }
                // A still-active upgrade operation with the id "upgrade" is cancelled before a new
                // one with the same id is queued.
                OperationQueue operationQueue = 
                    OperationQueue.getInstance();
                if (operationQueue.getActiveOperationById("upgrade") != null) {
                    operationQueue.cancelOperation("upgrade");
                }
                // The upgrader and both workflow flags are handed to the queued operation together
                // with this installer instance.
                SynapseUpgrader installer = new SynapseUpgrader();
                operationQueue.enqueueOperation(new UpgradeOperation(this, 
                                                                     "upgrade", 
                                                                     installer, 
                                                                     createWorkflows, 
                                                                     forceAddTestSuite));
                // The version marker is written after queueing. Any step above that only logged
                // its failure still ends with the version marked installed; a
                // GenericEntityException in this try skips the write.
                applicationProperties.setString(Constants.SYNAPSE_INSTALLED_KEY, 
                                                Constants.getSynapseVersion());
                return errors.size() == 0;
            } catch (GenericEntityException ge) {
                logger.error("Error during workflows generation", ge);
                return false;
            }
        }
    }

    // Rebuilds the bug and requirement issue type id lists (without the test case type) and stores them.
    private void updateBugAndRequirementLists(String subRequirementIssueType, 
                                              String subBugIssueType, 
                                              String origIssueType) {
        // With no stored or caller-given list, the bug list starts from the resolved bug type
        // alone.
        if (StringUtils.isBlank(bugIdList)) {
            bugIdList = subBugIssueType;
        }
        logger.debug("Working on bugs: " + bugIdList);
        String[] bugTypeIds = null;
        bugIds.clear();
        // The test case type id is removed from both lists, so a test case type never ends up
        // scoped as a bug or requirement type. ArrayList.remove(Object) drops only the first
        // occurrence. Example: bugIdList "1,7,12", test case type "12" and bug type "1" give
        // [1,7,12], then [1,7]; "1" is already present, so the result is "1,7".
        bugTypeIds = bugIdList.split(",");
        if (bugTypeIds != null) {
            bugIds = new ArrayList(Arrays.asList(bugTypeIds));
            if (bugIds.contains(origIssueType))
                bugIds.remove(origIssueType);
        }
        // Same seeding rule for requirements: a blank list starts from the resolved requirement
        // type id.
        if (StringUtils.isBlank(requirementIdList)) {
            requirementIdList = subRequirementIssueType;
        }
        logger.debug("Working on requirements: " + requirementIdList);
        String[] requirementTypeIds = null;
        requirementIds.clear();
        requirementTypeIds = requirementIdList.split(",");
        if (requirementTypeIds != null) {
            requirementIds = 
                    new ArrayList(Arrays.asList(requirementTypeIds));
            if (requirementIds.contains(origIssueType))
                requirementIds.remove(origIssueType);
        }

        // The currently resolved types are appended when missing, so each list contains at least
        // the bug or requirement type id found in this run.
        if (!bugIds.contains(subBugIssueType))
            bugIds.add(subBugIssueType);
        if (!requirementIds.contains(subRequirementIssueType))
            requirementIds.add(subRequirementIssueType);
        logger.debug("Bugs " + bugIds + " Reqs " + requirementIds);

        // Rejoins the ids with commas and no trailing separator, then persists them. The fields
        // built later read the bugIds and requirementIds lists, not these strings.
        bugIdList = "";
        for (Iterator it = bugIds.iterator(); it.hasNext(); ) {
            String issueId = (String)it.next();
            if (bugIdList.length() > 0)
                bugIdList += ",";
            bugIdList += issueId;
        }
        applicationProperties.setString(Constants.ISSUETYPES_BUGS_KEY, bugIdList);
        requirementIdList = "";
        for (Iterator it = requirementIds.iterator(); it.hasNext(); ) {
            String issueId = (String)it.next();
            if (requirementIdList.length() > 0)
                requirementIdList += ",";
            requirementIdList += issueId;
        }
        applicationProperties.setString(Constants.ISSUETYPES_REQUIREMENTS_KEY, 
                                        requirementIdList);
    }

    /**
     * Scans every issue type and returns the GenericValues whose id is in idList. The result
     * follows the manager's order rather than idList's, and each type appears at most once even if
     * idList repeats an id. The list is created inside the loop, so the result is null when no
     * issue types exist and empty when none match.
     */
    private List getIssueTypeValuesByIds(List idList, boolean includeDefaults) {
        List issueTypeValues = null;
        Collection issueTypes = 
            JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();
        logger.debug("Got all issue types, " + issueTypes);
        for (Iterator it = issueTypes.iterator(); it.hasNext(); ) {
            IssueType type = (IssueType)it.next();
            if (issueTypeValues == null) {
                issueTypeValues = new ArrayList();
            }
            if (idList.contains(type.getId())) {
                logger.debug("Adding issue type " + type.getName());
                issueTypeValues.add(type.getGenericValue());
            }
        }
        return issueTypeValues;
    }

    /**
     * Compares each issue type with the id stored in application properties under every given key.
     * A type whose id is stored under several keys is added once per key. Like the id variant, the
     * result is null when no issue types exist.
     */
    private List getIssueTypeValuesByKeys(String[] keyList) {
        List issueTypeValues = null;
        Collection issueTypes = 
            JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();
        logger.debug("Got all issue types, " + issueTypes);
        for (Iterator it = issueTypes.iterator(); it.hasNext(); ) {
            IssueType type = (IssueType)it.next();
            if (issueTypeValues == null) {
                issueTypeValues = new ArrayList();
            }
            for (int i = 0; i < keyList.length; i++) {
                if (applicationProperties.getString(keyList[i]).equals(type.getId())) {
                    logger.debug("Adding issue type " + type.getName());
                    issueTypeValues.add(type.getGenericValue());
                }
            }
        }
        return issueTypeValues;
    }
    
    /**
     * The requirement field's context is the bug types plus the given type, which install passes
     * as the test case type id. The list is a copy, so bugIds itself is not changed.
     */
    private void addRequirementField(String requirementIssueType) {
        // create req_field if necesary
        List localIds = new ArrayList(bugIds);
        if (!localIds.contains(requirementIssueType)) {
            localIds.add(requirementIssueType);
        }
        createCustomField2(getIssueTypeValuesByIds(localIds, true), 
                          RequirementField.class, requirementFieldName, 
                          "com.zalviria.jira.plugin.synapse:req_field", 
                          "com.zalviria.jira.plugin.synapse:req_searcher", 
                          "com.zalviria.synapse.config.operation.customfield.info.requirement");
    }

    /**
     * Scopes the TestField type to the requirement types by their ids.
     */
    private void addTestField() {
        createCustomField2(getIssueTypeValuesByIds(requirementIds, true), 
                          TestField.class, TEST_FIELD_NAME, 
                          TEST_FIELD_KEY, 
                          TEST_SEARCHER_KEY, "Test Field");
    }

    /**
     * The test case field is scoped to requirement types, bug types and the test plan type. An id
     * in both lists appears twice in allIds, but getIssueTypeValuesByIds still adds that type
     * once.
     */
    private void createTestCaseField() {
        List allIds = new ArrayList();
        //add req types
        if (requirementIds != null)
            allIds.addAll(requirementIds);
        //add bug types
        if (bugIds != null)
            allIds.addAll(bugIds);
        List issueTypes= getIssueTypeValuesByIds(allIds, true);
        // The test plan type is looked up through the util helper rather than through the stored
        // id.
        issueTypes.add(SynapseUtil.getTestRunIssueType().getGenericValue());
        createCustomField2(issueTypes, TestCaseField.class, 
                          testCaseFieldName, 
                          "com.zalviria.jira.plugin.synapse:testCase_field", 
                          "com.zalviria.jira.plugin.synapse:testcase_field_searcher", 
                          "com.zalviria.synapse.config.operation.customfield.info.testcase");

    }
    
    /**
     * Scoped by the id stored under the test case key, which getOrCreateIssueType saved earlier in
     * install.
     */
    private void createTestSuiteField() {
        createCustomField2(getIssueTypeValuesByKeys(new
                String[]{Constants.ISSUETYPE_TESTCASE_KEY}),
                TestSuiteField.class, testSuiteFieldName,
                "com.zalviria.jira.plugin.synapse:testsuite_field",
                "com.zalviria.jira.plugin.synapse:testsuite_field_searcher",
                "com.zalviria.synapse.config.operation.customfield.info.testsuite");
    }
    
    /**
     * Passes a real default, the string "In Progress", which createCustomFieldWithDefault applies
     * to the field's global config.
     */
    private void createTestCaseStateField() {

        createCustomFieldWithDefault(getIssueTypeValuesByKeys(new String[]{Constants.ISSUETYPE_TESTCASE_KEY}), TestCaseStateField.class, 
                           testCaseStateFieldName, 
                           "com.zalviria.jira.plugin.synapse:testcasestate_field", 
                           "com.zalviria.jira.plugin.synapse:testcasestate_searcher", 
(Object)"In Progress");
    }

    /**
     * Scoped to the type stored under the test plan key, with no default value, and uses the
     * searcher key held in CustomFieldConfig.
     */
    private void createTestRunStateField() {

        createCustomFieldWithDefault(getIssueTypeValuesByKeys(new
                String[]{Constants.ISSUETYPE_TESTRUN_KEY}), TestRunStateField.class,
                testRunStateFieldName, "com.zalviria.jira.plugin.synapse:testrunstate_field",
                CustomFieldConfig.testRunStateSearcherModule, (Object)null);
    }

    /**
     * Scoped to the test case type through its stored id.
     */
    private void createTestCaseResultsField() {

        createCustomField2(getIssueTypeValuesByKeys(new
                String[]{Constants.ISSUETYPE_TESTCASE_KEY}),
                TestCaseResultsField.class, testCaseResultsFieldName,
                "com.zalviria.jira.plugin.synapse:testcaseresults_field",
                "com.zalviria.jira.plugin.synapse:testcaseresults_searcher",
                "com.zalviria.synapse.config.operation.customfield.info.testcaseresults");
    }

    /**
     * Scoped to the requirement types plus the test case type, which the util helper resolves.
     */
    private void createParentRequirementField() {
        List issueTypes= getIssueTypeValuesByIds(requirementIds, true);

        issueTypes.add(SynapseUtil.getTestCaseIssueType().getGenericValue());
        createCustomField2(issueTypes, ParentRequirementField.class, 
                          parentRequirementFieldName, 
                          "com.zalviria.jira.plugin.synapse:parentrequirement_field", 
                          "com.zalviria.jira.plugin.synapse:parentrequirement_searcher", 
                          "com.zalviria.synapse.config.operation.customfield.info.parentrequirement");
    }

    // The last argument is ignored; the field is created without a default value.
    private CustomField createCustomField2(List issueTypeValues, Class clazz, 
                                            String name, String type, 
                                            String searcher, 
                                            String o) {
        o = null;
        return createCustomFieldWithDefault(issueTypeValues, clazz, name, type, 
                                            searcher, o);
    }

    /**
     * An existing field is found by comparing the class of its custom field type to clazz. If
     * found, it is renamed to name and its global context re-scoped. Otherwise it is created with
     * a global context for issueTypeValues, given defaultValue when non-null, and added to every
     * tab of the screen named Default Screen. Returns the field, or null when creation throws
     * GenericEntityException.
     */
    private CustomField createCustomFieldWithDefault(List issueTypeValues, 
                                                     Class clazz, String name, 
                                                     String type, 
                                                     String searcher, 
                                                     Object defaultValue) {
        List customFieldObjects = 
            JiraComponentCache.getCustomFieldManager2().getCustomFieldObjects();
        boolean exists = false;
        CustomField customField = null;
        logger.debug("Got all the custom fields");
        if (customFieldObjects != null) {
            // Matching is by type class, not by field name, so renaming a field in Jira does not
            // make install create a second one. When several fields share the class, the first one
            // in the manager's list is used.
            for (int i = 0; i < customFieldObjects.size(); i++) {
                customField = (CustomField)customFieldObjects.get(i);
                if (customField.getCustomFieldType().getClass().getName().equals(clazz.getName())) {
                    logger.debug("Got Synapse " + name + 
                                 " custom field, already exists");
                    exists = true;
                    break;
                }
            }
        }

        if (exists) {
            logger.debug("Synapase " + name + 
                         " exists, context should be ajusted");
            // Setting the name on every run keeps it in line with the configured one, replacing
            // any name an administrator gave the field in Jira. A blank name leaves the current
            // one.
            if (StringUtils.isNotBlank(name)) {
                customField.setName(name);
                customField.store();
            }
            setupGlobalContext(issueTypeValues, customField, defaultValue);
        } else {
            logger.debug("Synapse " + name + " custom field doesn't exists");
            try {
                logger.debug("Try to create " + name + " custom field");

                // The new field gets one global context restricted to issueTypeValues, and its
                // description is built from the name.
                customField = 
                        JiraComponentCache.getCustomFieldManager2().createCustomField(name, 
                                                                "Custom field for Acmesoft " + 
                                                                name + 
                                                                " custom field type", 
                                                                JiraComponentCache.getCustomFieldManager2().getCustomFieldType(type), 
                                                                JiraComponentCache.getCustomFieldManager2().getCustomFieldSearcher(searcher), 
                                                                Lists.newArrayList((GlobalIssueContext.getInstance())), 
                                                                issueTypeValues);
                logger.debug("Finish create Synapse " + name + 
                             " custom field");
                if (customField != null) {
                    // For a new field, the default goes onto the single config of an all-projects
                    // scheme if creation produced one. Otherwise setupGlobalContext builds such a
                    // scheme and applies the default there.
                    if (defaultValue != null) {
                        logger.debug("Applying default value to " + name);
                        boolean gotContext = false;
                        List configurationSchemes = 
                            customField.getConfigurationSchemes();
                        for (int i = 0; i < configurationSchemes.size(); i++) {
                            FieldConfigScheme fcs = 
                                (FieldConfigScheme)configurationSchemes.get(i);
                            if (fcs.isAllProjects()) {
                                // existing scheme
                                logger.debug("Existing scheme found for " + 
                                             customField.getName() + 
                                             " custom field");

                                FieldConfig fieldConfig = 
                                    fcs.getOneAndOnlyConfig();
                                // set the default value for the scheme
                                if (defaultValue != null) {
                                    customField.getCustomFieldType().setDefaultValue(fieldConfig, 
                                                                                     defaultValue);
                                }
                                gotContext = true;
                                break;
                            }
                        }
                        if (!gotContext) {
                            setupGlobalContext(issueTypeValues, customField, 
                                               defaultValue);
                        }
                    }

                    logger.debug("Synapse " + name + 
                                 " custom field created, add default screens");

                    // Screen placement happens only when a field is created, so an existing field
                    // that was taken off a screen is not put back on later runs.
                    Collection screens = 
                        JiraComponentCache.getFieldScreenManager2().getFieldScreens();
                    FieldScreen fieldScreen = null;

                    List tabs = null;

                    if (screens != null) {
                        // add field to every tab of the default screen
                        Iterator itr = (Iterator)screens.iterator();
                        while (itr.hasNext()) {

                            fieldScreen = (FieldScreen)itr.next();
                            logger.debug(" screen's name = " + 
                                         fieldScreen.getName());
                            // Only an exact name match counts, so a renamed default screen
                            // receives nothing. The field is added to every tab of the matching
                            // screen, not just the first.
                            if ("Default Screen".equals(fieldScreen.getName())) {
                                tabs = 
                                        JiraComponentCache.getFieldScreenManager2().getFieldScreenTabs(fieldScreen);
                                if (tabs != null)
                                    for (int i = 0; i < tabs.size(); i++) {
                                        FieldScreenTab fst = 
                                            (FieldScreenTab)tabs.get(i);
                                        fst.addFieldScreenLayoutItem(customField.getId());
                                        logger.debug("Add " + name + 
                                                     " custom field to tab(" + 
                                                     fst.getName() + ")");
                                    }
                            }

                        }
                        // Refreshes the screen manager after the edits above.
                        JiraComponentCache.getFieldScreenManager2().refresh();
                    }
                }
            } catch (GenericEntityException e) {
                // The failure is logged both directly and through logError, and customField is set
                // to null so the caller gets null back.
                logger.error(name + " custom field create failed!", e);
                logError(name + " custom field create failed! " + 
                         e.getMessage(), e);
                customField = null;
            }
        }

        return customField;
    }

    /**
     * Points the field's all-projects scheme at issueTypeValues and sets the default on that
     * scheme's single config. Every listed issue type id maps to that same FieldConfig, replacing
     * the set of types the scheme applied to before. If no all-projects scheme exists, a new one
     * named after the field is created with a global context.
     */
    private void setupGlobalContext(List issueTypeValues, CustomField customField, Object defaultValue) {
        JiraContextTreeManager jiraContextTreeManager = 
            JiraComponentCache.getJiraContextTreeManager();
        FieldConfigSchemeManager fieldConfigSchemeManager = 
            JiraComponentCache.getFieldConfigSchemeManager();

        // look for existing scheme
        List configurationSchemes = 
            customField.getConfigurationSchemes();
        for (int i = 0; i < configurationSchemes.size(); i++) {
            FieldConfigScheme fcs = 
                (FieldConfigScheme)configurationSchemes.get(i);
            if (fcs.isAllProjects()) {
                // existing scheme
                logger.debug("Readjusting existing global context for Synapse " + 
                             customField.getName() + " custom field");

                FieldConfig fieldConfig = 
                    fcs.getOneAndOnlyConfig();
                // set the default value for the scheme
                if (defaultValue != null)
                    customField.getCustomFieldType().setDefaultValue(fieldConfig, 
                                                                     defaultValue);

                // All types share one FieldConfig, so a default set on it applies to each of them.
                // For example, types 10001 and 10002 both map to the same config object.
                Map configsMap = new HashMap();
                // update existing context
                List issueTypeContexts = 
                    CustomFieldUtils.buildJiraIssueContexts(true, 
                                                            null, 
                                                            null, 
                                                            jiraContextTreeManager);
                // issueTypeValues must be non-null here. Each GenericValue's "id" string becomes a
                // map key, and duplicate ids collapse to one entry.
                for (int idx = 0; idx < issueTypeValues.size(); idx++) {
                    configsMap.put(((GenericValue)issueTypeValues.get(idx)).getString("id"), 
                                   fieldConfig);
                }

                fieldConfigSchemeManager.updateFieldConfigScheme(new FieldConfigScheme.Builder(fcs).setConfigs(configsMap).toFieldConfigScheme(), 
                                                                 issueTypeContexts, 
                                                                 customField);

                // Only the first all-projects scheme is updated; any later one in the list is left
                // as it is.
                return;
            }
        }
        // existing global scheme not found so create new scheme
        String name = 
            "Default Configuration Scheme for " + customField.getName();
        FieldConfigScheme fcs = 
            new FieldConfigScheme.Builder().setName(name).setDescription(name).toFieldConfigScheme();
        logger.debug("Creating global context for Synapse " + 
                     customField.getName() + " custom field");

        // Creates the scheme with a global context restricted to issueTypeValues. Its single
        // config then receives the default when one is given.
        FieldConfigScheme createFieldConfigScheme = 
            fieldConfigSchemeManager.createFieldConfigScheme(fcs, 
                                                             CustomFieldUtils.buildJiraIssueContexts(true, 
                                                                                                     null, 
                                                                                                     null, 
                                                                                                     jiraContextTreeManager), 
                                                             issueTypeValues, 
                                                             customField);
        // setup default value for the scheme
        if (defaultValue != null)
            customField.getCustomFieldType().setDefaultValue(createFieldConfigScheme.getOneAndOnlyConfig(), 
                                                             defaultValue);
    }

    /**
     * Returns an existing status by exact name, or else creates one and reads it back. The icon
     * path is chosen case-insensitively for Passed, Failed and Can't Test, with a generic icon for
     * any other name. A creation error is logged without its exception, and the value read back
     * may then be null.
     */
    private Status getOrCreateStatus(String name) {
        Status status = JiraComponentCache.getConstantsManager2().getStatusByName(name);
        if (status != null) {
            return status;
        }
        StatusManager sm = JiraComponentCache.getStatusManager();
        String iconUrl="/images/icons/genericissue.gif";
        if(name.equalsIgnoreCase("Passed")){iconUrl="/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/status_passed.gif";}
        else if(name.equalsIgnoreCase("Failed")){iconUrl="/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/status_failed.gif";}
        else if(name.equalsIgnoreCase("Can't Test")){iconUrl="/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/status_canttest.gif";}
        try {
            sm.createStatus(name, "synapseRT " + name + " status", iconUrl);
        } catch (Exception e) {
            logger.error("Cannot create status " + name);
        }
        return JiraComponentCache.getConstantsManager2().getStatusByName(name);
    }

    //     create field screen unless it exists; returns the screen id
    private static String createFieldScreen(String name, List fields) {
        // Matches screens by exact name and returns an existing screen's id without touching its
        // tabs, so fields is used only for new screens. Both paths refresh the screen manager
        // before returning.
        Collection screens = 
            JiraComponentCache.getFieldScreenManager2().getFieldScreens();
        boolean found = false;
        String id = null;
        FieldScreenManager fieldScreenManager = 
            JiraComponentCache.getFieldScreenManager2();
        for (Iterator it = screens.iterator(); it.hasNext(); ) {
            FieldScreen screen = (FieldScreen)it.next();
            if (name.equals(screen.getName())) {
                found = true;
                id = screen.getId().toString();
                break;
            }
        }
        // A new screen gets one tab named Fields, holding assignee and resolution followed by each
        // custom field in list order.
        if (!found) {
            FieldScreen screen = 
                new FieldScreenImpl(fieldScreenManager);
            screen.setName(name);
            screen.setDescription(name);
            fieldScreenManager.createFieldScreen(screen);
            FieldScreenTab fieldScreenTab = 
                screen.addTab("Fields");
            fieldScreenTab.addFieldScreenLayoutItem("assignee");
            fieldScreenTab.addFieldScreenLayoutItem("resolution");
            for (Iterator it = fields.iterator(); it.hasNext(); ) {
                CustomField field = (CustomField)it.next();
                fieldScreenTab.addFieldScreenLayoutItem(field.getId());
            }
            id = screen.getId().toString();
        }
        JiraComponentCache.getFieldScreenManager2().refresh();
        return id;
    }

    // Returns the id of an existing issue type (by id, then by name) or of a newly created one, and stores it under key.
    private String getOrCreateIssueType(String defaultValue, 
                                        String key, String name, 
                                        String description, 
                                        boolean supportSubTasks) throws CreateException {
        boolean found = false;
        IssueType issueType = null;
        Collection constants = 
            JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();
        IssueTypeSchemeManager issueTypeSchemeManager = 
            JiraComponentCache.getIssueTypeSchemeManager2();
        // A non-blank stored id is kept if an issue type with that id exists, and it is re-saved
        // under key. Otherwise it is discarded so the name path runs. This id path does not touch
        // the default issue type scheme.
        if (!StringUtils.isBlank(defaultValue)) {
            for (Iterator it = constants.iterator(); it.hasNext(); ) {
                IssueType it2 = (IssueType)it.next();
                if (it2.getId().equals(defaultValue)) {
                    applicationProperties.setString(key, defaultValue);
                    found = true;
                    break;
                }
            }
            if (!found)
                defaultValue = null;
        }
        // Name path: the first type with exactly this name is reused. Otherwise a new one is
        // inserted with sequence size+1 and, for sub-task types, the jira_subtask style; with 9
        // existing types, the new one gets sequence 10.
        if (StringUtils.isBlank(defaultValue)) {
            found = false;
            for (Iterator it = constants.iterator(); it.hasNext(); ) {
                IssueType it2 = (IssueType)it.next();
                if (it2.getName().equals(name)) {
                    found = true;
                    issueType = it2;
                    break;
                }
            }
            if (!found) {
                long sequence = (long)constants.size() + 1l;
                String type = null;
                if (supportSubTasks) {
                    type = "jira_subtask";
                }
                issueType = 
                        JiraComponentCache.getConstantsManager2().insertIssueType(name, sequence, 
                                                              type, description, 
                                                              JiraComponentCache.getBaseUrl() + "/images/icons/genericissue.gif");

            }
            // A found or created type is added to the default issue type scheme, and its id
            // becomes the return value. That id, or null if nothing resolved, is then stored under
            // key.
            if (issueType != null) {
                issueTypeSchemeManager.addOptionToDefault(issueType.getId());
                defaultValue = issueType.getId();
            }
            applicationProperties.setString(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns true without checking when no key is set. Otherwise it calls the validator's static
     * check, which returns the days left. An exception sets licenseError (the localised generic
     * message when the validator has no company, else the exception text) and returns false. The
     * validator's company, key type, type name and expiry string are copied either way.
     */
    public final boolean validateLicense() {
        boolean result = true;
        if (StringUtils.isEmpty(this.licenseKey))
            return true;
        //now validate
        LicenseKeyValidateTool licenseKeyValidator = 
            LicenseKeyValidateTool.getInstance();

        // Stays 0 when the check throws, so a failed check does not also produce the expiry
        // warning.
        long daysLeft = 0;
        try {
            daysLeft = LicenseKeyValidateTool.validateOldLicense();
            logger.debug(" Finished validating license");
        } catch (Exception ex) {
            if (StringUtils.isEmpty(licenseKeyValidator.getCompany()))
                this.licenseError = 
                        logErrorMessage("Error validating license", ex, false, 
                                        "com.zalviria.synapse.config.operation.license.error");
            else
                this.licenseError = 
                        logError(ex.getMessage(), ex);
            result = false;
        }

        //process results...
        this.licenseCompany = licenseKeyValidator.getCompany();
        this.licenseKeyType = licenseKeyValidator.getKeyType();
        this.licenseKeyTypeName = licenseKeyValidator.getKeyTypeStr();
        this.licenseExpireDate = licenseKeyValidator.getExpireDateStr();
        // A negative day count sets licenseWarning to the localised expiry text and makes the
        // result false, even though no exception was thrown.
        if ((daysLeft < 0)) {
            this.licenseWarning = 
                    logErrorMessage("License date expired", null, false, 
                                    "com.zalviria.synapse.config.operation.license.warn.p");
            result = false;
        }
        return result;
    }

    /**
     * The public setters feed install, which reads the name fields and may clear stored ids, so
     * they need to be called before install runs.
     */
    public final void setRequirementFieldName(String requirementFieldName) {
        this.requirementFieldName = requirementFieldName;
    }

    private String getRequirementFieldName() {
        return requirementFieldName;
    }

    public final void setTestCaseFieldName(String testCaseFieldName) {
        this.testCaseFieldName = testCaseFieldName;
    }

    private String getTestCaseFieldName() {
        return testCaseFieldName;
    }

    public final void setTestSuiteFieldName(String testSuiteFieldName) {
        this.testSuiteFieldName = testSuiteFieldName;
    }

    private String getTestSuiteFieldName() {
        return testSuiteFieldName;
    }

    public final void setParentRequirementFieldName(String parentRequirementFieldName) {
        this.parentRequirementFieldName = 
                parentRequirementFieldName;
    }

    private String getParentRequirementFieldName() {
        return parentRequirementFieldName;
    }

    public final void setTestCaseStateFieldName(String testCaseStateFieldName) {
        this.testCaseStateFieldName = testCaseStateFieldName;
    }

    private String getTestCaseStateFieldName() {
        return testCaseStateFieldName;
    }

    public final void setTestRunStateFieldName(String testRunStateFieldName) {
        this.testRunStateFieldName = testRunStateFieldName;
    }

    private String getTestRunStateFieldName() {
        return testRunStateFieldName;
    }

    public final void setTestCaseResultsFieldName(String testCaseResultsFieldName) {
        this.testCaseResultsFieldName = 
                testCaseResultsFieldName;
    }

    private String getTestCaseResultsFieldName() {
        return testCaseResultsFieldName;
    }

    public final void setTestCaseIssueTypeName(String testCaseIssueTypeName) {
        this.testCaseIssueTypeName = testCaseIssueTypeName;
    }

    private String getTestCaseIssueTypeName() {
        return testCaseIssueTypeName;
    }

    public final void setTestPlanIssueTypeName(String testPlanIssueTypeName) {
        this.testPlanIssueTypeName = testPlanIssueTypeName;
    }

    private String getTestPlanIssueTypeName() {
        return testPlanIssueTypeName;
    }

    public final void setRequirementIssueTypeName(String requirementIssueTypeName) {
        this.requirementIssueTypeName = requirementIssueTypeName;
    }

    private String getRequirementIssueTypeName() {
        return requirementIssueTypeName;
    }

    public final void setBugIssueTypeName(String bugIssueTypeName) {
        this.bugIssueTypeName = bugIssueTypeName;
    }

    private String getBugIssueTypeName() {
        return bugIssueTypeName;
    }

    public final void setSubRequirementIssueTypeName(String subRequirementIssueTypeName) {
        this.subRequirementIssueTypeName = 
                subRequirementIssueTypeName;
    }

    private String getSubRequirementIssueTypeName() {
        return subRequirementIssueTypeName;
    }

    private void setSpareValue(String spareValue) {
        this.spareValue = spareValue;
    }

    private String getSpareValue() {
        return spareValue;
    }

    /**
     * A key set here takes priority over the stored one for install, and it also decides
     * validateLicense's early return.
     */
    public final void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    private String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Setting only this name leaves the outward and inward names null for link creation unless
     * their setters are called too.
     */
    public final void setParentLinkTypeName(String parentLinkTypeName) {
        this.parentLinkTypeName = parentLinkTypeName;
    }

    private String getParentLinkTypeName() {
        return parentLinkTypeName;
    }

    public final void setParentLinkOutwardName(String parentLinkOutwardName) {
        this.parentLinkOutwardName = parentLinkOutwardName;
    }

    private String getParentLinkOutwardName() {
        return parentLinkOutwardName;
    }

    public final void setChildLinkInwardName(String childLinkInwardName) {
        this.childLinkInwardName = childLinkInwardName;
    }

    private String getChildLinkInwardName() {
        return childLinkInwardName;
    }

    private void setLicenseWarning(String licenseWarning) {
        this.licenseWarning = licenseWarning;
    }

    /**
     * Null until validateLicense finds a negative day count.
     */
    public final String getLicenseWarning() {
        return licenseWarning;
    }

    private void setLicenseError(String licenseError) {
        this.licenseError = licenseError;
    }

    public final String getLicenseError() {
        return licenseError;
    }

    private void setLicenseCompany(String licenseCompany) {
        this.licenseCompany = licenseCompany;
    }

    public final String getLicenseCompany() {
        return licenseCompany;
    }

    private void setLicenseKeyTypeName(String licenseKeyTypeName) {
        this.licenseKeyTypeName = licenseKeyTypeName;
    }

    public final String getLicenseKeyTypeName() {
        return licenseKeyTypeName;
    }

    private void setLicenseKeyType(String licenseKeyType) {
        this.licenseKeyType = licenseKeyType;
    }

    public final String getLicenseKeyType() {
        return licenseKeyType;
    }

    private void setLicenseExpireDate(String licenseExpireDate) {
        this.licenseExpireDate = licenseExpireDate;
    }

    public final String getLicenseExpireDate() {
        return licenseExpireDate;
    }

    private User getAdminUser() {
        return adminUser;
    }

    /**
     * Lets the caller choose the user that owns imported workflows; when null, install looks one
     * up.
     */
    public final void setAdminUser(User adminUser) {
        this.adminUser = adminUser;
    }

    private void setLinkTypeId(String linkTypeId) {
        this.linkTypeId = linkTypeId;
    }

    private String getLinkTypeId() {
        return linkTypeId;
    }

    /**
     * Returns the live list held by this installer, not a copy.
     */
    public final List getErrors() {
        return errors;
    }

    /**
     * A non-blank value is saved by install and merged with the resolved bug type, with the test
     * case type id removed.
     */
    public final void setBugIdList(String bugIdList) {
        this.bugIdList = bugIdList;
    }

    private String getBugIdList() {
        return bugIdList;
    }

    private String getRequirementIdList() {
        return requirementIdList;
    }

    /**
     * Same treatment as the bug list: saved when non-blank, merged with the resolved requirement
     * type, and stripped of the test case type id.
     */
    public final void setRequirementIdList(String requirementIdList) {
        this.requirementIdList = requirementIdList;
    }
}

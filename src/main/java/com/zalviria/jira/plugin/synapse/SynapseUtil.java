/*
 * Helper methods for a test-management plugin on Jira. They read plugin settings from application
 * properties and sort issue types into requirement, test case, subtest, test run and bug roles.
 * They also find the plugin's custom fields by field type, work out test case states, update
 * issues through IssueService and reindex them, manage select-list options, and strip or encode
 * strings for output and queries. Platform services come from JiraComponentCache on each call, and
 * the class holds no state apart from its logger. Shared data lives in application properties and
 * in per-issue OfBiz property sets, which hold link-specific states keyed by the linked issue's
 * key. getAdminUser, the update and option methods, and setTestCaseStatus write back to Jira.
 */
package com.zalviria.jira.plugin.synapse;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.option.Option;
import com.atlassian.jira.issue.fields.option.OptionSetManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.query.order.SortOrder;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.customfield.ParentRequirementField;
import com.zalviria.jira.plugin.synapse.customfield.RequirementField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseResultsField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseStateField;
import com.zalviria.jira.plugin.synapse.customfield.TestCaseStepsField;
import com.zalviria.jira.plugin.synapse.customfield.TestRunStateField;
import com.zalviria.jira.plugin.synapse.customfield.TestSuiteField;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.util.LicenseKeyValidateTool;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.opensymphony.util.TextUtils;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

public class SynapseUtil {

    /**
     * One static logger for the class, taken from JiraComponentCache so it logs the same way as
     * the rest of the plugin.
     */
    private static final Logger.Log log = JiraComponentCache
            .getLogger(SynapseUtil.class);

    /**
     * Finds a user with ADMINISTER permission. It first tries the name stored in the adminuser
     * property, or "admin" when that property is unset. If that lookup throws or the user lacks
     * the permission, it scans every user and returns the first administrator. The name it finds
     * is saved to the property, so the next call takes the fast path. Returns null when no user
     * holds the permission.
     */
    public static User getAdminUser() {
        PermissionManager permissionManager2 = JiraComponentCache
                .getPermissionManager2();
        String userKey = JiraComponentCache.getApplicationProperties2()
                .getString("com.zalviria.synapse.adminuser");
        if (userKey == null) {
            // With no stored name, "admin" is tried before the full scan.
            userKey = "admin";
        }
        if (userKey != null) {
            try {
                User userObject = JiraComponentCache.getUserUtil2()
                        .getUserObject(userKey);
                if (permissionManager2.hasPermission(
                        Permissions.ADMINISTER, userObject)) {
                    return userObject;
                }
            } catch (Exception e) {
                // A failed lookup is only logged. Control falls through to the full user scan, so
                // a stale stored name does not stop the search.
                log.error("User " + userKey + " was not found");
            }
        }
        // The first administrator in getUsers iteration order wins, so which account is picked
        // depends on that order.
        for (User user : JiraComponentCache.getUserUtil2()
                .getUsers()) {
            if (permissionManager2.hasPermission(Permissions.ADMINISTER,
                    user)) {
                // Saving the name means later calls look this user up directly instead of scanning
                // all users again.
                JiraComponentCache.getApplicationProperties2()
                        .setString("com.zalviria.synapse.adminuser", user.getName());
                return user;
            }
        }
        return null;
    }

    /**
     * Opens an OfBiz-backed property set for one entity name and id pair. The state methods below
     * use it with entity names such as "com.zalviria.testcase2requirement" and the test case's id,
     * and store one value per linked issue key. Each call builds a fresh argument map, so the
     * returned set reflects whatever the store holds at that moment.
     */
    public static PropertySet getPropertySetForId(Long id, String entityName) {
        Map ofBizArgs = new HashMap();
        ofBizArgs.put("entityName", entityName);
        ofBizArgs.put("entityId", id);
        return PropertySetManager
                .getInstance("ofbiz", ofBizArgs);
    }

    /**
     * Any non-blank value in the installed property counts as installed, whatever it contains.
     * Null or blank returns false.
     */
    public static boolean isSynapseInstalled() {
        String prop = JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.installed");
        if (StringUtils.isNotBlank(prop)) {
            return true;
        }
        return false;
    }

    /**
     * Runs SynapseSetup.setupProperties(false) on every call, then returns true only when the
     * installed property equals Constants.getSynapseVersion() exactly. A non-blank value that
     * differs makes this false while isSynapseInstalled still returns true.
     */
    public static boolean isSynapseConfigured() {
        new SynapseSetup().setupProperties(false);
        String version = JiraComponentCache.getApplicationProperties2()
                .getString("com.zalviria.jira.plugin.synapse.installed");
        if (StringUtils.isNotBlank(version)) {
            Constants.getSynapseVersion();
        }
        if (StringUtils.isNotBlank(version)
                && version.equals(Constants.getSynapseVersion())) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw property, possibly null. The debug line logs the value on every call.
     */
    public static String getPropertyCustomDesign() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.custom.design");
        log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + value);
        return value;
    }

    /**
     * Raw string form of the subtests setting. isUseSubtests gives the boolean reading of the same
     * key.
     */
    public static String getPropertyUseSubtests() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases");
        log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases : " + value);
        return value;
    }

    /**
     * Only "on", compared without case, turns the flag on. Null, "true", "yes" and any other value
     * all read as false. The three flags below follow the same rule, each with its own property
     * key.
     */
    public static boolean isUseSubtests() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases");
        log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases : " + value);
        if ("on".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the cross-project custom field property is "on", in any case. Null counts as
     * off.
     */
    public static boolean allowCrossProjectCustomFields() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.allow.cross.project.custom.fields");
        log.debug("Get property com.zalviria.jira.plugin.synapse.allow.cross.project.custom.fields : " + value);
        if ("on".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the legacy navigation menu property is "on", in any case. A missing property
     * leaves the flag off.
     */
    public static boolean useLegacyNavMenu() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.use.legacy.navmenu");
        log.debug("Get property com.zalviria.jira.plugin.synapse.use.legacy.navmenu : " + value);
        if ("on".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * True only when the property for hiding test cases on the coverage view is "on", in any case.
     * A missing property leaves it off.
     */
    public static boolean isHideTestCasesOnTCCoverage() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage");
        log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.hide.testcases.on.tc.coverage : " + value);
        if ("on".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw value of the delete-subtests-on-removal setting without reading it as a
     * flag. Null when unset.
     */
    public static String getPropertyDeleteSubtests() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testplan.delete.subtests.if.removed.from.tp");
        log.debug("Get property com.zalviria.jira.plugin.synapse.testplan.delete.subtests.if.removed.from.tp : "
                + value);
        return value;
    }

    /**
     * Returns the raw value of the remove-status-column setting. Callers decide how to read it,
     * and it is null when unset.
     */
    public static String getPropertyRemoveStatus() {
        String value = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testcase.remove.status.column");
        log.debug("Get property com.zalviria.jira.plugin.synapse.testcase.remove.status.column : " + value);
        return value;
    }

    /**
     * Works out one state string for an issue. A test case or subtest uses its state custom field,
     * and null becomes "In Progress". A requirement folds the states of its covering test cases
     * through ChangeSynapseTestCaseFactory.compareValues. Each test case's own value is replaced
     * by a per-requirement value when its testcase2requirement property set has an entry under the
     * requirement's key. A type id configured as both test case and requirement runs both
     * branches, and the fold starts from the first branch's state. Never returns null.
     */
    public static String getTestCaseStateForIssue(com.atlassian.jira.issue.Issue issue) {
        CustomField testCaseStateField = getTestCaseStateField();
        // Starts empty so that the first compareValues call in the requirement loop gets an empty
        // accumulator. An issue of any other type keeps this value and ends up as "In Progress".
        String state = "";

        if (isTestCase(issue.getIssueTypeObject().getId()) || isSubtest(issue.getIssueTypeObject().getId())) {
            Object issueValue = issue.getCustomFieldValue(testCaseStateField);
            state = issueValue == null ? "In Progress" : issueValue.toString();
        }

        if (isRequirement(issue.getIssueTypeObject().getId())) {
            // Coverage is read for the logged-in user, so the folded state depends on which test
            // cases that user can see.
            List<com.atlassian.jira.issue.Issue> testCases = RequirementCoverageQueries.getTestCasesForRequirement(
                    issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
            for (com.atlassian.jira.issue.Issue testCase : testCases) {
                Object caseValue = testCase.getCustomFieldValue(testCaseStateField);
                // A test case with no state value adds an empty string to the fold instead of "In
                // Progress".
                String caseState = caseValue == null ? "" : caseValue.toString();
                PropertySet properties = getPropertySetForId(testCase.getId(),
                        "com.zalviria.testcase2requirement");
                // The link-specific state, stored under the requirement's key, takes priority over
                // the test case's own field value.
                if (properties.getString(issue.getKey()) != null) {
                    caseState = properties.getString(issue.getKey());
                }
                state = ChangeSynapseTestCaseFactory.compareValues(state, caseState);
            }
        }
        // Also covers a requirement with no covering test cases, whose accumulator stays empty.
        if (StringUtils.isBlank(state)) {
            return "In Progress";
        } else {
            return state;
        }
    }

    /**
     * Reads the state a test case has within one test plan. The value is kept in the test case's
     * testcase2testplan property set under the plan's issue key. Returns null when either issue is
     * null or no such entry exists.
     */
    public static String getLinkedTestCaseStateForIssue(com.atlassian.jira.issue.Issue testPlanIssue,
                                                        com.atlassian.jira.issue.Issue testCaseIssue) {
        String trState = null;
        if (testPlanIssue == null || testCaseIssue == null) {
            return null;
        }
        PropertySet properties = SynapseUtil.getPropertySetForId(testCaseIssue.getId(),
                "com.zalviria.testcase2testplan");
        trState = properties.getString(testPlanIssue.getKey());
        log.debug("linked State for TC " + testCaseIssue.getKey() + " and Test Plan " + testPlanIssue.getKey()
                + " is " + trState);
        return trState;
    }

    /**
     * Order of lookup: first the plan-specific state, then the test case's own state field, then
     * "In Progress". For example, a test case whose field reads "Passed" but which is stored as
     * "Failed" for this plan returns "Failed".
     */
    public static String getTestCaseStateInTestRun(com.atlassian.jira.issue.Issue testPlanIssue,
                                                   com.atlassian.jira.issue.Issue testCaseIssue) {
        Object linkedState = getLinkedTestCaseStateForIssue(testPlanIssue, testCaseIssue);

        if (linkedState == null) {
            linkedState = testCaseIssue.getCustomFieldValue(getTestCaseStateField());

        }

        if (linkedState == null) {
            return "In Progress";
        } else {
            return linkedState.toString();
        }
    }


    /**
     * Both arguments are issue keys passed to getIssueObject. The two issues' states are merged
     * with the same compareValues rule used for requirements.
     */
    public String getRelevantTestCaseState(String testCaseStatusOne, String testCaseStatusTwo) {
        com.atlassian.jira.issue.Issue issueOne = JiraComponentCache.getIssueManager2().getIssueObject(testCaseStatusOne);
        com.atlassian.jira.issue.Issue issueTwo = JiraComponentCache.getIssueManager2().getIssueObject(testCaseStatusTwo);
        return ChangeSynapseTestCaseFactory.compareValues(getTestCaseStateForIssue(issueOne), getTestCaseStateForIssue(issueTwo));
    }

    /**
     * Row colour for a table. A null issue gets white. Even rows (i = 0, 2, 4) use the state's
     * main colour and odd rows use its alternate, which gives striped rows.
     */
    public String getColorForIssue(Issue testCaseIssue, int i) {
        if (testCaseIssue == null) {
            return "#FFFFFF";
        }
        String fromState = getTestCaseStateForIssue(testCaseIssue);
        if (i % 2 == 0) {
            return ChangeSynapseTestCaseFactory.getColor(fromState);
        } else {
            return ChangeSynapseTestCaseFactory.getAlternateColor(fromState);
        }
    }

    /**
     * Collects the chain of parent requirement keys by following the parent requirement field
     * upward, nearest parent first. An empty list comes back when the field does not exist or the
     * issue is not a requirement, test case or subtest. The walk stops when the field is empty,
     * when the key does not resolve to an issue, or when a key repeats. For example, if A points
     * to B, B to C and C back to B, the result is [B, C].
     */
    public List getParentList(Issue originalIssue) {
        log.debug("will get parent list");
        CustomField requirementField = getParentRequirementField();
        IssueManager issueManager = JiraComponentCache.getIssueManager2();
        List<String> parentList = new ArrayList<String>();
        if (requirementField == null) {
            return parentList;
        }
        if (!isRequirement(originalIssue.getIssueTypeObject().getId())
                && !isTestCase(originalIssue.getIssueTypeObject().getId())
                && !isSubtest(originalIssue.getIssueTypeObject().getId())) {
            log.debug("got parent list");
            return parentList;
        }
        Issue issue = originalIssue;
        // A sub-task's own field is not read. Its parent issue is listed first, and the walk
        // continues from that parent.
        if (originalIssue.isSubTask()) {
            issue = originalIssue.getParentObject();
            parentList.add(issue.getKey());
        }
        boolean isFinished = false;
        do {
            // Each step reads the field as text and treats that text as an issue key.
            Object fieldValue = issue.getCustomFieldValue(requirementField);
            if (fieldValue == null || StringUtils.isEmpty(fieldValue.toString())) {
                isFinished = true;
                // In a do-while loop, continue jumps to the condition check, so setting isFinished
                // first ends the loop here.
                continue;
            }
            Issue parent = issueManager.getIssueObject(fieldValue.toString());
            if (parent == null) {
                isFinished = true;
                continue;
            }
            boolean alreadyExists = false;
            // The linear scan guards against cycles. Seeing a key for the second time ends the
            // walk, so a loop in the parent links cannot run forever.
            for (String parentIssueKey : parentList) {
                if (parentIssueKey.equals(parent.getKey())) {
                    log.debug("checking parent key " + parent.getKey() + " with " + parentIssueKey);
                    alreadyExists = true;
                    isFinished = true;
                    break;
                }
            }
            if (!alreadyExists) {
                parentList.add(parent.getKey());
            }
            issue = parent;
        } while (!isFinished);
        log.debug("got parent list");
        return parentList;
    }

    /**
     * Scans every custom field and keeps the last one whose type is a ParentRequirementField, so a
     * later match overwrites an earlier one. Returns null and logs a warning when none matches.
     * The field getters below work the same way, each matching its own field type, and each call
     * repeats the full scan.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getParentRequirementField() {
        CustomField requirementField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof ParentRequirementField) {
                requirementField = customField;
            }
        }
        if (requirementField == null) {
            log.warn("Custom field Parent not found.  ParentRequirement information will not be available.");
        } else {
            log.debug("Found TestCaseField " + requirementField.getName() + " with projects "
                    + requirementField.getAssociatedProjects() + " issuetypes"
                    + requirementField.getAssociatedIssueTypes());
        }
        return requirementField;
    }

    /**
     * Returns the last custom field whose type is a TestCaseResultsField, or null when no such
     * field exists.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getTestCaseResultsField() {
        CustomField testCaseStateField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof TestCaseResultsField) {
                testCaseStateField = customField;
            }
        }
        if (testCaseStateField == null) {
            log.warn("Custom field TestCaseStateField not found.  Test case state information will not be available.");
        } else {
            log.debug("Found TestCaseField " + testCaseStateField.getName() + " with projects "
                    + testCaseStateField.getAssociatedProjects() + " issuetypes"
                    + testCaseStateField.getAssociatedIssueTypes());
        }
        return testCaseStateField;
    }

    /**
     * Returns the last custom field whose type is a TestCaseStateField, or null. The state lookups
     * in this class read this field.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getTestCaseStateField() {
        CustomField testCaseStateField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof TestCaseStateField) {
                testCaseStateField = customField;
            }
        }
        if (testCaseStateField == null) {
            log.warn("Custom field TestCaseStateField not found.  Test case state information will not be available.");
        } else {
            log.debug("Found TestCaseField " + testCaseStateField.getName() + " with projects "
                    + testCaseStateField.getAssociatedProjects() + " issuetypes"
                    + testCaseStateField.getAssociatedIssueTypes());
        }
        return testCaseStateField;
    }

    /**
     * Returns the last custom field whose type is a TestCaseStepsField, or null when none is
     * configured.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getTestCaseStepsField() {
        CustomField testCaseStateField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof TestCaseStepsField) {
                testCaseStateField = customField;
            }
        }
        if (testCaseStateField == null) {
            log.warn("Custom field TestCaseStateField not found.  Test case state information will not be available.");
        } else {
            log.debug("Found TestCaseField " + testCaseStateField.getName() + " with projects "
                    + testCaseStateField.getAssociatedProjects() + " issuetypes"
                    + testCaseStateField.getAssociatedIssueTypes());
        }
        return testCaseStateField;
    }

    /**
     * Returns the last custom field whose type is a TestRunStateField, or null, and logs a warning
     * in that case.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getTestRunStateField() {
        CustomField testRunStateField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof TestRunStateField) {
                testRunStateField = customField;
            }
        }
        if (testRunStateField == null) {
            log.warn("Custom field TestRunStateField not found.  Test plan state information will not be available.");
        } else {
            log.debug("Found TestRunField " + testRunStateField.getName() + " with projects "
                    + testRunStateField.getAssociatedProjects() + " issuetypes"
                    + testRunStateField.getAssociatedIssueTypes());
        }
        return testRunStateField;
    }

    /**
     * Returns the last custom field whose type is a TestCaseField, or null when none exists.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getTestCaseField() {
        CustomField testCaseField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof TestCaseField) {
                testCaseField = customField;
            }
        }
        if (testCaseField == null) {
            log.warn("Custom field TestCaseField not found.  Test case information will not be available.");
        } else {
            log.debug("Found TestCaseField " + testCaseField.getName() + " with projects "
                    + testCaseField.getAssociatedProjects() + " issuetypes"
                    + testCaseField.getAssociatedIssueTypes());
        }
        return testCaseField;
    }

    /**
     * Returns the last custom field whose type is a RequirementField. Note that this differs from
     * the parent requirement field above.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getRequirementField() {
        CustomField requirementField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof RequirementField) {
                requirementField = customField;
            }
        }
        if (requirementField == null) {
            log.warn("Custom field RequirementField not found. Requirement information will not be available.");
        } else {
            log.debug("Found RequirementField " + requirementField.getName() + " with projects "
                    + requirementField.getAssociatedProjects() + " issuetypes"
                    + requirementField.getAssociatedIssueTypes());
        }
        return requirementField;
    }

    /**
     * Returns the last custom field whose type is a TestSuiteField, or null when none is
     * configured.
     */
    @SuppressWarnings("rawtypes")
    public static CustomField getTestSuiteField() {
        CustomField testSuiteField = null;
        List<CustomField> customFields = JiraComponentCache
                .getCustomFieldManager2().getCustomFieldObjects();
        for (CustomField customField : customFields) {
            if (customField.getCustomFieldType() instanceof TestSuiteField) {
                testSuiteField = customField;
            }
        }
        if (testSuiteField == null) {
            log.warn("Custom field TestSuiteField not found. TestSuite information will not be available.");
        } else {
            log.debug("Found TestSuiteField " + testSuiteField.getName() + " with projects "
                    + testSuiteField.getAssociatedProjects() + " issuetypes"
                    + testSuiteField.getAssociatedIssueTypes());
        }
        return testSuiteField;
    }

    /**
     * With a null project, checks every issue type id in Jira against isBug. Otherwise it takes
     * the options of the single config in the project's issue type scheme and keeps the bug types
     * among them. Unlike the requirement variant, an empty project result is returned as is, and
     * sub-task types are not filtered out.
     */
    public static List getBugIssueTypeIds(Project project) {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        FieldConfigScheme fcs = null;
        List<String> result = new ArrayList<String>();
        if (project == null) {
            List<String> bugTypeIds = constantsManager.getAllIssueTypeIds();
            for (String bugId : bugTypeIds) {
                if (isBug(bugId)) {
                    result.add(bugId);
                }
            }
            return result;
        }
        IssueTypeSchemeManager issueTypeSchemeManager = JiraComponentCache
                .getIssueTypeSchemeManager2();
        fcs = issueTypeSchemeManager.getConfigScheme(project);
        OptionSetManager optionSetManager = JiraComponentCache
                .getOptionSetManager();
        Collection<Option> requirementIssueTypes = optionSetManager
                .getOptionsForConfig(fcs.getOneAndOnlyConfig()).getOptions();
        for (Option requirementType : requirementIssueTypes) {
            if (isBug(requirementType.getId())) {
                result.add(requirementType.getId());
            }
        }
        return result;
    }

    /**
     * When includeSubtasks is true, the id is added without checks. When it is false, the id is
     * added only if it resolves to an issue type that is not a sub-task, so unknown ids are
     * dropped too.
     */
    private static void addIssueType(List<String> result, String issueTypeId, boolean includeSubtasks) {
        Boolean add = true;
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        if (!includeSubtasks) {
            IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId);
            add = (issueType != null) && (!issueType.isSubTask());
        }
        if (add) {
            result.add(issueTypeId);
        }
    }

    /**
     * Lists requirement issue type ids for a project's issue type scheme, or for the whole
     * instance when project is null. If the project has none, the global list is returned instead.
     * The recursive call passes null, which takes the early-return branch, so the recursion goes
     * only one level deep.
     */
    public static List<String> getRequirementIssueTypeIds(Project project, boolean includeSubtasks) {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        FieldConfigScheme fcs = null;
        List<String> result = new ArrayList<String>();
        if (project == null) {
            List<String> bugTypeIds = constantsManager.getAllIssueTypeIds();
            for (String bugId : bugTypeIds) {
                if (isRequirement(bugId)) {
                    addIssueType(result, bugId, includeSubtasks);
                }
            }
            return result;
        }
        IssueTypeSchemeManager issueTypeSchemeManager = JiraComponentCache
                .getIssueTypeSchemeManager2();
        fcs = issueTypeSchemeManager.getConfigScheme(project);
        OptionSetManager optionSetManager = JiraComponentCache
                .getOptionSetManager();
        Collection<Option> requirementIssueTypes = optionSetManager
                .getOptionsForConfig(fcs.getOneAndOnlyConfig()).getOptions();
        for (Option requirementType : requirementIssueTypes) {
            if (isRequirement(requirementType.getId())) {
                addIssueType(result, requirementType.getId(), includeSubtasks);
            }
        }
        // An empty result can also come from every matching type being a sub-task while
        // includeSubtasks is false, and the global list is then filtered the same way.
        if (result.size() == 0) {
            return getRequirementIssueTypeIds(null, includeSubtasks);
        }
        return result;
    }

    /**
     * The property holds an issue type id, not a name. Returns that type's display name, or null
     * when the id does not resolve.
     */
    private static String getSynapseIssueTypeName(String propName) {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        String id = JiraComponentCache.getApplicationProperties2().getString(
                propName);
        IssueType issueType = constantsManager.getIssueTypeObject(id);
        if (issueType != null) {
            return issueType.getName();
        }
        return null;
    }

    /**
     * Matches the id against the single default requirement property, then against the
     * comma-separated list property, which is read with getText. Entries are split on "," with no
     * trimming, so in "10001, 10002" the second entry is " 10002" and does not match "10002". A
     * null id or a missing list returns false.
     */
    public static boolean isRequirement(String issueTypeId) {
        if (issueTypeId == null) {
            return false;
        }
        if (issueTypeId.equals(JiraComponentCache.getApplicationProperties2()
                .getString("com.zalviria.jira.plugin.synapse.requirement.name"))) {
            return true;
        }
        String requirementList = JiraComponentCache.getApplicationProperties2()
                .getText("com.zalviria.jira.plugin.synapse.requirements.list");
        if (requirementList == null) {
            return false;
        }
        List<String> requirements = Arrays
                .asList(requirementList.split(","));
        return requirements.contains(issueTypeId);
    }

    /**
     * Only the single test run property is checked; test runs have no list property. A null id
     * returns false.
     */
    public static boolean isTestRun(String issueTypeId) {
        if (issueTypeId == null) {
            return false;
        }
        if (issueTypeId.equals(JiraComponentCache.getApplicationProperties2()
                .getString("com.zalviria.jira.plugin.synapse.testrun.name"))) {
            return true;
        }
        return false;
    }

    /**
     * Only the single subtest property is checked. A null id returns false.
     */
    public static boolean isSubtest(String issueTypeId) {
        if (issueTypeId == null) {
            return false;
        }
        if (issueTypeId.equals(JiraComponentCache.getApplicationProperties2()
                .getString("com.zalviria.jira.plugin.synapse.subtest.name"))) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isRequirement, using the bug default property and the comma-separated bugs
     * list. The same no-trimming rule applies to list entries.
     */
    public static boolean isBug(String issueTypeId) {
        if (issueTypeId == null) {
            return false;
        }
        if (issueTypeId.equals(JiraComponentCache.getApplicationProperties2()
                .getString("com.zalviria.jira.plugin.synapse.bug.name"))) {
            return true;
        }
        String requirementList = JiraComponentCache.getApplicationProperties2()
                .getText("com.zalviria.jira.plugin.synapse.bugs.list");
        if (requirementList == null) {
            return false;
        }
        List<String> requirements = Arrays
                .asList(requirementList.split(","));
        return requirements.contains(issueTypeId);
    }

    /**
     * Exact match against the one test case property. If that property is unset, equals(null) is
     * false, so no id counts as a test case.
     */
    public static boolean isTestCase(String issueTypeId) {
        if (issueTypeId == null) {
            return false;
        }
        return issueTypeId.equals(JiraComponentCache
                .getApplicationProperties2().getString(
                        "com.zalviria.jira.plugin.synapse.testcase.name"));
    }

    /**
     * Display name of the configured test case type, or null when the stored id does not resolve.
     */
    public static String getTestCaseIssueTypeName() {
        return getSynapseIssueTypeName("com.zalviria.jira.plugin.synapse.testcase.name");
    }

    /**
     * Resolves the configured test case type id through ConstantsManager. The getters below do the
     * same for their own property keys.
     */
    public static IssueType getTestCaseIssueType() {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        String id = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testcase.name");
        return constantsManager.getIssueTypeObject(id);
    }

    public static IssueType getSubtestIssueType() {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        String id = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.subtest.name");
        return constantsManager.getIssueTypeObject(id);
    }

    public static IssueType getTestRunIssueType() {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        String id = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.testrun.name");
        return constantsManager.getIssueTypeObject(id);
    }

    public static IssueType getBugDefaultIssueType() {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        String id = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.bug.name");
        return constantsManager.getIssueTypeObject(id);
    }

    public static IssueType getRequirementDefaultIssueType() {
        ConstantsManager constantsManager = JiraComponentCache
                .getConstantsManager2();
        String id = JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.requirement.name");
        return constantsManager.getIssueTypeObject(id);
    }

    /**
     * Returns the stored issue link type id as a string, without checking that the link type
     * exists.
     */
    public static String getParentLinkId() {
        return JiraComponentCache.getApplicationProperties2().getString(
                "com.zalviria.jira.plugin.synapse.issuelinktype.id");
    }

    /**
     * Fixed status names that are not looked up in any workflow. A workflow that uses other names
     * will not match them.
     */
    public static String getTestCaseClosedStatus() {
        return "Closed";
    }

    public static String getTestPlanOpenStatus() {
        return "Open";
    }

    public static String getTestPlanClosedStatus() {
        return "Closed";
    }

    public static String getTestPlanInProgressStatus() {
        return "In Progress";
    }

    public static String getBugOpenStatus() {
        return "Open";
    }

    public static String getBugClosedStatus() {
        return "Closed";
    }

    /**
     * Reindexes one issue with the global indexing flag forced on, because the flag can be off
     * during bulk or import work. The earlier flag value is restored in finally, both on success
     * and on failure. Errors are logged and swallowed here, so callers never see a reindex
     * exception.
     */
    public static void reIndexIssue(MutableIssue issue) {
        boolean indexed = ImportUtils.isIndexIssues();
        try {
            log.debug("Re-indexing issue " + issue.getKey());
            ImportUtils.setIndexIssues(true);
            IssueIndexManager indexManager = JiraComponentCache
                    .getIssueIndexManager();
            indexManager.reIndex(issue);
        } catch (Exception e) {
            log.error("Error re-indexing issue " + issue.getKey() + ": " + e.getMessage(), e);
            return;
        } finally {
            ImportUtils.setIndexIssues(indexed);
        }
    }

    /**
     * Reports whether sub-tasks are enabled in this Jira instance, as told by SubTaskManager.
     */
    public static boolean isSubtasksEnabled() {
        SubTaskManager subTaskManager = JiraComponentCache.getSubTaskManager2();
        return subTaskManager.isSubTasksEnabled();
    }

    /**
     * Reports whether issue linking is enabled, as told by IssueLinkManager.
     */
    public static boolean isLinkingEnabled() {
        IssueLinkManager issueLinkManager = JiraComponentCache
                .getIssueLinkManager2();
        return issueLinkManager.isLinkingEnabled();
    }

    /**
     * Turns a custom field value into a collection of strings. It handles a List of Strings or
     * Options, a single String, and a single Option; option labels are used in place of option
     * ids. Each string is passed through removeBadSymbols, so an option labelled "R&D's" becomes
     * "RDs". A null field, null issue, null value, empty list or any other value type gives an
     * empty collection.
     */
    public static Collection getStringCollectionFromCustomField(Issue issue, CustomField customField) {
        log.debug("Get string collection");
        Collection result = new ArrayList();
        if (customField == null || issue == null) {
            return result;
        }
        Object rawValue = issue.getCustomFieldValue(customField);
        log.debug("Issue " + issue.getKey() + " has value " + rawValue);
        if (rawValue == null) {
            return result;
        }
        // Elements of a list that are neither String nor Option are skipped without notice.
        if (rawValue instanceof List) {
            List values = (List) rawValue;
            if (values.isEmpty()) {
                return result;
            }
            Iterator it = values.iterator();
            while (it.hasNext()) {
                Object value = it.next();
                if (value instanceof String) {
                    result.add(SynapseUtil.removeBadSymbols(value.toString()));
                } else if (value instanceof com.atlassian.jira.issue.customfields.option.Option) {
                    com.atlassian.jira.issue.customfields.option.Option option = (com.atlassian.jira.issue.customfields.option.Option) value;
                    result.add(SynapseUtil.removeBadSymbols(option.getValue()));
                }
            }
        } else if (rawValue instanceof String) {
            result.add(SynapseUtil.removeBadSymbols(rawValue.toString()));
        } else if (rawValue instanceof com.atlassian.jira.issue.customfields.option.Option) {
            com.atlassian.jira.issue.customfields.option.Option option = (com.atlassian.jira.issue.customfields.option.Option) rawValue;
            result.add(SynapseUtil.removeBadSymbols(option.getValue()));
        }
        return result;
    }

    /**
     * Returns true when the current license check passes. If that check throws, its message is
     * recorded and false is returned without trying the older check. If it just fails,
     * validateOldLicense is tried: a negative status adds the "warn.p" message and returns false,
     * and zero or above returns true. An exception from the older check adds its message, or the
     * "warn.t" text when the message is null.
     */
    public static boolean validateCustomFieldLicense(ErrorCollection errors, ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        boolean licenseDefined = false;
        I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
        try {
            if (LicenseKeyValidateTool.validateLicense(licenseStorageManager)) {
                return true;
            }
        } catch (Exception cce) {
            errors.addErrorMessage(cce.getMessage());
            return licenseDefined;
        }
        try {
            long licenseStatus = LicenseKeyValidateTool.validateOldLicense();
            if (licenseStatus < 0) {
                errors.addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.license.warn.p"));
            } else {
                licenseDefined = true;
            }
        } catch (Exception cce) {
            if (cce.getMessage() != null) {
                errors.addErrorMessage(cce.getMessage());
            } else {
                errors.addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.license.warn.t"));
            }
        }
        return licenseDefined;
    }

    /**
     * Same flow as the ErrorCollection overload, with a plain collection. Messages from the
     * older-license stage are added only if an equal string is not already present, so repeated
     * calls with the same collection do not stack duplicates. The first-stage exception message is
     * added without that check.
     */
    public static boolean validateCustomFieldLicense(Collection errors, ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
        boolean licenseDefined = false;
        I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
        try {
            if (LicenseKeyValidateTool.validateLicense(licenseStorageManager)) {
                return true;
            }
        } catch (Exception cce) {
            errors.add(cce.getMessage());
            return licenseDefined;
        }
        try {
            long licenseStatus = LicenseKeyValidateTool.validateOldLicense();
            if (licenseStatus < 0) {
                if (!errors.contains(i18n.getText("com.zalviria.synapse.config.operation.license.warn.p"))) {
                    errors.add(i18n.getText("com.zalviria.synapse.config.operation.license.warn.p"));
                }
            } else {
                licenseDefined = true;
            }
        } catch (Exception cce) {
            if (cce.getMessage() != null) {
                if (!errors.contains(cce.getMessage())) {
                    errors.add(cce.getMessage());
                }
            } else {
                if (!errors.contains(i18n.getText("com.zalviria.synapse.config.operation.license.warn.t"))) {
                    errors.add(i18n.getText("com.zalviria.synapse.config.operation.license.warn.t"));
                }
            }
            // Only failures in the older-license stage are logged with their stack trace.
            log.error(" validate license ", cce);
        }
        return licenseDefined;
    }

    @SneakyThrows
    public static void setTestCaseStatus(final MutableIssue issue, String oldStatus, String newStatus) {
        User originalLoggedInUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

        try {
            String executeSuccessful = null;
            I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

            // validate params
            if (issue == null) {
                throw new Exception(i18n.getText("com.zalviria.plugin.synapse.dashboard.issue.is.null"));
            }
            if (oldStatus == null) {
                throw new Exception(i18n.getText("com.zalviria.plugin.synapse.dashboard.issue.from.status.is.null"));
            }
            if (newStatus == null) {
                throw new Exception(i18n.getText("com.zalviria.plugin.synapse.dashboard.issue.to.status.is.null"));
            }
            // check if still old status
            if (!StringUtils.equals(issue.getStatusObject().getId(), oldStatus)) {
                throw new Exception(i18n.getText("com.zalviria.plugin.synapse.dashboard.issue.status.already.changed"));
            }
            // check the permission
            Map<?, ?> actions = JiraComponentCache.getIssueUtilsBean().loadAvailableActions(issue);
            log.debug(" Got the available actions " + actions);
            StepDescriptor destinationStepDescriptor = null;
            String destinationStatusName = newStatus;
            try {
                JiraWorkflow workflow = JiraComponentCache.getWorkflowManager2().getWorkflow(issue);
                log.debug("Try to get the status object for toStatus " + newStatus);
                Status destinationStatus = JiraComponentCache.getConstantsManager2().getStatusObject(newStatus);
                // The step name replaces the raw id in the error message. If no step is linked to
                // the status, no action can match, and the not-allowed exception follows.
                destinationStepDescriptor = workflow.getLinkedStep(destinationStatus.getGenericValue());
                if (destinationStepDescriptor != null) {
                    destinationStatusName = destinationStepDescriptor.getName();
                }
            } catch (Exception e) {
                log.error("error Exception while finding the workflow", e);
                throw new Exception(i18n.getText("com.zalviria.plugin.synapse.dashboard.issue.unable.to.get.the.status"));
            }
            if (actions.size() > 0) {
                // search the workflow action that direct the new status
                for (Integer actionId : actions.keySet().toArray(new Integer[0])) {
                    ActionDescriptor actionDescriptor = (ActionDescriptor) actions.get(actionId);
                    log.debug(" found action(" + actionId + ") " + actionDescriptor.getName());
                    if (destinationStepDescriptor != null
                            && (destinationStepDescriptor.getId() == actionDescriptor.getUnconditionalResult().getStep())) {
                        log.debug("Found one action(" + actionId + ") for issue " + issue.getKey() + " from status " + oldStatus
                                + " to " + newStatus);
                        WorkflowTransitionUtil workflowTransitionUtil = JiraComponentCache.getWorkflowTransitionUtil();
                        workflowTransitionUtil.setIssue(issue);
                        workflowTransitionUtil.setAction(actionId.intValue());
                        log.debug("Execute workflow by user"
                                + JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser().getName());
                        workflowTransitionUtil.setUsername(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()
                                .getName());
                        // progress runs the transition with the issue, action id and user name set
                        // above.
                        ErrorCollection errors = workflowTransitionUtil.progress();
                        if (errors.hasAnyErrors()) {
                            log.debug("Error while execute transition(" + actionId + ")");
                            // All transition errors are joined with CRLF into one exception
                            // message, so the caller gets every validator message together.
                            StringBuffer buffer = new StringBuffer();
                            for (String error : errors.getErrorMessages()) {
                                log.debug("Error while execute transition(" + actionId + ")," + error);
                                buffer.append(error).append("\r\n");
                            }
                            throw new Exception(buffer.toString());
                        }
                        executeSuccessful = "true";
                    }
                }
            }
            // executeSuccessful serves as a flag that is set to "true" only after a transition ran
            // with no errors. Otherwise the issue was left unchanged by this method.
            if (StringUtils.isBlank(executeSuccessful)) {
                throw new Exception(i18n.getText("com.zalviria.plugin.synapse.dashboard.issue.user.is.not.allowed.to.change.the.status")
                        + " ([" + issue.getStatusObject().getName() + "] -> [" + destinationStatusName + "])");
            }
        } finally {
            JiraComponentCache.getJiraAuthenticationContext2().setLoggedInUser(originalLoggedInUser);
        }
    }

    /**
     * Finds the field config that applies to a project and issue type. A context for another
     * project is skipped; a global context, whose project is null, is accepted. In a scheme's
     * config map, a null key covers all issue types, and an exact issue type key is preferred over
     * it. A match in a non-global scheme returns at once, while a global match is kept and the
     * search goes on. Callers must pass a non-null project and issue type once a scheme has
     * contexts.
     */
    private static FieldConfig getFieldConfig(final CustomField customField, final Project project, final IssueType issueType) {
        List<FieldConfigScheme> schemes = customField.getConfigurationSchemes();
        FieldConfig fieldConfig = null;
        for (FieldConfigScheme fieldConfigScheme : schemes) {
            List<JiraContextNode> contexts = fieldConfigScheme.getContexts();
            for (JiraContextNode context : contexts) {
                Project prj = context.getProjectObject();
                if ((prj != null) && (!prj.getId().equals(project.getId()))) {
                    continue;
                }
                Map<String, FieldConfig> configs = ((FieldConfigScheme) fieldConfigScheme).getConfigs();
                // A scheme with neither the issue type's key nor a null key has no config for this
                // type, so its context is skipped.
                if ((configs.keySet().contains(null)) || (configs.keySet().contains(issueType.getId()))) {
                    fieldConfig = configs.get(issueType.getId());
                    if (fieldConfig == null) {
                        fieldConfig = configs.get(null);
                    }
                } else {
                    continue;
                }
                if (!fieldConfigScheme.isGlobal()) {
                    // global schemes add config after choice. So store global
                    // config but continue search
                    return fieldConfig;
                }
            }
        }
        return fieldConfig;
    }

    /**
     * Makes sure an option with this value exists in the given config. Blank values and a null
     * config return false. An existing option returns true unchanged. Otherwise a new top-level
     * option is created with sequence 0, then stored and enabled. True means the option exists
     * afterwards.
     */
    private static boolean createOption(CustomField customField, FieldConfig fieldConfig, String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if (fieldConfig != null) {
            Options options = JiraComponentCache.getOptionsManager().getOptions(fieldConfig);
            com.atlassian.jira.issue.customfields.option.Option option = options.getOptionForValue(value, null);
            if (option == null) {
                log.debug("option for value " + value + " doesnt exist");
                option = JiraComponentCache.getOptionsManager().createOption(options.getRelatedFieldConfig(), null,
                        new Long(0), value);
                if (option == null) {
                    return false;
                }
                // store writes the new option, and enabling it is a separate step.
                option.store();
                JiraComponentCache.getOptionsManager().enableOption(option);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when the field, project or issue type is null. Otherwise it resolves the
     * config through the scheme search and creates the option there.
     */
    public static boolean createOption(CustomField customField, Project project, IssueType issueType, String value) {
        if (((project == null) || (issueType == null)) || (customField == null)) {
            return false;
        }
        FieldConfig fieldConfig = getFieldConfig(customField, project, issueType);
        return createOption(customField, fieldConfig, value);
    }

    /**
     * Prefers the config Jira reports as relevant to the issue. Only when there is none does it
     * fall back to the scheme search by the issue's project and type.
     */
    public static boolean createOption(CustomField customField, Issue issue, String value) {
        if ((customField == null) || (issue == null)) {
            return false;
        }
        FieldConfig fieldConfig = customField.getRelevantConfig(issue);
        if (fieldConfig != null) {
            return createOption(customField, fieldConfig, value);
        }
        return createOption(customField, issue.getProjectObject(), issue.getIssueTypeObject(), value);
    }

    /**
     * Looks an option up by value in one config, with a null parent option id. A null field, null
     * config or blank value returns null without a lookup.
     */
    private static com.atlassian.jira.issue.customfields.option.Option getOption(CustomField customField,
            FieldConfig fieldConfig, String value) {
        if ((customField == null) || (fieldConfig == null) || (StringUtils.isBlank(value))) {
            return null;
        }
        com.atlassian.jira.issue.customfields.option.Option result = null;
        Options options = JiraComponentCache.getOptionsManager().getOptions(fieldConfig);
        if (options != null) {
            result = options.getOptionForValue(value, null);
        }
        return result;
    }

    /**
     * Removes the option with this value from the issue's relevant config. Unlike createOption and
     * getOption, there is no fallback to the scheme search. A missing config or option is ignored,
     * and nothing is returned to say whether anything was removed.
     */
    public static void removeOption(CustomField customField, Issue issue, String value) {
        if ((customField == null) || (StringUtils.isBlank(value))) {
            return;
        }
        FieldConfig fieldConfig = customField.getRelevantConfig(issue);
        if (fieldConfig == null) {
            return;
        }
        Options optionProperty = JiraComponentCache.getOptionsManager().getOptions(fieldConfig);
        com.atlassian.jira.issue.customfields.option.Option option = null;
        if (optionProperty != null) {
            option = optionProperty.getOptionForValue(value, null);
            if (option != null) {
                optionProperty.removeOption(option);
            }
        }
    }

    /**
     * Null field, project or issue type returns null. Otherwise it looks the value up in the
     * config found by the scheme search.
     */
    public static com.atlassian.jira.issue.customfields.option.Option getOption(CustomField customField,
            Project project, IssueType issueType, String value) {
        if ((customField == null) || (project == null) || (issueType == null)) {
            return null;
        }
        FieldConfig fieldConfig = getFieldConfig(customField, project, issueType);
        return getOption(customField, fieldConfig, value);
    }

    /**
     * No null checks: getFieldConfig runs directly and its result goes to OptionsManager even when
     * no config was found.
     */
    public static Options getOptions(CustomField customField, Project project, IssueType issueType) {
        FieldConfig fieldConfig = getFieldConfig(customField, project, issueType);
        return JiraComponentCache.getOptionsManager().getOptions(fieldConfig);
    }

    /**
     * Uses the issue's relevant config when there is one, and otherwise the project and issue type
     * search, so this matches the createOption overload that takes an issue.
     */
    public static com.atlassian.jira.issue.customfields.option.Option getOption(CustomField customField, Issue issue,
            String value) {
        if ((customField == null) || (issue == null) || (StringUtils.isBlank(value))) {
            return null;
        }
        FieldConfig fieldConfig = customField.getRelevantConfig(issue);
        if (fieldConfig == null) {
            return getOption(customField, issue.getProjectObject(), issue.getIssueTypeObject(), value);
        }
        return getOption(customField, fieldConfig, value);
    }

    /**
     * Direct lookup by option id through OptionsManager, with no check against any field or
     * config.
     */
    public static com.atlassian.jira.issue.customfields.option.Option getOptionById(Long id) {
        return JiraComponentCache.getOptionsManager().findByOptionId(id);
    }

    /**
     * Sets one custom field through IssueService as the given user. Strings are passed as they
     * are, and Options become their option id strings; other elements are dropped. A null
     * collection sends an empty array. Returns true only when validation and update both succeed
     * and the reindex step runs. Every other outcome is logged and returns false.
     */
    public static boolean updateIssue(MutableIssue issue, CustomField CustomField, Collection collectionValue, User user) {
        log.debug("Update issue " + issue.getKey() + ": value of " + CustomField.getName() + " will be " + collectionValue);
        List<String> values = new ArrayList<String>();
        if (collectionValue != null) {
            Iterator it = collectionValue.iterator();
            while (it.hasNext()) {
                Object value = it.next();
                if (value instanceof String) {
                    values.add(value.toString());
                } else if (value instanceof com.atlassian.jira.issue.customfields.option.Option) {
                    com.atlassian.jira.issue.customfields.option.Option option = (com.atlassian.jira.issue.customfields.option.Option) value;
                    values.add(option.getOptionId().toString());
                }
            }
        }
        IssueService issueService = JiraComponentCache.getIssueService2();
        ArrayList<String> fieldsUpdated = new ArrayList<String>();
        fieldsUpdated.add(CustomField.getId());
        IssueInputParameters uParam = issueService.newIssueInputParameters();

        // Skipping the screen check lets the field be set even when it is not on the issue's edit
        // screen.
        uParam.setSkipScreenCheck(true);
        // With only this field listed as provided and existing values retained, the other fields
        // keep their current values instead of being cleared.
        uParam.setRetainExistingValuesWhenParameterNotProvided(true, true);
        uParam.setProvidedFields(fieldsUpdated);
        uParam.addCustomFieldValue(CustomField.getIdAsLong(), values.toArray(new String[values.size()]));

        IssueService.UpdateValidationResult updateValRes = issueService.validateUpdate(user, issue.getId(), uParam);
        if (updateValRes.isValid()) {
            log.debug("update validation passed");
            // update is only reached with a valid validation result, which is why the two results
            // are checked in order.
            IssueService.IssueResult updateResult = issueService.update(user, updateValRes);
            if (updateResult.isValid()) {
                log.debug("update result valid");
                try {
                    reIndexIssue(updateResult.getIssue());
                    return true;
                } catch (Exception e) {
                    log.error("Error reindexing issue " + issue.getKey());
                    return false;
                }
            } else {
                ErrorCollection errorCollection = updateResult.getErrorCollection();
                log.error("update result invalid: " + errorCollection.getErrorMessages());
            }
        } else {
            ErrorCollection errorCollection = updateValRes.getErrorCollection();
            log.error("update validation NOT passed: " + errorCollection.getErrorMessages() + " | "
                    + errorCollection.getErrors());
        }
        return false;
    }

    /**
     * Single-value form of the update above: the value is wrapped in a one-element array. user
     * must be non-null, since its name is logged before the update.
     */
    public static boolean updateIssue(MutableIssue issue, CustomField CustomField, String value, User user) {
        log.debug("Update issue " + issue.getKey() + " field " + CustomField.getId() + " by value " + value + " for user "
                + user.getName());
        IssueService issueService = JiraComponentCache.getIssueService2();
        ArrayList<String> fieldsUpdated = new ArrayList<String>();
        fieldsUpdated.add(CustomField.getId());
        IssueInputParameters uParam = issueService.newIssueInputParameters();

        uParam.setSkipScreenCheck(true);
        uParam.setRetainExistingValuesWhenParameterNotProvided(true, true);
        uParam.setProvidedFields(fieldsUpdated);
        uParam.addCustomFieldValue(CustomField.getIdAsLong(), new String[]{value});

        IssueService.UpdateValidationResult updateValRes = issueService.validateUpdate(user, issue.getId(), uParam);
        if (updateValRes.isValid()) {
            log.debug("update validation passed");
            IssueService.IssueResult updateResult = issueService.update(user, updateValRes);
            if (updateResult.isValid()) {
                log.debug("update result valid");
                try {
                    // The logged value is read from the issue the update returned, which shows
                    // what was written before reindexing.
                    log.debug("New field value before reindex: "
                            + updateResult.getIssue().getCustomFieldValue(CustomField));
                    reIndexIssue(updateResult.getIssue());
                    return true;
                } catch (Exception e) {
                    log.error("Error reindexing issue " + issue.getKey());
                    return false;
                }
            } else {
                ErrorCollection errorCollection = updateResult.getErrorCollection();
                log.error("update result invalid: " + errorCollection.getErrorMessages());
            }
        } else {
            ErrorCollection errorCollection = updateValRes.getErrorCollection();
            log.error("update validation NOT passed: " + errorCollection.getErrorMessages());
        }
        return false;
    }

    /**
     * Writes the issue's in-memory changes straight to the store and then reindexes. There is no
     * IssueService validation or permission check, unlike updateIssue.
     */
    public static void softUpdateIssue(MutableIssue issue) {
        issue.store();
        SynapseUtil.reIndexIssue(issue);
    }

    /**
     * Null, blank, non-numeric and out-of-range input all return null. For example, "42" gives 42,
     * while "4.2" and "9223372036854775808" give null.
     */
    public static Long parseLongOrNull(String value) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the issue's state to a dark CSS class. Any state not listed gives "".
     * getTestCaseStateForIssue never returns null, so the equals calls are reached without a null
     * check.
     */
    public String getClassColorByIssue(Issue testCaseIssue) {
        String fromState = getTestCaseStateForIssue(testCaseIssue);
        String color = "";
        if (fromState.equals("Failed")) {
            color = "synapse-dark-red";
        } else if (fromState.equals("Can't Test")) {
            color = "synapse-dark-yellow";
        } else if (fromState.equals("In Progress")) {
            color = "synapse-dark-sky";
        } else if (fromState.equals("Passed")) {
            color = "synapse-dark-green";
        } else if (fromState.equals("Closed")) {
            color = "synapse-deep-purple";
        }
        return color;
    }

    /**
     * Same mapping from a given state string. The state must be non-null, since equals is called
     * on it first.
     */
    public String getClassColorByState(String testCaseState) {
        String color = "";
        if (testCaseState.equals("Failed")) {
            color = "synapse-dark-red";
        } else if (testCaseState.equals("Can't Test")) {
            color = "synapse-dark-yellow";
        } else if (testCaseState.equals("In Progress")) {
            color = "synapse-dark-sky";
        } else if (testCaseState.equals("Passed")) {
            color = "synapse-dark-green";
        } else if (testCaseState.equals("Closed")) {
            color = "synapse-deep-purple";
        }
        return color;
    }

    /**
     * Light CSS class for the issue's state. There is no Closed entry here, so Closed and any
     * unlisted state give "".
     */
    public String getClassColorInfoByIssue(Issue testCaseIssue) {
        String fromState = getTestCaseStateForIssue(testCaseIssue);
        String color = "";
        if (fromState.equals("Failed")) {
            color = "synapse-light-red";
        } else if (fromState.equals("Can't Test")) {
            color = "synapse-light-yellow";
        } else if (fromState.equals("In Progress")) {
            color = "synapse-light-sky";
        } else if (fromState.equals("Passed")) {
            color = "synapse-light-green";
        }
        return color;
    }

    /**
     * Light class from a state string, with the same four states. The state must not be null.
     */
    public String getClassColorInfoByState(String testCaseState) {
        String color = "";
        if (testCaseState.equals("Failed")) {
            color = "synapse-light-red";
        } else if (testCaseState.equals("Can't Test")) {
            color = "synapse-light-yellow";
        } else if (testCaseState.equals("In Progress")) {
            color = "synapse-light-sky";
        } else if (testCaseState.equals("Passed")) {
            color = "synapse-light-green";
        }
        return color;
    }

    /**
     * Builds a JSON summary of one issue. The key must resolve, because fields are read from the
     * issue without a null check. BREAF stops after identity, type, status and state. Any other
     * level adds versions, components, time tracking in hours, people, description and a bug
     * count, so DETAILED and FULL give the same output here.
     */
    public static JSONObject getIssueInfo(String issueKey, JsonOutputInfo infoLevel) {
        JSONObject json = new JSONObject();

        IssueManager issueManager = JiraComponentCache.getIssueManager2();
        MutableIssue issue = issueManager.getIssueObject(issueKey);
        String summary = issue.getSummary();
        String description = issue.getDescription();
        String iconStatus = issue.getStatusObject().getIconUrl();
        String textStatus = issue.getStatusObject().getName();
        log.debug("icon url " + iconStatus);

        json.put("id", issue.getId());
        json.put("issuekey", issue.getKey());
        json.put("issuetypeid", issue.getIssueTypeObject().getId());
        json.put("issuetypename", issue.getIssueTypeObject().getName());
        // The colour comes from the dashboard configuration for this issue type id, not from Jira.
        json.put("issuetypecolor", DashboardConfig.getIssueTypeColor(issue.getIssueTypeObject().getId()));
        json.put("summary", summary);
        json.put("statusIcon", iconStatus);
        json.put("statusTitle", textStatus);
        json.put("state", getTestCaseStateForIssue(issue));
        // Compared by identity, which is safe for enum constants.
        if (infoLevel == JsonOutputInfo.BREAF) {
            return json;
        }

        List<String> versions = new ArrayList<String>();
        // Versions and components with null or empty names are skipped, so the lists hold only
        // usable labels.
        for (Version version : (Collection<Version>) issue.getFixVersions()) {
            if ((version.getName() != null) && (!version.getName().isEmpty())) {
                versions.add(version.getName());
            }
        }
        log.debug("versions size = " + versions.size());
        List<String> components = new ArrayList<String>();
        for (ProjectComponent comp : (Collection<ProjectComponent>) issue.getComponentObjects()) {
            if ((comp.getName() != null) && (!comp.getName().isEmpty())) {
                components.add(comp.getName());
            }
        }

        int estH = 0;
        int origEstH = 0;
        int timeSpentH = 0;

        if (issue.getEstimate() != null) {
            // Estimates are in seconds, and integer division truncates to whole hours: 5400
            // seconds gives 1, and 3599 gives 0.
            estH = (int) (issue.getEstimate() / 3600);
        }
        if (issue.getOriginalEstimate() != null) {
            origEstH = (int) (issue.getOriginalEstimate() / 3600);
        }
        if (issue.getTimeSpent() != null) {
            timeSpentH = (int) (issue.getTimeSpent() / 3600);
        }

        // A missing assignee or reporter becomes an empty string rather than null, so the JSON
        // always has both keys.
        String assignee = issue.getAssigneeUser() == null ? "" : issue.getAssigneeUser().getDisplayName();
        String reporter = issue.getReporterUser() == null ? "" : issue.getReporterUser().getDisplayName();
        json.put("originalEstimate", origEstH);
        json.put("estimate", estH);
        json.put("spent", timeSpentH);
        json.put("assignee", assignee);
        json.put("reporter", reporter);
        json.put("description", description);
        json.put("versions", versions);
        json.put("components", components);
        long bugCount = 0;
        BugService bs = new BugService();
        try {
            // The call passes 0 and 1. The count is 1 when the returned list holds exactly one
            // issue, and is then replaced by the "pages" value when present. An empty or missing
            // list leaves the count at 0.
            Map bugData = bs.getBugByIssueKey(issueKey, 0, 1);
            List bugList = bugData == null ? null : (List) bugData.get("issues");
            if ((bugList != null) && (bugList.size() == 1)) {
                bugCount = 1;
                if (bugData.containsKey("pages")) {
                    int pages = (Integer) bugData.get("pages");
                    bugCount = pages;
                }
            }
        } catch (SearchException e) {
            log.error("cannot get bug count");
        }
        json.put("bugs", bugCount);

        return json;
    }

    /**
     * Uses a 200-character limit before encoding.
     */
    public static String htmlEncodeStrLimit(String str) {
        return htmlEncodeStrLimit(str, 200);
    }

    /**
     * Encodes every key and value with the 200-character limit, and keeps entry order by copying
     * into a LinkedHashMap. Keys and values must be Strings, or the cast throws. Two keys that are
     * equal in their first 200 characters collapse into one entry, and the later value wins. Null
     * or empty maps are returned as given.
     */
    public static Map htmlEncodeStrLimit(Map map) {
        if ((map == null) || (map.isEmpty())) {
            return map;
        }
        Map result = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            key = htmlEncodeStrLimit(key);
            value = htmlEncodeStrLimit(value);
            result.put(key, value);
        }
        return result;
    }

    /**
     * Truncation happens before encoding, so the result can be longer than limit. For example, 200
     * ampersands become 1000 characters once each is encoded as "&amp;". Backticks are removed
     * after encoding. Null and empty strings are returned unchanged.
     */
    public static String htmlEncodeStrLimit(String str, int limit) {
        if ((str == null) || (str.isEmpty())) {
            return str;
        }
        if (str.length() > limit) {
            str = str.substring(0, limit);
        }
        str = TextUtils.htmlEncode(str).replaceAll("`", "");
        return str;
    }

    /**
     * Same encoding and backtick removal as htmlEncodeStrLimit, without truncation and without its
     * null and empty guard.
     */
    public static String htmlEncode(String str) {
        str = TextUtils.htmlEncode(str).replaceAll("`", "");
        return str;
    }

    /**
     * Short form with a 30-character limit applied before stripping.
     */
    public static String removeBadSymbolsLimit(String str) {
        return removeBadSymbols(str, 30);
    }

    /**
     * Deletes each listed character: backslash, slash, both quotes, ~ ! @ $ % ^ & * ` ? = | < >
     * and ;. Letters, digits, spaces and characters such as # ( ) - _ . , : + are kept. For
     * example, "a<b>&'c'" becomes "abc". Null and empty input are returned unchanged.
     */
    public static String removeBadSymbols(String str) {
        if ((str == null) || (str.isEmpty())) {
            return str;
        }
        str = str.replaceAll("([\\\\/'\"~!@$%^&*`?=|<>;])", "");
        return str;
    }

    /**
     * Truncates first and strips second, so the result can be shorter than limit. With limit 4,
     * "ab;;cd" is cut to "ab;;" and then becomes "ab".
     */
    public static String removeBadSymbols(String str, int limit) {
        if ((str == null) || (str.isEmpty())) {
            return str;
        }
        if (str.length() > limit) {
            str = str.substring(0, limit);
        }
        str = removeBadSymbols(str);
        return str;
    }

    /**
     * Applies removeBadSymbolsLimit (30 characters) to every key and value, keeping order. Keys
     * and values must be Strings. Keys that become equal after cutting and stripping collapse into
     * one entry, and the last value wins.
     */
    public static Map removeBadSymbolsLimit(Map map) {
        if ((map == null) || (map.isEmpty())) {
            return map;
        }
        Map result = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            key = removeBadSymbolsLimit(key);
            value = removeBadSymbolsLimit(value);
            result.put(key, value);
        }
        return result;
    }

    /**
     * Removes a smaller set than removeBadSymbols: ~ @ $ ^ % * ` ' | and ;. Double quotes, =, <
     * and > are kept. For example, "O'Brien; 50%" becomes "OBrien 50". Null and empty input are
     * returned unchanged.
     */
    public static String filterSQL(String str) {
        if ((str == null) || (str.isEmpty())) {
            return str;
        }
        str = str.replaceAll("([~@$^%*`'|;])", "");
        return str;
    }

    public static List getCustomFieldsByIds(List strings) {
        CustomFieldManager customFieldManager = JiraComponentCache.getCustomFieldManager2();
        List<CustomField> customFields = new ArrayList<CustomField>();
        for (CustomField customField : customFields) {
            customField.getCustomFieldType();
        }
        return null;
    }

    /**
     * Keeps only digit characters, so "a1-b2 3" becomes "123". Input with no digits becomes the
     * empty string, while null and empty input are returned unchanged.
     */
    public static String filterNonDigits(String str) {
        if ((str == null) || (str.isEmpty())) {
            return str;
        }
        str = str.replaceAll("[^\\d]", "");
        return str;
    }

    /**
     * Returns column descriptors: the base Jira fields first, then every custom field, then one
     * bug entry. Each descriptor is a map of name, id and orderable. Custom fields are keyed by
     * name, so two fields with the same name collapse into one entry with the later id. The
     * configured bug issue type must resolve, because its name is read without a null check.
     */
    public static List getAvailableFields() {
        CustomFieldManager customFieldManager = JiraComponentCache.getCustomFieldManager2();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        LinkedHashMap<String, String> cFieldValues = new LinkedHashMap();
        for (CustomField customField : customFields) {
            cFieldValues.put(customField.getName(), customField.getId());
        }
        List<Object> result = new ArrayList<Object>();
        HashMap<String, Object> tFieldValue = null;
        for (String key : cFieldValues.keySet()) {
            HashMap<String, Object> fieldValue = new HashMap<String, Object>();
            fieldValue.put("name", key);
            fieldValue.put("id", cFieldValues.get(key));
            fieldValue.put("orderable", 1);
            result.add(fieldValue);
        }
        String bugName = JiraComponentCache.getConstantsManager2()
                .getIssueTypeObject(JiraComponentCache.getApplicationProperties2()
                        .getString("com.zalviria.jira.plugin.synapse.bug.name")).getName();
        // An empty bug type name is replaced by "Bug", so the column always has a label.
        if (bugName.isEmpty()) {
            bugName = "Bug";
        }
        tFieldValue = new HashMap();
        tFieldValue.put("name", bugName);
        // The bug entry carries this fixed id instead of a custom field id.
        tFieldValue.put("id", "111000111");
        tFieldValue.put("orderable", 1);
        result.add(tFieldValue);
        List<Object> baseFields = getAvailableBaseJiraFields();
        // The base list is a new ArrayList built on each call, so appending to it does not affect
        // later calls.
        baseFields.addAll(result);
        return baseFields;
    }

    /**
     * Fixed display names and internal ids, in insertion order. Most ids match the names
     * addSortBuilder handles. Entries for the optional dashboard column, labels and attachment are
     * marked orderable 0, and all others 1.
     */
    public static List getAvailableBaseJiraFields() {
        LinkedHashMap<String, String> cFieldValues = new LinkedHashMap<String, String>();
        cFieldValues.put("Widget", "com.zalviria.jira.plugin.synapse.widget");
        cFieldValues.put("Key", "issue_key");
        cFieldValues.put("Summary", "summary");
        cFieldValues.put("Description", "description");
        cFieldValues.put("Component/s", "component");
        cFieldValues.put("Fix Version/s", "fix_version");
        cFieldValues.put("Affects Version/s", "affects_version");
        cFieldValues.put("Priority", "priority");
        cFieldValues.put("Status", "status");
        cFieldValues.put("Assignee", "assignee");
        cFieldValues.put("Reporter", "reporter");
        cFieldValues.put("Labels", "labels");
        cFieldValues.put("Created", "creation_date");
        cFieldValues.put("Updated", "update_date");
        cFieldValues.put("Due", "due_to_date");
        cFieldValues.put("Last comment", "last_comment");
        cFieldValues.put("Attachment", "attachment");
        // This extra column is present only when DashboardConfig reports it enabled, so the list
        // length varies with that setting.
        if (DashboardConfig.isFisheyeEnabled()) {
            cFieldValues.put("FishEye", "com.zalviria.jira.plugin.synapse.fisheye");
        }
        List<Object> result = new ArrayList<Object>();
        for (String key : cFieldValues.keySet()) {
            HashMap<String, Object> fieldValue = new HashMap<String, Object>();
            fieldValue.put("name", key);
            fieldValue.put("id", cFieldValues.get(key));
            if ((cFieldValues.get(key).equalsIgnoreCase("com.zalviria.jira.plugin.synapse.fisheye"))
                    || (cFieldValues.get(key).equalsIgnoreCase("labels"))
                    || (cFieldValues.get(key).equalsIgnoreCase("attachment"))) {
                fieldValue.put("orderable", 0);
            } else {
                fieldValue.put("orderable", 1);
            }
            result.add(fieldValue);
        }
        return result;
    }

    /**
     * Splits custom fields into two lists. "synapseFieldResult" starts with the bug entry and then
     * holds any field matching one of the plugin's field getters. "customFieldResult" holds every
     * other custom field. Within each list, entries are keyed by field name, so duplicate names
     * collapse.
     */
    public static HashMap getAvailableCustomFields() {
        CustomFieldManager customFieldManager = JiraComponentCache.getCustomFieldManager2();
        List<CustomField> customFields = customFieldManager.getCustomFieldObjects();
        LinkedHashMap<String, String> cFieldValues = new LinkedHashMap();
        LinkedHashMap<String, String> synapseCFieldValues = new LinkedHashMap();
        for (CustomField customField : customFields) {
            // Each getter here rescans every custom field, and it is called up to twice per field
            // in the outer loop. The work therefore grows with the square of the field count.
            if (((getParentRequirementField() != null) && (customField.getId().equalsIgnoreCase(getParentRequirementField().getId())))
                    || ((getRequirementField() != null) && (customField.getId().equalsIgnoreCase(getRequirementField().getId())))
                    || ((getTestCaseField() != null) && (customField.getId().equalsIgnoreCase(getTestCaseField().getId())))
                    || ((getTestCaseResultsField() != null) && (customField.getId().equalsIgnoreCase(getTestCaseResultsField().getId())))
                    || ((getTestCaseStepsField() != null) && (customField.getId().equalsIgnoreCase(getTestCaseStepsField().getId())))
                    || ((getTestCaseStateField() != null) && (customField.getId().equalsIgnoreCase(getTestCaseStateField().getId())))
                    || ((getTestRunStateField() != null) && (customField.getId().equalsIgnoreCase(getTestRunStateField().getId())))
                    || ((getTestSuiteField() != null) && (customField.getId().equalsIgnoreCase(getTestSuiteField().getId())))) {
                synapseCFieldValues.put(customField.getName(), customField.getId());
            } else {
                cFieldValues.put(customField.getName(), customField.getId());
            }
        }
        List<Object> synapseResult = new ArrayList<Object>();
        List<Object> customResult = new ArrayList<Object>();
        HashMap<String, Object> tFieldValue = null;
        for (String key : cFieldValues.keySet()) {
            HashMap<String, Object> fieldValue = new HashMap<String, Object>();
            fieldValue.put("name", key);
            fieldValue.put("id", cFieldValues.get(key));
            fieldValue.put("orderable", 1);
            customResult.add(fieldValue);
        }
        String bugName = JiraComponentCache.getConstantsManager2()
                .getIssueTypeObject(JiraComponentCache.getApplicationProperties2()
                        .getString("com.zalviria.jira.plugin.synapse.bug.name")).getName();
        if (bugName.isEmpty()) {
            bugName = "Bug";
        }

        tFieldValue = new HashMap();
        tFieldValue.put("name", bugName);
        tFieldValue.put("id", "111000111");
        tFieldValue.put("orderable", 1);
        synapseResult.add(tFieldValue);
        for (String key : synapseCFieldValues.keySet()) {
            HashMap<String, Object> fieldValue = new HashMap<String, Object>();
            fieldValue.put("name", key);
            fieldValue.put("id", synapseCFieldValues.get(key));
            fieldValue.put("orderable", 1);
            synapseResult.add(fieldValue);
        }

        HashMap result = new HashMap();
        result.put("customFieldResult", customResult);
        result.put("synapseFieldResult", synapseResult);
        return result;
    }

    /**
     * Adds one ORDER BY clause to the query builder. A null field or direction, or a direction
     * other than ASC or DESC in any case, gives issue key ascending. Known system field ids map to
     * their builder methods. Any other id is looked up as a custom field id such as
     * "customfield_10010" and sorted by its JQL name. An id with no branch and no matching custom
     * field falls back to key ascending, so ("priority", "desc") gives priority DESC, while
     * ("labels", "ASC") gives key ASC.
     */
    public static void addSortBuilder(JqlQueryBuilder builder,String field, String direction) {
        if ((field == null) || (direction == null)) {
            builder.orderBy().issueKey(SortOrder.ASC);
            return;
        }
        SortOrder sortDirection = SortOrder.ASC;
        if (direction.equalsIgnoreCase("ASC")) {
            sortDirection = SortOrder.ASC;
        } else if (direction.equalsIgnoreCase("DESC")) {
            sortDirection = SortOrder.DESC;
        } else {
            builder.orderBy().issueKey(SortOrder.ASC);
            return;
        }

        // The plugin's widget column sorts by issue key in the requested direction.
        if (field.equalsIgnoreCase("com.zalviria.jira.plugin.synapse.widget")) {
            builder.orderBy().issueKey(sortDirection);
        } else {
            if (field.equalsIgnoreCase("issue_key")) {
                builder.orderBy().issueKey(sortDirection);
                return;
            }
            if (field.equalsIgnoreCase("status")) {
                builder.orderBy().status(sortDirection);
                return;
            }
            if (field.equalsIgnoreCase("summary")) {
                builder.orderBy().summary(sortDirection);
            } else if (field.equalsIgnoreCase("description")) {
                builder.orderBy().description(sortDirection);
            } else if (field.equalsIgnoreCase("priority")) {
                builder.orderBy().priority(sortDirection);
            } else if (field.equalsIgnoreCase("assignee")) {
                builder.orderBy().assignee(sortDirection);
            } else if (field.equalsIgnoreCase("reporter")) {
                builder.orderBy().reporter(sortDirection);
            } else if (field.equalsIgnoreCase("component")) {
                builder.orderBy().component(sortDirection);
            } else if (field.equalsIgnoreCase("fix_version")) {
                builder.orderBy().fixForVersion(sortDirection);
            } else if (field.equalsIgnoreCase("affects_version")) {
                builder.orderBy().affectedVersion(sortDirection);
            } else if (field.equalsIgnoreCase("creation_date")) {
                builder.orderBy().createdDate(sortDirection);
            } else if (field.equalsIgnoreCase("update_date")) {
                builder.orderBy().updatedDate(sortDirection);
            } else if (field.equalsIgnoreCase("due_to_date")) {
                builder.orderBy().dueDate(sortDirection);
            } else {
                CustomFieldManager customFieldManager = JiraComponentCache.getCustomFieldManager2();
                CustomField cf = customFieldManager.getCustomFieldObject(field);
                if (cf != null) {
                    // JqlCustomFieldId turns the numeric field id into the name the sort clause
                    // needs.
                    JqlCustomFieldId customFieldId = new JqlCustomFieldId(cf.getIdAsLong());
                    builder.orderBy().addSortForFieldName(customFieldId.getJqlName(), sortDirection, true);
                } else {
                    builder.orderBy().issueKey(SortOrder.ASC);
                }
            }
        }
    }

    /**
     * Case-insensitive whitelist of nine panel type names. A blank or null type, or any other
     * name, returns false.
     */
    public static boolean validatePanelType(String type) {
        if ((!(StringUtils.isBlank(type)))
                && ((type.equalsIgnoreCase("test_case_coverage_issue_panel"))
                || (type.equalsIgnoreCase("test_case_issue_panel"))
                || (type.equalsIgnoreCase("requirement_issue_panel"))
                || (type.equalsIgnoreCase("defect_coverage_issue_panel"))
                || (type.equalsIgnoreCase("test_plan4tcs_issue_panel"))
                || (type.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables"))
                || (type.equalsIgnoreCase("test_plan4tps_issue_panel"))
                || (type.equalsIgnoreCase("test_suite_issue_panel"))
                || (type.equalsIgnoreCase("test_plan_issue_panel")))) {
            return true;
        }
        return false;
    }

    /**
     * Detail levels for getIssueInfo. BREAF stops after the basic fields, while DETAILED and FULL
     * both receive the full set there.
     */
    public enum JsonOutputInfo {
        BREAF, DETAILED, FULL
    }
}

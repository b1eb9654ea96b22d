/*
 * Stores a test case state as text. On save, an incoming JSON object can also push that state into
 * linked requirements and test plans. createValue and updateValue both pass the raw input through
 * updateIssues. updateIssues takes the "state" member, writes it into per-test-case property sets
 * keyed by requirement or test plan key, optionally moves those issues via openIssue, and returns
 * the string that is actually persisted. updateValue also writes an old-to-new message into the
 * results field. getVelocityParameters builds the edit/view context, covering license and install
 * errors, the two bulk edit screens, linked requirements and test plans, and Bonfire sessions,
 * which it also re-saves through testSessionService.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.ServiceState;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.TestSessionModel;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.BonfireSessionFetcher;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.zalviria.jira.plugin.synapse.service.TestSessionService;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

import webwork.action.ActionContext;

public class TestCaseStateField extends GenericTextCFType {
    private static Logger.Log log = JiraComponentCache.getLogger(TestCaseStateField.class);
    private static final String SEPARATOR1 = ";";
    /**
     * Splits the comma-separated "req" and "tp" keys; pieces are not trimmed, so "R-1, R-2" yields
     * "R-1" and " R-2".
     */
    private static final String SEPARATOR2 = ",";

    /**
     * One instance per field type object; used only to refresh stored Bonfire sessions while
     * rendering.
     */
    private TestSessionService testSessionService = new TestSessionService();
    /**
     * Reused across renders: each getVelocityParameters call clears and refills it, then puts this
     * same list object into the returned map.
     */
    private List msgErrors = new ArrayList();

    /**
     * Resolved once when the field type instance is created, not per request.
     */
    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

    /**
     * The license manager is kept for validateCustomFieldLicense during rendering.
     */
    public TestCaseStateField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
                              ThirdPartyPluginLicenseStorageManager licenseManager) {
        super(customFieldValuePersister, genericConfigManager);
        this.licenseManager = licenseManager;
    }

    /**
     * Looks up the issue by key and asks SynapseUtil.setTestCaseStatus to move it from its current
     * status id to the fixed target "3". Errors are logged and swallowed, so a failing transition
     * does not abort the caller's loop over affected keys.
     */
    private void openIssue(final String key) {
        final IssueManager mgr = JiraComponentCache.getIssueManager2();
        MutableIssue testplan = mgr.getIssueObject(key);
        final JiraAuthenticationContext context = JiraComponentCache.getJiraAuthenticationContext2();
        User user = context.getLoggedInUser();

        // With an unknown key or no logged-in user, the issue is left untouched and no error is
        // raised.
        if (testplan == null || user == null) {
            return;
        }

        try {
            log.debug("Trying to change issue " + key + " status to In Progress");

            SynapseUtil.setTestCaseStatus(testplan, testplan.getStatusObject().getId(), "3");
        } catch (Exception e) {
            log.error("Error chaging issue status: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the value to persist. Blank or non-JSON input comes back unchanged. For JSON input,
     * the result is "state" when present and otherwise the whole JSON text. The requirement block
     * and the test plan block each catch JSONException on their own, so a missing "req" or
     * "reqStart" skips only requirement handling, and the same holds for "tp" and "tpStart".
     */
    private String updateIssues(Issue issue ,String value, String oldValue){
        RequirementTreeService rts = new RequirementTreeService();

        String newValue = value;

        if(StringUtils.isNotBlank(value)) {
            JSONObject obj = null;
            try{
                // A parse failure leaves obj null, so a plain state string is stored as is.
                obj = new JSONObject(value);
            }catch(JSONException ex){
                log.debug("TC State not linked");
            }
            if(obj != null){
                //Check for State changes
                try{
                    // Without a "state" member, newValue keeps the raw JSON string, and that
                    // string is what gets written to linked issues and stored.
                    if(obj.has("state"))
                        newValue = obj.getString("state");

                }catch(JSONException e){
                    log.error("Error upating issues, can not get new state: " + e.getMessage(), e);
                }

                // Check for Linked Requirement
                try {
                    // getString and getBoolean throw JSONException when the key is absent, which
                    // jumps to the catch below and skips every requirement write.
                    String reqstr = obj.getString("req");
                    boolean startRequirement = obj.getBoolean("reqStart");
                    log.debug("Should start Requirement: " + startRequirement);
                    Collection<String> affected = null;
                    List<String>  notAffected = new ArrayList<String>();
                    // Despite the name, these are the requirement keys held in the requirement
                    // custom field of this test case.
                    Collection<String> allPlans = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getRequirementField());

                    log.debug("Requirements: '" + reqstr + "', will put '" + newValue + "'");
                    // Explicit keys become the affected set; linked requirements not listed become
                    // notAffected. Example: req "R-1,R-2" with linked R-1,R-3 gives affected
                    // [R-1,R-2] and notAffected [R-3].
                    if(StringUtils.isNotBlank(reqstr)) {
                        affected = Arrays.asList(reqstr.split(SEPARATOR2));
                        for(String item : allPlans) {
                            if (!affected.contains(item)) {
                                notAffected.add(item);
                            }
                        }
                    }
                    else{
                        // A blank "req" means every linked requirement is affected, with
                        // duplicates dropped, and notAffected stays empty. If the field holds
                        // nothing, affected stays null and nothing is written.
                        if(allPlans != null){
                            affected = new ArrayList<String>();
                            for(String item : allPlans) {
                                if (!affected.contains(item)) {
                                    affected.add(item);
                                }
                            }
                        }
                    }

                    // One property set per test case id, mapping requirement key to the state
                    // recorded for it.
                    final PropertySet propertySet = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.testcase2requirement");

                    if(affected != null) {
                        for (String item : affected) {
                            // Each affected key gets the new state; when reqStart is true,
                            // openIssue is also attempted for that key.
                            propertySet.setString(item, newValue);
                            if (startRequirement) {
                                openIssue(item);
                            }
                        }
                    }
                    // On createValue oldValue is null, so the seeding below writes null.
                    String stringOldValue = null;
                    if(oldValue != null){
                        stringOldValue = oldValue.toString();
                    }

                    // Unlisted linked requirements are only seeded when they have no stored entry
                    // yet; an existing recorded state is kept.
                    for (String item:notAffected) {
                        if(StringUtils.isBlank(propertySet.getString(item))){
                            propertySet.setString(item, stringOldValue);
                        }
                    }

                    log.debug("affected requirements: " + affected);
                    log.debug("not affected requirements" + notAffected);

                }catch(JSONException e) {
                    log.error("Error upating issues, can not get requirements list: " + e.getMessage(), e);
                }


                // Mirrors the requirement block for test plans. Here the linked plans come from
                // RequirementTreeService and are fetched only when the issue has an id; a
                // SearchException is logged and leaves the list null.
                try {
                    String tpstr = obj.getString("tp");
                    boolean startTestPlan = obj.getBoolean("tpStart");
                    log.debug("Should start Test Plan: " + startTestPlan);
                    Collection<String> affected = null;
                    List<String>  notAffected = new ArrayList<String>();

                    List<Issue> allPlans = null;
                    try {
                        if (issue != null && issue.getId() != null) {
                            allPlans = rts.getTestPlans(issue);
                        }
                    } catch (SearchException sex) {
                        log.error(sex);
                    }

                    log.debug("Test Plans: '" + tpstr + "', will put '" + newValue + "'");
                    if(StringUtils.isNotBlank(tpstr)) {
                        affected = Arrays.asList(tpstr.split(SEPARATOR2));
                        // A null plan list is treated as empty here, so explicit "tp" keys are
                        // still written.
                        for(Issue item : allPlans == null ? new ArrayList<Issue>() : allPlans) {
                            String item2 = item.getKey();
                            if (!affected.contains(item2)) {
                                notAffected.add(item2);
                            }
                        }
                    }
                    else{
                        // With a blank "tp" and no plans found, affected stays null and no
                        // property is written.
                        if(allPlans != null){
                            affected = new ArrayList<String>();
                            for(Issue item : allPlans) {
                                String item2 = item.getKey();
                                if (!affected.contains(item2)) {
                                    affected.add(item2);
                                }
                            }
                        }
                    }

                    // Uses a separate property set entity from the requirement mapping, so
                    // requirement and test plan keys never collide.
                    final PropertySet propertySet = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.testcase2testplan");

                    if(affected != null) {
                        for (String item : affected) {
                            propertySet.setString(item, newValue);
                            if (startTestPlan) {
                                openIssue(item);
                            }
                        }
                    }
                    String stringOldValue = null;
                    if(oldValue != null){
                        stringOldValue = oldValue.toString();
                    }

                    for (String item:notAffected) {
                        if(StringUtils.isBlank(propertySet.getString(item))){
                            propertySet.setString(item, stringOldValue);
                        }
                    }

                    log.debug("affected testplans: " + affected);
                    log.debug("not affected testplans" + notAffected);

                }catch(JSONException e) {
                    log.error("Error upating issues, can not get test plans list: " + e.getMessage(), e);
                }

            }
        }

        return newValue;
    }

    /**
     * History shows only the "state" member. Non-JSON input or a missing state gives "", and the
     * parse failure is logged at debug level only.
     */
    @Override
    public String getChangelogString(CustomField field, String value) {
        String result = "";
        JSONObject obj = null;

        try{
            obj = new JSONObject(value);
            if(obj.has("state") && obj.getString("state") != null)
                result = obj.getString("state");
        }
        catch (Exception ex){
            log.debug("TC Results not parsed");
        }


        return result;
    }

    /**
     * Always blank, so only the string form above reaches the change history.
     */
    @Override
    public String getChangelogValue(CustomField field, String value) {
        String result = "";
        return result;
    }

    /**
     * No previous value exists here, so unlisted linked issues without an entry are seeded with
     * null. The stored value is the extracted state, not the JSON.
     */
    @Override
    public void createValue(CustomField field, com.atlassian.jira.issue.Issue issue, String value) {
        String newValue = updateIssues(issue, value, null);
        super.createValue(field, issue, newValue);
    }

    /**
     * The old value is read before updateIssues runs, so it is still the previous stored state.
     * The results field is updated before this field is persisted.
     */
    @Override
    public void updateValue(CustomField field, Issue issue, String value) {
        CustomField resultsField = SynapseUtil.getTestCaseResultsField();
        String oldValue = (String) getValueFromIssue(field, issue);
        String newValue = updateIssues(issue, value, oldValue);


        // Skipped when either value is null, for example the first update of an issue created
        // without a value, or when no results field is configured.
        if(resultsField != null && oldValue != null && newValue != null){
            log.debug("TC State Field: old " + oldValue + "new " + newValue);
            // The message is written through the results field's own type, with the old and new
            // states as the two text arguments.
            resultsField.getCustomFieldType().updateValue(resultsField, issue, i18n.getText("com.zalviria.synapse.customfield.testcaseresults.testcaseupdate", oldValue.toString(), newValue.toString()));
        }

        super.updateValue(field, issue, newValue);

    }




    /**
     * Builds the template context. Both bulk edit actions may return early; otherwise the context
     * holds the current value, linked requirement and test plan summaries, and the Bonfire session
     * data.
     */
    @Override
    public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        RequirementTreeService rts = new RequirementTreeService();

        Map velocityParams = super.getVelocityParameters(issue, field, fieldLayoutItem);

        msgErrors.clear();
        // The not-installed text is added at most once per render, because the list was just
        // cleared and then checked with contains.
        SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);

        if (!SynapseUtil.isSynapseConfigured() && (!msgErrors.contains(i18n.getText("com.zalviria.synapse.notInstalled")))) {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
        }

        velocityParams.put("msgErrors", msgErrors);
        velocityParams.put("defaultField", ChangeSynapseTestCaseFactory.getDefaultFieldValue());

        String value = ChangeSynapseTestCaseFactory.getDefaultFieldValue();

        log.debug("ACTION NAME " + ActionContext.getName());

        // The bulk edit form needs only the state options and the bulkEdit flag; no issue data and
        // no "value" are added.
        if("BulkEditDetails".equalsIgnoreCase(ActionContext.getName())){
            velocityParams.put("fields", ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap());
            velocityParams.put("bulkEdit", "1");
            return velocityParams;
        }else if("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName())){
            try {
                String[] inputVal = (String[]) ActionContext.getParameters().get(field.getId());
                if(inputVal != null){
                    String inputValStr = inputVal[0];
                    log.debug("Action value " + inputValStr);

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(inputValStr);
                    } catch (JSONException e) {
                        log.debug("TC State not linked");
                    }
                    // If the parameter is missing or not JSON, no early return happens and the
                    // normal single-issue rendering below runs.
                    if (obj != null) {
                        //Check for State changes
                        String newValue = null;
                        try {
                            if (obj.has("state"))
                                newValue = obj.getString("state");

                        } catch (JSONException e) {
                            log.error("Error upating issues, can not get new state: " + e.getMessage(), e);
                        }

                        if (!ChangeSynapseTestCaseFactory.checkTestCaseState(newValue)) {
                            newValue = ChangeSynapseTestCaseFactory.getDefaultFieldValue();
                        }

                        velocityParams.put("value", newValue);
                        velocityParams.put("bulkEdit", "1");
                        return velocityParams;
                    }
                } else {
                    log.debug("Action value null");
                }
            }catch (Exception e){
                log.error(e);
            }
        }

        // For an existing issue, the value is read from SynapseUtil's test case state field rather
        // than the field argument; new issues show the default.
        if(issue != null && issue.getId() != null) {
            value = (String) issue.getCustomFieldValue(SynapseUtil.getTestCaseStateField());
        }

        velocityParams.put("value", value);
        velocityParams.put("fields", ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap());

        String customDesign = properties.getString("com.zalviria.jira.plugin.synapse.custom.design");
        log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customDesign);
        velocityParams.put("customDesign", customDesign);

        Collection<String> requirements = null;
        if(issue != null && issue.getId() != null) {
            requirements = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getRequirementField());
        }

        if(requirements != null) {
            List<Map<String, String>> issueList = new ArrayList<Map<String, String>>();
            final IssueManager issueManager = JiraComponentCache.getIssueManager2();

            // A sorted copy gives a stable display order; keys that no longer resolve to an issue
            // are skipped.
            List<String> sortedRequirements = new ArrayList<String>(requirements);
            Collections.sort(sortedRequirements);

            SynapseUtil util = new SynapseUtil();

            for (String item : sortedRequirements){
                Issue curIssue = null;
                if(item != null) {

                    curIssue = issueManager.getIssueObject(item);
                }

                if(curIssue != null) {
                    Map<String, String> obj = new HashMap<String, String>();
                    // Keys are passed through removeBadSymbols before reaching the template; the
                    // summary is put as returned.
                    obj.put("key", SynapseUtil.removeBadSymbols(item));
                    obj.put("summary", curIssue.getSummary());
                    obj.put("issueTypeColor", DashboardConfig.getIssueTypeColor(curIssue.getIssueTypeObject().getId()));
                    obj.put("colorKey", util.getClassColorByIssue(curIssue));
                    obj.put("colorInfo", util.getClassColorInfoByIssue(curIssue));
                    issueList.add(obj);
                }
            }

            // "requirements" is only set when at least one key resolved, so an empty section is
            // never passed.
            if (!issueList.isEmpty()) {
                velocityParams.put("requirements", issueList);
            }

        }

        List<Issue> testPlans = null;
        try {
            // Linked test plans are looked up only when subtests are not in use; a search failure
            // is logged and nothing is shown.
            if(issue != null && issue.getId() != null && !SynapseUtil.isUseSubtests()) {
                testPlans = rts.getTestPlans(issue);
            }
        } catch (SearchException e) {
            log.error(e);
        }

        if(testPlans != null && !testPlans.isEmpty()){
            List<Map<String, String>> issueList = new ArrayList<Map<String, String>>();
            SynapseUtil util = new SynapseUtil();

            for(Issue item : testPlans){
                if(item != null) {
                    Map<String, String> obj = new HashMap<String, String>();
                    obj.put("key", SynapseUtil.removeBadSymbols(item.getKey()));
                    obj.put("summary", item.getSummary());
                    obj.put("issueTypeColor", DashboardConfig.getIssueTypeColor(item.getIssueTypeObject().getId()));
                    obj.put("colorKey", util.getClassColorByIssue(item));
                    obj.put("colorInfo", util.getClassColorInfoByIssue(item));
                    issueList.add(obj);
                }
            }

            velocityParams.put("testPlans", issueList);

            // This display flag is only put when there are test plans to show.
            String showTestPlans = properties.getString("com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit");
            log.debug("Get property com.zalviria.jira.plugin.synapse.testcase.show.linked.testplans.on.edit : " + showTestPlans);
            velocityParams.put("showTestPlans", showTestPlans);
        }

        String bonfiremessage = null;
        // Three outcomes: an install prompt, an enable prompt, or, when Bonfire is installed and
        // enabled, a session fetch with no prompt.
        if (!ServiceState.isBonfireInstalled()) {
            bonfiremessage = getI18nBean().getText("com.zalviria.synapse.config.bonfire.installprompt");
        }else if(!ServiceState.isBonfireEnabled()){
            bonfiremessage = getI18nBean().getText("com.zalviria.synapse.config.bonfire.enableprompt");
        }else {

            BonfireSessionFetcher sessionsFetcher = new BonfireSessionFetcher();

            List<TestSessionModel> sessions = null;
            if (issue != null && issue.getId() != null) {
                try {
                    // Any fetch error is logged and leaves sessions null, so nothing is saved and
                    // neither session list is put.
                    sessions = sessionsFetcher .fetchSessions(issue.getId());
                } catch (JSONException e) {
                    log.error(e);
                } catch (ParserConfigurationException e) {
                    log.error(e);
                } catch (SAXException e) {
                    log.error(e);
                } catch (IOException e) {
                    log.error(e);
                }
            }

            List<TestSessionModel> sessionsToStart = new ArrayList<TestSessionModel>();
            List<TestSessionModel> sessionsToComplete = new ArrayList<TestSessionModel>();


            if (sessions != null) {
                for (TestSessionModel i : sessions) {

                    // CREATED sessions can only be started; STARTED and PAUSED sessions go into
                    // both lists; any other status is ignored.
                    if (i.getStatus().equals("CREATED")) {
                        sessionsToStart.add(i);
                    }
                    if (i.getStatus().equals("STARTED")) {
                        sessionsToStart.add(i);
                        sessionsToComplete.add(i);
                    }
                    if (i.getStatus().equals("PAUSED")) {
                        sessionsToStart.add(i);
                        sessionsToComplete.add(i);
                    }
                }

                try {
                    JiraComponentCache.getServiceManager();
                    // The cutoff is one minute before now, so a render at 10:05 cleans records
                    // dated before 10:04.
                    Calendar before = Calendar.getInstance();
                    before.add(Calendar.MINUTE, -1);
                    // Remove all previous session information
                    testSessionService.cleanupSessionsBefore(before.getTime());
                    // Add new sessions refreshed from Bonfire
                    testSessionService.saveSessions(issue.getId(), sessions);

                } catch (Exception ex) {
                    log.error(ex);
                }
            }

            if (!sessionsToStart.isEmpty()) {
                log.debug("Bonfire Test Sessions Start: " + sessionsToStart.size());
                velocityParams.put("testSessionsStart", sessionsToStart);
            }

            if (!sessionsToComplete.isEmpty()) {
                log.debug("Bonfire Test Sessions Complete: " + sessionsToComplete.size());
                velocityParams.put("testSessionsComplete", sessionsToComplete);
            }

            if (issue != null && issue.getId() != null){
                // Project and issue keys are sanitized the same way as the linked issue keys
                // above.
                velocityParams.put("projectKey", SynapseUtil.removeBadSymbols(issue.getProjectObject().getKey()));
                velocityParams.put("issueKey", SynapseUtil.removeBadSymbols(issue.getKey()));
                velocityParams.put("name", ServiceState.getSessionName(issue));
            }
        }

        // Set only when Bonfire is missing or disabled; in that case no session data is added.
        if (bonfiremessage != null) {
            velocityParams.put("bonfiremessage", bonfiremessage);
        }

        return velocityParams;
    }
}

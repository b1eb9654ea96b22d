/*
 * Keeps a test case's steps in two forms: steps submitted as JSON with a "steps" array go to the
 * test-steps service, and a plain-text rendering of them becomes the Jira field value. On create
 * and update, the JSON is passed to the service and the steps are read back. They are then
 * flattened into "Name: … - Description: …" lines and folded into one overall state, which is
 * written to the test case state field of the same issue. For display, the code gathers license
 * and install errors and handles the two bulk-edit actions with state choices. Otherwise it
 * supplies the stored steps JSON or, when there is none, steps suggested by parsing the issue
 * description.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.NotNull;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.util.steps.StepBuilder;
import com.zalviria.jira.plugin.synapse.util.steps.StepsParser;
import com.zalviria.jira.plugin.synapse.ao.model.TestStep;
import com.zalviria.jira.plugin.synapse.ao.service.impl.TestStepsServiceImpl;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

public class TestCaseStepsField extends GenericTextCFType
{

    private static Logger.Log log = JiraComponentCache.getLogger(TestCaseStepsField.class);


    /**
     * Mutable state kept on the field instance across calls: createValue clears it when it
     * rebuilds the steps text, and sets it to the raw JSON when the service returns no steps.
     */
    private String history = new String();

    /**
     * Resolved once, when the field object is built, from the authentication context current at
     * that moment.
     */
    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    private final TestStepsServiceImpl testStepsService;

    public TestCaseStepsField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager, ThirdPartyPluginLicenseStorageManager licenseManager, TestStepsServiceImpl testStepsService)
    {
        super(customFieldValuePersister, genericConfigManager);
        this.licenseManager = licenseManager;
        this.testStepsService = testStepsService;
    }

    /**
     * The changelog value part is left empty; the readable text for history comes from
     * getChangelogString.
     */
    @Override
    public String getChangelogValue(CustomField field, String value)
    {
        return "";
    }

    /**
     * Builds one text line per step from the JSON. A null value gives "", and so does an empty
     * "steps" array. If the text is not JSON, or lacks "steps" or any of
     * name/description/expected, the JSONException is swallowed and the original value is returned
     * unchanged, because value is only reassigned after the loop.
     */
    @Override
    public String getChangelogString(CustomField field, String value)
    {
        JSONObject obj;
        List changeList = new ArrayList();
        try
        {
            log.debug("Value received @ ChangeLogString : " + value);
            if (value != null)
            {
                obj = new JSONObject(value);
                JSONArray jsonArray = obj.getJSONArray("steps");
                if (jsonArray.length() >= 1)
                {
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        // Example: {"steps":[{"name":"Login","description":"Open
                        // page","expected":"Form shown"}]} yields "Name: Login - Description: Open
                        // page - Expected : Form shown\n".
                        changeList.add(""
                                + "Name: " + jsonArray.getJSONObject(i).getString("name") + " - "
                                + "Description: " + jsonArray.getJSONObject(i).getString("description") + " - "
                                + "Expected : " + jsonArray.getJSONObject(i).getString("expected")
                                + "\n");
                    }
                }
            }
            String finalValue = "";
            if (changeList.size() >= 1)
            {

                for (int i = 0; i < changeList.size(); i++)
                {
                    finalValue = finalValue + changeList.get(i);
                }
                value = finalValue;
            } else
            {
                value = "";
            }
        } catch (JSONException e)
        {
        }

        return value;
    }

    @Override
    @NotNull
    protected PersistenceFieldType getDatabaseType()
    {
        // Unlimited text, so a long list of flattened steps fits in the stored value.
        return PersistenceFieldType.TYPE_UNLIMITED_TEXT;
    }

    @Override
    public void createValue(CustomField field, Issue issue, String value)
    {
        if (value != null)
        {
            StepsParser stepsParser = new StepsParser(value);
            List parsedSteps = stepsParser.parse();
            // Nothing is persisted unless the parser finds at least one step; for an empty parse,
            // neither the service nor the superclass is called.
            if (parsedSteps != null && parsedSteps.size() > 0)
            {
                try
                {
                    // The steps are stored first and read back afterwards, so the text and state
                    // below are built from the service's view of the new value rather than from
                    // the raw JSON.
                    testStepsService.storeField(issue.getId(), value);
                    TestStep[] steps = testStepsService.getSteps(issue.getId());
                    if (steps != null)
                    {
                        // From here, value becomes the text form, and that text, not the JSON, is
                        // what super.createValue saves.
                        value = "";
                        history = "";

                        // The overall state starts at "Passed", and each step with a non-blank
                        // state is folded in through compareValues, so the result depends on how
                        // compareValues ranks two states.
                        String currentState = "Passed";

                        boolean isStepStateDefined = false;
                        String stepState = "";

                        for (TestStep step : steps)
                        {
                            value += "Name: " + step.getName();
                            value += " - Description: " + step.getDescription();
                            if (StringUtils.isNotBlank(step.getDescription()) ? false : true)
                            {
                            }
                            value += " - Expected : " + step.getExpected();
                            if (StringUtils.isNotBlank(step.getExpected()) ? false : true)
                            {

                            }
                            // Actual and State parts are appended only when non-blank, e.g. "Name:
                            // A - Description: B - Expected : C - State :Failed\n".
                            if (StringUtils.isNotBlank(step.getActual()))
                            {
                                value += " - Actual :" + step.getActual();
                            }
                            if (StringUtils.isNotBlank(step.getState()))
                            {
                                value += " - State :" + step.getState();
                            }
                            value += "\n";

                            if (StringUtils.isNotBlank(step.getState()))
                            {
                                isStepStateDefined = true;
                                stepState = step.getState();
                                currentState = ChangeSynapseTestCaseFactory.compareValues(currentState, stepState);
                            }
                        }

                        // If no step carried a state, the result is "In Progress", which replaces
                        // the initial "Passed", so a run with no recorded states never comes out
                        // as passed.
                        if (isStepStateDefined == false)
                        {
                            currentState = "In Progress";
                        }

                        // Writes the computed state into a different custom field on the same
                        // issue, as the logged-in user; the issue must be a MutableIssue for the
                        // cast to succeed.
                        CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
                        SynapseUtil.updateIssue((MutableIssue) issue, testCaseStateField, currentState,
                                JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
                    } else
                    {
                        // With no steps returned, value stays the original JSON, and that is what
                        // the superclass saves.
                        history = value;
                    }

                }
                catch (Exception e)
                {
                    // Errors are logged, not rethrown, so super.createValue still runs with
                    // whatever value holds at that point, which may be the JSON or a partly built
                    // text.
                    log.error("Error creating field value: ", e);
                }

                super.createValue(field, issue, value);
            }
        }
    }

    /**
     * Unlike createValue, this stores the raw value in the service before parsing, so even input
     * with no parsable steps reaches the service. An empty parse sends null to the superclass, and
     * the superclass update runs in every case, including a null argument or a caught exception.
     */
    @Override
    public void updateValue(CustomField field, Issue issue, String value)
    {
        if (value != null)
        {
            try
            {
                testStepsService.storeField(issue.getId(), value);

                StepsParser stepsParser = new StepsParser(value);
                List parsedSteps = stepsParser.parse();

                if (parsedSteps != null && parsedSteps.size() > 0)
                {
                    // Same flattening and state fold as in createValue; the text replaces value
                    // before it is saved.
                    TestStep[] steps = testStepsService.getSteps(issue.getId());
                    log.debug("Steps found : " + steps);

                    if (steps != null)
                    {
                        value = "";
                        String currentState = "Passed";
                        boolean isStepStateDefined = false;
                        String stepState = "";

                        for (TestStep step : steps)
                        {
                            value += "Name: " + step.getName();
                            value += " - Description: " + step.getDescription();

                            if (StringUtils.isNotBlank(step.getDescription()) ? false : true)
                            {

                            }

                            value += " - Expected : " + step.getExpected();

                            if (StringUtils.isNotBlank(step.getExpected()) ? false : true)
                            {

                            }
                            if (StringUtils.isNotBlank(step.getActual()))
                            {
                                value += " - Actual :" + step.getActual();
                            }
                            if (StringUtils.isNotBlank(step.getState()))
                            {
                                value += " - State :" + step.getState();
                            }
                            value += "\n";

                            if (StringUtils.isNotBlank(step.getState()))
                            {
                                isStepStateDefined = true;
                                stepState = step.getState();
                                currentState = ChangeSynapseTestCaseFactory.compareValues(currentState, stepState);
                            }
                        }

                        if (isStepStateDefined == false)
                        {
                            currentState = "In Progress";
                        }

                        CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
                        SynapseUtil.updateIssue((MutableIssue) issue, testCaseStateField, currentState,
                                JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
                    }
                } else
                {
                    // No parsable steps means the stored field value is cleared by passing null to
                    // the superclass.
                    value = null;
                }

            }
            catch (Exception e)
            {
                log.error("Error updating field value: ", e);
            }
        }
        super.updateValue(field, issue, value);
    }

    @Override
    public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
    {
        Map params = super.getVelocityParameters(issue, field, fieldLayoutItem);
        List msgErrors = new ArrayList();
        // License problems are appended to msgErrors by the utility call.
        SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);
        // The contains check keeps the not-installed message from appearing twice if the license
        // check already added it.
        if (!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18n.getText("com.zalviria.synapse.notInstalled")))
        {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
        }

        params.put("msgErrors", msgErrors);

        Object fields = null;

        String[] values;

        log.debug("ACTION NAME " + ActionContext.getName());
        // On the bulk-edit form, the template only needs the list of state options and the
        // bulkEdit flag; the method returns before any issue-specific values are added.
        if ("BulkEditDetails".equalsIgnoreCase(ActionContext.getName()))
        {
            fields = ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap();
            params.put("fields", fields);
            params.put("bulkEdit", "1");
            return params;
        } else if ("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName()))
        {
            // On bulk-edit validation, the submitted value is the first request parameter keyed by
            // the field id and is expected to be JSON with a "state" key.
            try
            {
                Map actionParams = ActionContext.getParameters();
                values = (String[]) actionParams.get(field.getId());

                if (values == null)
                {
                    log.debug("Action value null");
                } else
                {
                    String value = values[0];
                    log.debug("Action value " + value);

                    JSONObject valueObject = null;
                    try
                    {
                        // Text that is not JSON leaves valueObject null, so execution falls
                        // through to the ordinary issue branch below instead of returning.
                        valueObject = new JSONObject(value);
                    } catch (JSONException e)
                    {
                        log.debug("TC State not linked");
                    }
                    if (valueObject != null)
                    {
                        String newState = null;
                        try
                        {
                            if (valueObject.has("state"))
                            {
                                newState = valueObject.getString("state");
                            }
                        }
                        catch (JSONException e1)
                        {
                            log.error("Error upating issues, can not get new state: " + e1.getMessage(), e1);
                        }

                        // A missing or unrecognised state, e.g. {"state":"Unknown"} for which
                        // checkTestCaseState is false, is replaced by the default field value.
                        if (!ChangeSynapseTestCaseFactory.checkTestCaseState(newState))
                        {
                            newState = ChangeSynapseTestCaseFactory.getDefaultFieldValue();
                        }

                        params.put("value", newState);
                        params.put("bulkEdit", "1");
                        return params;
                    }
                }

            } catch (Exception e)
            {
                log.error(e);
            }
        }

        // Issue values are added only for a persisted issue; without an id, the params carry only
        // the superclass entries and msgErrors.
        if (issue != null && issue.getId() != null)
        {
            String value = (String) issue.getCustomFieldValue(field);
            params.put("value", value);
            params.put("valueV", value);

            // Each state option map becomes a JSON object with the same keys, and the list is
            // passed to the template as a JSON array string under "states".
            List<Map<String, String>> states = ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap();
            JSONArray jsonStates = new JSONArray();

            for (Map<String, String> stateMap : states)
            {
                JSONObject stateObject = new JSONObject();
                for (Map.Entry<String, String> entry : stateMap.entrySet())
                {
                    try
                    {
                        stateObject.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e)
                    {
                        log.error("", e);
                    }
                }

                jsonStates.put(stateObject);
            }

            params.put("states", jsonStates.toString());

            // Stored steps win: when the service returns an object with a non-empty "steps" array,
            // it is used for both editing and viewing, and the description is not parsed.
            JSONObject fieldObject = testStepsService.getFieldJSON(issue.getId());
            try
            {
                if (fieldObject != null && fieldObject.has("steps") && fieldObject.getJSONArray("steps").length() > 0)
                {
                    params.put("editValue", fieldObject.toString());
                    params.put("viewValue", fieldObject.toString());
                } else
                {
                    String description = issue.getDescription();

                    log.debug("description " + description);

                    // No stored steps: suggest steps parsed from the issue description
                    if (StringUtils.isNotBlank(description))
                    {
                        JSONObject stepsObject = new JSONObject();
                        JSONArray stepsArray = new JSONArray();

                        // Splits on a case-insensitive "step", optional whitespace and one or more
                        // digit-plus-any-character pairs. For example, "Step 1. Open app Step 2.
                        // Log in" gives ["", " Open app ", " Log in"], and the leading blank part
                        // is skipped below.
                        String[] steps = description.split("(?i)(STEP)(\\s)*(\\d.)+");

                        log.debug("Steps from descritption");
                        int stepsNumber = 0;

                        for (String step : steps)
                        {
                            log.debug("Step string " + step);

                            if (StringUtils.isBlank(step))
                            {
                                continue;
                            }

                            stepsNumber++;
                            StepBuilder builder = new StepBuilder();

                            // Because "." does not match a newline, the greedy ".+:" consumes each
                            // line's text up to its last colon, leaving what follows as an
                            // attribute. For example, " Login: enter creds\nExpected: ok" gives
                            // ["", " enter creds\n", " ok"], so the labels themselves are dropped.
                            String[] stepAttributes = step.split(".+:");
                            int i = 1;

                            for (String attr : stepAttributes)
                            {
                                log.debug("Step attribute: " + attr);

                                if (StringUtils.isBlank(attr))
                                {
                                    continue;
                                }

                                // A first non-blank attribute longer than 40 characters is treated
                                // as a description: the name becomes "Step N" from the running
                                // count, and i jumps to 2 so the attribute lands in the
                                // description slot.
                                if (attr.length() > 40 && i == 1)
                                {
                                    builder.setName("Step " + stepsNumber);
                                    i = 2;
                                }

                                // Attributes are assigned by position as name, description,
                                // expected, actual, state. Blank ones do not advance i, and any
                                // after the fifth match no case and are ignored.
                                switch (i)
                                {
                                    case 1: builder.setName(attr); break;
                                    case 2: builder.setDescription(attr); break;
                                    case 3: builder.setExpected(attr); break;
                                    case 4: builder.setActual(attr); break;
                                    case 5: builder.setState(attr); break;
                                }

                                i++;
                            }

                            stepsArray.put(builder.build());
                        }

                        // suggestionValue is set only when the description is non-blank: to the
                        // {"steps":[...]} JSON when at least one step was built, else to "".
                        if (stepsArray.length() > 0)
                        {
                            try
                            {
                                stepsObject.put("steps", stepsArray);
                                params.put("suggestionValue", stepsObject.toString());
                            } catch (JSONException e)
                            {
                                log.debug("Unable to put steps into field object when create suggestion steps from description field");
                            }
                        }
                        else
                        {
                            params.put("suggestionValue", "");
                        }
                    }
                    log.debug("Step field object is null");
                }
            }
            catch (JSONException e)
            {
                log.error("", e);
            }
        }

        return params;
    }
}

/*
 * Serves a JSON API for per-user issue panel configuration: GET and POST both go to doService,
 * which first checks for a logged-in user and a valid license and then dispatches on the "action"
 * parameter. The "init" and "admininit" actions sort the available Synapse custom fields into
 * buckets by panel type and return the matching bucket together with the base and custom field
 * lists and a stored or default configuration. The "restore" action resets a user's configuration,
 * and "save" parses a posted JSON configuration and stores it. Problems are collected in an errors
 * array rather than thrown, and every completed request ends by writing one JSON object that
 * carries that array.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.PanelConfigurationService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class PanelConfigurationServlet extends HttpServlet
{
    private final static long serialVersionUID = 1L;
    /**
     * Log output goes to a logger obtained through JiraComponentCache for this class.
     */
    private final static Log LOG = JiraComponentCache.getLogger(PanelConfigurationServlet.class);
    private final PanelConfigurationService configService;
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

    public PanelConfigurationServlet(PanelConfigurationService configService, ThirdPartyPluginLicenseStorageManager licenseStorageManager)
    {
        // The configuration service is required: Preconditions.checkNotNull throws
        // NullPointerException on null, so construction fails. The license manager is stored
        // unchecked and only handed to the license validation on each request.
        this.configService = Preconditions.checkNotNull(configService);
        this.licenseStorageManager = licenseStorageManager;
    }

    /**
     * A JSONException from doService is only logged. doService writes to the response only as its
     * last step, so in that case no response body is produced.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            doService(request, response);
        }
        catch (JSONException e)
        {
            LOG.error("Incorrect jSon request", e);
        }
    }

    /**
     * POST is handled exactly like GET, so actions and parameters may arrive either as a query
     * string or as form data.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            doService(request, response);
        }
        catch (JSONException e)
        {
            LOG.error("Incorrect jSon request", e);
        }
    }

    /**
     * Builds the reply in one JSON object and writes it at the end. Errors from the user and
     * license checks stop every action from running, but the reply is still sent with those errors
     * listed.
     */
    public void doService(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
    {
        JSONObject result;
        // The user is null when nobody is logged in. That case is recorded as an error, and all
        // actions run only while errors is empty, so the later user.getName() calls in "restore"
        // and "save" only run with a non-null user.
        User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        JSONArray errors = new JSONArray();

        result = new JSONObject();

        if (user == null)
            errors.put("User undefined");

        // The license check is called with a fresh empty list. A failure is both logged and
        // reported to the client.
        if (!SynapseUtil.validateCustomFieldLicense(new ArrayList(), licenseStorageManager))
        {
            LOG.error("License invalid!");
            errors.put("Invalid license!");
        }

        // Only the action name is passed through removeBadSymbols; the configuration text is taken
        // raw because the "save" branch parses it as JSON.
        String action = SynapseUtil.removeBadSymbols(request.getParameter("action"));
        String configuration = request.getParameter("configuration");

        LOG.debug("action: " + action);
        // Entered only when the user and license checks added no error. Errors added inside a
        // branch do not stop that branch.
        if (errors.length() == 0)
        {
            // "init" returns the fields for one panel type plus the configuration stored for the
            // current user.
            if (action.equalsIgnoreCase("init"))
            {
                String panelType = SynapseUtil.removeBadSymbols(request.getParameter("type"));

                // An invalid type is recorded in errors, but the branch still builds its field
                // lists, so the reply carries both.
                if (!SynapseUtil.validatePanelType(panelType))
                    errors.put("Wrong panel type: " + panelType);

                // These three checks fold alias types into one name each, in order. For example,
                // "test_case_coverage_issue_panel" becomes "test_case_issue_panel",
                // "test_plan_issue_panel" becomes "test_plan4tcs_issue_panel", and
                // "test_plan4tps_issue_panel" becomes "test_plan4tcs_issue_panel_subtables". The
                // result of the second check is not matched by the third, so no name is rewritten
                // twice.
                if (panelType.equalsIgnoreCase("test_case_issue_panel") || panelType.equalsIgnoreCase("test_case_coverage_issue_panel"))
                    panelType = "test_case_issue_panel";

                if (panelType.equalsIgnoreCase("test_plan_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel"))
                    panelType = "test_plan4tcs_issue_panel";

                if (panelType.equalsIgnoreCase("test_plan4tps_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables"))
                    panelType = "test_plan4tcs_issue_panel_subtables";

                // There is one bucket each for requirement, defect, test case and test run panels;
                // only one bucket is sent back.
                JSONArray reqFields = new JSONArray();
                JSONArray defFields = new JSONArray();
                JSONArray testFields = new JSONArray();
                JSONArray trFields = new JSONArray();

                // getAvailableCustomFields returns a map whose "synapseFieldResult" and
                // "customFieldResult" entries are lists of field maps. Each field map is read here
                // for its "id".
                List<Map> availableFields = (List) SynapseUtil.getAvailableCustomFields().get("synapseFieldResult");

                // The if/else chain places each field in at most one bucket: the first condition
                // that matches wins. For example, a field whose id equals the test case field's id
                // satisfies the first condition, so it goes into reqFields and is never considered
                // for the later buckets.
                for (Iterator<Map> iterator = availableFields.iterator(); iterator.hasNext();)
                {
                    Map fieldMap = iterator.next();
                    String fieldId = (String) fieldMap.get("id");

                    // REQ Fields
                    if ((SynapseUtil.getParentRequirementField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getParentRequirementField().getId())) ||
                            (SynapseUtil.getTestCaseField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseField().getId())) ||
                            (SynapseUtil.getTestCaseStateField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId())) ||
                            (fieldId.equalsIgnoreCase("111000111") && panelType.equalsIgnoreCase("requirement_issue_panel")))
                    {
                        // Each bucket entry is a JSONObject built from the whole field map, so all
                        // of the map's keys reach the client.
                        reqFields.put(new JSONObject(fieldMap));
                    }
                    else
                        // DEF Fields
                        if ((SynapseUtil.getRequirementField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getRequirementField().getId())) ||
                                (SynapseUtil.getTestCaseField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseField().getId())) ||
                                ((SynapseUtil.getTestCaseStateField() != null) && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId())) && panelType.equalsIgnoreCase("defect_coverage_issue_panel"))
                        {
                            defFields.put(new JSONObject(fieldMap));
                        }
                        else
                            //TEST CASE Fields
                            if (((SynapseUtil.getParentRequirementField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getParentRequirementField().getId()))) ||
                                    ((SynapseUtil.getRequirementField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getRequirementField().getId()))) ||
                                    (fieldId.equalsIgnoreCase("111000111")) ||
                                    ((SynapseUtil.getTestCaseResultsField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseResultsField().getId()))) ||
                                    ((SynapseUtil.getTestCaseStepsField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStepsField().getId()))) ||
                                    ((SynapseUtil.getTestCaseStateField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId()))) ||
                                    ((SynapseUtil.getTestSuiteField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestSuiteField().getId()))) &&
                                            (panelType.equalsIgnoreCase("test_plan4tps_issue_panel") || panelType.equalsIgnoreCase("test_case_issue_panel") || panelType.equalsIgnoreCase("test_case_coverage_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables")))
                            {
                                testFields.put(new JSONObject(fieldMap));
                            }
                            else
                                // TEST RUN Fields
                                if (((SynapseUtil.getTestCaseField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseField().getId()))) ||
                                        (SynapseUtil.getTestRunStateField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestRunStateField().getId())) && (panelType.equalsIgnoreCase("test_plan_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel")))
                                {
                                    trFields.put(new JSONObject(fieldMap));
                                }
                }

                // Picks the bucket by the normalized panel type. Any type not named here gets the
                // full Synapse field list, and this includes a type that failed validation.
                if (panelType.equalsIgnoreCase("test_plan_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel"))
                    result.put("synapseFields", trFields);
                else if (panelType.equalsIgnoreCase("test_plan4tps_issue_panel") || panelType.equalsIgnoreCase("test_case_issue_panel") || panelType.equalsIgnoreCase("test_case_coverage_issue_panel") || panelType.equalsIgnoreCase("test_suite_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables"))
                    result.put("synapseFields", testFields);
                else if (panelType.equalsIgnoreCase("defect_coverage_issue_panel"))
                    result.put("synapseFields", defFields);
                else if (panelType.equalsIgnoreCase("requirement_issue_panel"))
                    result.put("synapseFields", reqFields);
                else
                {
                    // This calls getAvailableCustomFields again and wraps its whole
                    // "synapseFieldResult" list, not a filtered bucket.
                    result.put("synapseFields", new JSONArray((List) SynapseUtil.getAvailableCustomFields().get("synapseFieldResult")));
                }

                // The base Jira fields and the plain custom fields are sent for every panel type.
                result.put("baseFields", new JSONArray(SynapseUtil.getAvailableBaseJiraFields()));
                result.put("customFields", new JSONArray((List) SynapseUtil.getAvailableCustomFields().get("customFieldResult")));

                // The service gets the normalized type and the same errors array. Anything it
                // appends shows up in the reply, because errors is added to result only after all
                // actions have run.
                result.put("configuration", configService.getConfigurationJSON(user, panelType, errors));
            }

            else if (action.equalsIgnoreCase("restore"))
            {
                // "restore" reads and validates the type the same way as "init", but does no alias
                // folding.
                String panelType = SynapseUtil.removeBadSymbols(request.getParameter("type"));

                if (!SynapseUtil.validatePanelType(panelType))
                    errors.put("Wrong panel type: " + panelType);

                // The user's configuration is reset for the type exactly as sent, under the user's
                // name.
                configService.restoreDefault(user.getName(), panelType);
            }

            else if (action.equalsIgnoreCase("admininit"))
            {
                // "admininit" builds the same buckets as "init", but it uses the panel type as
                // sent, without alias folding. So, for example, "test_plan_issue_panel" selects
                // trFields directly below.
                String panelType = SynapseUtil.removeBadSymbols(request.getParameter("type"));

                if (!SynapseUtil.validatePanelType(panelType))
                    errors.put("Wrong panel type: " + panelType);

                JSONArray reqFields = new JSONArray();
                JSONArray defFields = new JSONArray();
                JSONArray testFields = new JSONArray();
                JSONArray trFields = new JSONArray();

                // Field metadata is fetched fresh for each request here as well.
                List<Map> availableFields = (List) SynapseUtil.getAvailableCustomFields().get("synapseFieldResult");

                for (Iterator<Map> iterator = availableFields.iterator(); iterator.hasNext();)
                {
                    Map fieldMap = iterator.next();
                    String fieldId = (String) fieldMap.get("id");

                    // REQ Fields
                    if ((SynapseUtil.getParentRequirementField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getParentRequirementField().getId())) ||
                            (SynapseUtil.getTestCaseField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseField().getId())) ||
                            (SynapseUtil.getTestCaseStateField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId())) ||
                            (fieldId.equalsIgnoreCase("111000111") && panelType.equalsIgnoreCase("requirement_issue_panel")))
                    {
                        reqFields.put(new JSONObject(fieldMap));
                    }
                    else
                        // DEF Fields
                        if ((SynapseUtil.getRequirementField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getRequirementField().getId())) ||
                                (SynapseUtil.getTestCaseField() != null && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseField().getId())) ||
                                ((SynapseUtil.getTestCaseStateField() != null) && fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId())) && panelType.equalsIgnoreCase("defect_coverage_issue_panel"))
                        {
                            defFields.put(new JSONObject(fieldMap));
                        }
                        else
                            //TEST CASE Fields
                            if (((SynapseUtil.getParentRequirementField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getParentRequirementField().getId()))) ||
                                    ((SynapseUtil.getRequirementField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getRequirementField().getId()))) ||
                                    (fieldId.equalsIgnoreCase("111000111")) ||
                                    ((SynapseUtil.getTestCaseResultsField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseResultsField().getId()))) ||
                                    ((SynapseUtil.getTestCaseStepsField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStepsField().getId()))) ||
                                    ((SynapseUtil.getTestCaseStateField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseStateField().getId()))) ||
                                    ((SynapseUtil.getTestSuiteField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestSuiteField().getId()))) &&
                                            (panelType.equalsIgnoreCase("test_plan4tps_issue_panel") || panelType.equalsIgnoreCase("test_case_issue_panel") || panelType.equalsIgnoreCase("test_case_coverage_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables")))
                            {
                                testFields.put(new JSONObject(fieldMap));
                            }
                            else
                                // TEST RUN Fields
                                if (((SynapseUtil.getTestCaseField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestCaseField().getId()))) ||
                                        (SynapseUtil.getTestRunStateField() != null) && (fieldId.equalsIgnoreCase(SynapseUtil.getTestRunStateField().getId())) && (panelType.equalsIgnoreCase("test_plan_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel")))
                                {
                                    trFields.put(new JSONObject(fieldMap));
                                }
                }

                // The same bucket selection as in "init", applied to the type as sent.
                if (panelType.equalsIgnoreCase("test_plan_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel"))
                    result.put("synapseFields", trFields);
                else if (panelType.equalsIgnoreCase("test_plan4tps_issue_panel") || panelType.equalsIgnoreCase("test_case_issue_panel") || panelType.equalsIgnoreCase("test_case_coverage_issue_panel") || panelType.equalsIgnoreCase("test_suite_issue_panel") || panelType.equalsIgnoreCase("test_plan4tcs_issue_panel_subtables"))
                    result.put("synapseFields", testFields);
                else if (panelType.equalsIgnoreCase("defect_coverage_issue_panel"))
                    result.put("synapseFields", defFields);
                else if (panelType.equalsIgnoreCase("requirement_issue_panel"))
                    result.put("synapseFields", reqFields);
                else
                {
                    // The fallback again sends the complete Synapse field list.
                    result.put("synapseFields", new JSONArray((List) SynapseUtil.getAvailableCustomFields().get("synapseFieldResult")));
                }

                // The base and custom field lists do not depend on the panel type.
                result.put("baseFields", new JSONArray(SynapseUtil.getAvailableBaseJiraFields()));
                result.put("customFields", new JSONArray((List) SynapseUtil.getAvailableCustomFields().get("customFieldResult")));

                // Returns the default configuration for the type rather than the user's own,
                // passing false as the last argument.
                result.put("configuration", configService.getDefaultConfigJSON(panelType, errors, user, false));
            }

            else if (action.equalsIgnoreCase("save"))
            {
                // проверка на наличие конфигурации
                if (StringUtils.isNotBlank(configuration))
                {
                    // Starts as an empty object so that a parse failure still leaves something to
                    // query. Each missing key then adds its own error; for example, the input
                    // "abc" yields "Configuration format invalid", "Panel type not set", "Fields
                    // not set" and "Configuration not set".
                    JSONObject conf = new JSONObject();

                    // разбираем конфигурацию в json
                    try
                    {
                        // Any exception from parsing is caught here, so malformed text never
                        // escapes as a JSONException.
                        conf = new JSONObject(configuration);
                    }
                    catch (Exception e)
                    {
                        errors.put("Configuration format invalid");
                    }

                    String panelType = null;
                    JSONArray fields = null;

                    // извлекаем панельный тип
                    if (conf.has("type"))
                    {
                        // getString can throw JSONException if "type" is present but holds no
                        // usable value. That exception propagates to doGet/doPost, and no reply is
                        // written.
                        panelType = conf.getString("type");
                    }
                    else
                    {
                        errors.put("Panel type not set");
                    }

                    // извлекаем поля
                    if (conf.has("fields"))
                    {
                        // getJSONArray throws JSONException when "fields" is not an array, with
                        // the same no-reply outcome.
                        fields = conf.getJSONArray("fields");
                    }
                    else
                    {
                        errors.put("Fields not set");
                    }

                    // The id -1 is never stored, because a missing "id" also adds an error. Saving
                    // happens only when errors is still empty: the fields array is serialized back
                    // to a JSON string and stored under the user's name, panel type and id.
                    int id = -1;

                    // извлекаем идентификатор конфигурации
                    if (conf.has("id"))
                    {
                        // A non-numeric "id" makes getInt throw JSONException, which ends the
                        // request without a reply.
                        id = conf.getInt("id");
                    }
                    else
                    {
                        errors.put("Configuration not set");
                    }

                    // сверяем тип
                    if (!SynapseUtil.validatePanelType(panelType))
                        errors.put("Wrong panel type in configuration: " + panelType);

                    // сверяем поля
                    if (fields == null || fields.length() == 0)
                        errors.put("Fields undefined");

                    // если ошибок нет, выполняем сохранение конфигурации
                    if (errors.length() == 0)
                        configService.store(user.getName(), panelType, fields.toString(), id);
                }
                else
                    errors.put("Configuration not set");
            }
        }

        // The errors array is always present, possibly empty, so clients can test its length to
        // detect success.
        result.put("errors", errors);

        // The charset is set before getWriter is called, which the servlet API needs for the
        // writer to use UTF-8.
        response.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter out = response.getWriter();

        // The complete reply is logged at debug level before it is written.
        LOG.debug("Send response " + result.toString());
        out.write(result.toString());
    }

    /**
     * Casts any object to a raw List without a check, throwing ClassCastException for a non-list.
     * A null argument is returned as null.
     */
    public static List cast(Object o)
    {
        return (List) o;
    }
}

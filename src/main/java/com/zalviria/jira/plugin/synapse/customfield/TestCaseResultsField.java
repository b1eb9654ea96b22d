/*
 * Stores test case results in a text-area custom field as an appended HTML log. On create or
 * update, a user with EDIT_ISSUE permission sends either JSON with "text" and an optional "clear"
 * flag, or plain text. The value is turned into an entry: a header with time, user and fix
 * versions, followed by the escaped text. The raw text is also copied to each linked test run that
 * is not closed. The entry is appended to the stored value, or replaces it when clearing is
 * allowed. Rendering collects permission, license and install errors in the shared `msgErrors`
 * list and sets flags for bulk edit and clearing.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.StringConverter;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.RequirementCoverageQueries;
import com.opensymphony.module.propertyset.PropertySet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

public class TestCaseResultsField extends TextAreaCFType
{

    /**
     * This list is per instance and is shared across calls: `createValue` and `updateValue` add to
     * it, and `getVelocityParameters` clears it and passes it to the template.
     */
    private List msgErrors = new ArrayList();

    /**
     * This helper is fetched once when the field is constructed and is used only for the error
     * messages; `getUpdateInfo` fetches its own helper on each call.
     */
    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

    /**
     * Returns the localized "none" text when fix versions are null or empty. Otherwise the first
     * entry is the version name, and each later entry is appended as ", " plus the Version's
     * string form. Bad symbols are removed from the whole result.
     */
    private String getFixVersionList(Issue issue, I18nHelper i18n)
    {
        String resultString = i18n.getText("common.words.none");

        if (issue.getFixVersions() != null)
        {
            boolean first = true;
            for (final Iterator i = issue.getFixVersions().iterator(); i.hasNext();)
            {
                final Version version = (Version) i.next();
                if (first)
                {
                    resultString = version.getName();
                    first = false;
                }
                else
                {
                    resultString += ", " + version;
                }
            }
        }

        return SynapseUtil.removeBadSymbols(resultString);
    }

    /**
     * This is passed to `SynapseUtil.validateCustomFieldLicense` when the field is rendered.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    public TestCaseResultsField(final CustomFieldValuePersister customFieldValuePersister, final StringConverter sc,
            final GenericConfigManager gcm, final ThirdPartyPluginLicenseStorageManager licenseManager)
    {
        super(customFieldValuePersister, sc, gcm);
        this.licenseManager = licenseManager;
    }

    /**
     * Returning false means no renderer is applied to the stored value.
     */
    public boolean isRenderable()
    {
        return false;
    }

    private static Logger.Log log = JiraComponentCache.getLogger(TestCaseResultsField.class);

    /**
     * Any value that does not parse as JSON, including plain text or null, yields an empty string,
     * as does JSON without "text".
     */
    @Override
    public String getChangelogString(CustomField field, String value)
    {

        try
        {
            JSONObject json = new JSONObject(value);
            if (json.has("text") && json.getString("text") != null)
            {
                return json.getString("text");
            }
            else
            {
                return "";
            }
        }
        catch (Exception e)
        {
            log.debug("TC Results not parsed");
            return "";
        }
    }

    /**
     * Always returns an empty string.
     */
    @Override
    public String getChangelogValue(CustomField field, String value)
    {
        return "";
    }

    /**
     * Test runs whose status name equals the closed status are skipped. For the others, the text
     * is stored in the run's property set, keyed by this test case's issue key. Failures are only
     * logged, so the field value is still saved.
     */
    private void updateTestRuns(Issue issue, String testRun)
    {
        // Now update the data on the appropriate Test Runs.

        // Get issues from links
        try
        {
            List linkedIssues = RequirementCoverageQueries.getTestRunsForTestCase(issue);

            for (Iterator iterator = linkedIssues.iterator(); iterator.hasNext();)
            {
                Issue testRunIssue = (Issue) iterator.next();
                if (testRunIssue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
                    continue;
                PropertySet ofbizProperty = SynapseUtil.getPropertySetForId(testRunIssue.getId(),
                        "com.zalviria.synapse.testrundataresults");
                ofbizProperty.setText(SynapseUtil.removeBadSymbols(issue.getKey()), testRun);
            }
        }
        catch (Exception e)
        {
            log.error("Cannot update test plans", e);
        }
    }

    /**
     * Returns the string to store. A null or empty value keeps the existing value. Whitespace-only
     * text gives null when clearing and otherwise keeps the existing value. Any other text
     * produces a new entry that replaces the value when clearing, or is appended after the
     * existing value.
     */
    private String getUpdateInfo(CustomField field, Object value, Issue issue)
    {

        log.debug("TC Results update value " + value);

        if (value == null || value.toString().equals(""))
        {
            return buildValue(field, value, issue);
        }

        boolean clear = false;

        String text = "";
        try
        {
            JSONObject json = new JSONObject(value.toString());
            // Clearing needs "clear" equal to "1" and global or project admin permission; without
            // that permission the flag is silently ignored.
            if (json.has("clear") && json.getString("clear") != null && json.getString("clear").equals("1") && hasPermissionToClear(issue))
            {
                clear = true;
                log.debug("clear from json");
            }
            if (json.has("text") && json.getString("text") != null)
            {
                text = SynapseUtil.filterSQL(json.getString("text"));
                log.debug("text from json: " + text);
            }
            
            // Only the JSON path gets this replacement and `filterSQL`; plain-text input is used
            // exactly as received.
            text = text.replaceAll("Cant Test", "Can't Test"); // Fix Cant Test to Can't Test
            log.debug("finish parse json");
        }
        catch (Exception e)
        {
            log.debug("Test Case Results got simple text value");
            text = value.toString();
        }

        if (StringUtils.isEmpty(text.trim()))
        {
            if (clear)
            {
                return null;
            }
            else
            {
                return this.buildValue(field, text, issue);
            }
        }

        // Linked test runs get the trimmed raw text, without the HTML header or escaping.
        updateTestRuns(issue, text.trim());

        I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
        String result = "";

        // Display name
        final User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        String userName = null;
        if (user == null)
        {
            userName = i18n.getText("com.zalviria.synapse.customfield.testcaseresults.anonymous");
        }
        else
        {
            // The display name and user name are each passed through `removeBadSymbols` with a
            // limit of 250 before being combined as "Name(login)".
            userName = SynapseUtil.removeBadSymbols(user.getDisplayName(), 250) + "(" + SynapseUtil.removeBadSymbols(user.getName(), 250) + ")";
        }

        // Build header

        result += "<div style='font-size: smaller'>";
        // This header div is also the marker that `updateValue` looks for in order to reject
        // values that are already built.
        result += i18n.getText("com.zalviria.synapse.customfield.testcaseresults.header",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), userName, this.getFixVersionList(issue, i18n));
        result += "</div>";
        // Only the user's text is HTML-escaped; the header comes from the localized message and
        // the cleaned names.
        result += StringEscapeUtils.escapeHtml(text);

        if (clear)
        {
            return result;
        }
        else
        {
            return this.buildValue(field, result, issue);
        }
    }

    /**
     * Appends a non-empty new entry after the stored value, separated by two line breaks. For
     * example, stored "A" and new "B" give "A<br/><br/>B". With nothing stored, the new value is
     * returned alone; with a null or empty new value, the stored value is returned unchanged.
     */
    private String buildValue(CustomField field, Object newValue, Issue issue)
    {
        String value = (String) getValueFromIssue(field, issue);

        if (newValue != null && !newValue.equals(""))
        {
            if (value != null)
            {
                return value + "<br/><br/>" + newValue;
            }
            else
            {
                return (String) newValue;
            }
        }

        return value;
    }

    @Override
    public void createValue(CustomField field, Issue issue, String value)
    {
        log.debug("TC Results create value for issue " + issue.getKey());
        log.debug("TC Results create value. User " + JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
        // Without EDIT_ISSUE permission, an error is recorded for the next render and nothing is
        // written.
        if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(),
                JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
        {
            msgErrors.add(i18n.getText("com.zalviria.synapse.permission.field.error"));
            return;
        }
        else
        {
            value = getUpdateInfo(field, value, issue);
            super.createValue(field, issue, value);
        }
    }

    @Override
    public void updateValue(CustomField field, Issue issue, String value)
    {
        log.debug("TC Results update value >>>>>>>" + value);
        // A value that already contains the header div is a built entry. It is ignored rather than
        // wrapped in a second header and appended again.
        if (StringUtils.contains(value, "<div style='font-size: smaller'>"))
        {
            log.debug("False update detected. Quit");
            return;
        }
        log.debug("TC Results update value for issue " + issue.getKey());
        log.debug("TC Results update value. User " + JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
        if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(),
                JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
        {
            msgErrors.add(i18n.getText("com.zalviria.synapse.permission.field.error"));
        }
        else
        {

            value = getUpdateInfo(field, value, issue);

            log.debug("Call super update value: " + value);

            super.updateValue(field, issue, value);
        }
        log.debug("TC Results update value <<<<<<<");
    }

    /**
     * Grants clearing to global administrators, or to project administrators of the issue's
     * project; a null issue leaves only the global admin check.
     */
    private boolean hasPermissionToClear(Issue issue)
    {
        if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.ADMINISTER,
                JiraComponentCache.getJiraAuthenticationContext2().getUser())
                && (issue == null || !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.PROJECT_ADMIN,
                        issue.getProjectObject(), JiraComponentCache.getJiraAuthenticationContext2().getUser())))
            return false;
        return true;
    }

    /**
     * Only global administrators pass; this stricter check drives the "permissionPass" flag on the
     * bulk edit screens.
     */
    private boolean hasPermissionToClearAdminOnly()
    {
        if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.ADMINISTER,
                JiraComponentCache.getJiraAuthenticationContext2().getUser()))
            return false;
        return true;
    }

    @Override
    public Map getVelocityParameters(Issue issue, CustomField field,
                                     FieldLayoutItem fieldLayoutItem)
    {
        Map map = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // Errors from earlier calls are dropped, so the list holds only what this render finds.
        msgErrors.clear();
        log.debug("TC Results get velocity params for issue " + issue.getKey());
        log.debug("TC Results get velocity params. User " + JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser().getName());
        if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE,
                issue.getProjectObject(), JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
        {
            msgErrors.add(i18n.getText("com.zalviria.synapse.permission.field.error"));
        }

        SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);
        // The not-installed message is added only if the list does not already contain it.
        if (!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18n.getText("com.zalviria.synapse.notInstalled")))
        {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
        }

        map.put("msgErrors", msgErrors);

        log.debug("ACTION NAME " + ActionContext.getName());
        // On the bulk edit form, only flags are set and the method returns before the per-issue
        // clear check below.
        if ("BulkEditDetails".equalsIgnoreCase(ActionContext.getName()))
        {
            // When we are doing a bulk edit, we return if they have permission
            // to clear or not
            map.put("bulkEdit", "1");

            if (this.hasPermissionToClearAdminOnly())
            {
                map.put("permissionPass", "1");
            }
            // Nothing else is needed here, so return right away
            return map;
        }

        if ("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName()))
        {
            try
            {
                // We are validating the bulk edit
                if (this.hasPermissionToClearAdminOnly())
                {
                    map.put("permissionPass", "1");
                }

                // The submitted field value is read from the request parameters under the field
                // id, and only the first element is used. A missing parameter, or a value that is
                // not JSON, returns the map without "text".
                String[] valueArr = (String[]) ActionContext.getParameters().get(field.getId());

                if (valueArr == null)
                {
                    log.debug("Action value null");
                    return map;
                }

                String value = valueArr[0];
                log.debug("Action value " + value);

                JSONObject json = null;
                try
                {
                    json = new JSONObject(value);
                }
                catch (JSONException e)
                {
                    log.debug("TC State not linked");
                }

                if (json == null)
                {
                    return map;
                }

                String text = null;
                boolean clear = false;

                try
                {
                    if (json.has("text"))
                    {
                        text = json.getString("text");
                    }
                    // Here "clear" uses the issue-level check, so project admins pass, while
                    // "permissionPass" above needs global admin.
                    if (json.has("clear") && json.getString("clear") != null && json.getString("clear").equals("1") && this.hasPermissionToClear(issue))
                    {
                        clear = true;
                        log.debug("clear from json");
                    }
                }
                catch (JSONException e)
                {
                    log.error("Error upating issues, can not get new state: " + e.getMessage(), e);
                }

                map.put("text", text);

                if (clear)
                {
                    map.put("clear", "1");
                }

                map.put("bulkEdit", "1");

            }

            catch (Exception e)
            {
                // Any other failure while reading the bulk edit input is logged, and the map built
                // so far is returned.
                log.error(e);
            }
            return map;
        }

        // On ordinary view and edit, global or project admins get "permissionPass".
        if (this.hasPermissionToClear(issue))
        {
            map.put("permissionPass", "1");
        }

        return map;

    }
};

/*
 * Returns one page of requirement issues as JSON for a requirement-picker custom field. GET and
 * POST both go to doService, which sanitizes the request parameters, checks edit permission on the
 * project, the parent issue and the edited issue, and checks the license. If nothing failed, it
 * searches either the top-level requirements (parent "root") or the children of a parent issue,
 * choosing the search by which requirement field customFieldId names and paging with a configured
 * limit. Each found issue becomes a JSON entry with its key, summary, child flag, level, state and
 * type colour; for the requirement field, select options are also created. When any check fails,
 * only the errors are returned.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class RequirementEditServlet extends HttpServlet
{
    private final static long serialVersionUID = 1L;
    /**
     * PanelConfigurationServlet.class is passed here, so this servlet's messages appear under that
     * class's logger name.
     */
    private final static Log LOG = JiraComponentCache.getLogger(PanelConfigurationServlet.class);
    /**
     * Stored unchecked and used only for the per-request license validation.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

    public RequirementEditServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager)
    {
        this.licenseStorageManager = licenseStorageManager;
    }

    /**
     * A JSONException is logged and nothing is written, since doService writes its reply only at
     * the end.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            doService(request, response);
        }
        catch (JSONException e)
        {
            LOG.error("Json exception on test case servlet request", e);
        }
    }

    /**
     * POST behaves exactly like GET.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            doService(request, response);
        }
        catch (JSONException e)
        {
            LOG.error("Json exception on test case servlet request", e);
        }
    }

    /**
     * Collects errors instead of throwing them. With no errors the reply has "issues" and possibly
     * "pages"; otherwise it has only "errors".
     */
    public void doService(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
    {
        // Both helpers are created per request; the SynapseUtil instance is needed only for
        // getParentList.
        RequirementSearch requirementSearch = new RequirementSearch();
        SynapseUtil util = new SynapseUtil();
        // The page and project ids are reduced to digits, and the remaining parameters go through
        // removeBadSymbols.
        String pageId = SynapseUtil.filterNonDigits(request.getParameter("pageId"));
        String key = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
        String parentId = SynapseUtil.removeBadSymbols(request.getParameter("parentKey"));
        String projectId = SynapseUtil.filterNonDigits(request.getParameter("projectId"));
        String issueTypeId = SynapseUtil.removeBadSymbols(request.getParameter("issueTypeId"));
        JSONObject result = new JSONObject();
        JSONArray errors = new JSONArray();      
        String customFieldId = SynapseUtil.removeBadSymbols(request.getParameter("customFieldId"));

        LOG.debug("Got data from request: pageId=" + pageId + "; issueKey=" + key + "; parentKey=" + parentId + "; projectId=" + projectId + "; issueTypeId=" + issueTypeId + "; customFieldId=" + customFieldId);

        // issueKey is the only optional parameter. When it is blank, option creation below uses
        // the project and issue type instead of an issue.
        if (StringUtils.isBlank(pageId) || StringUtils.isBlank(parentId) || StringUtils.isBlank(projectId) || StringUtils.isBlank(issueTypeId) || StringUtils.isBlank(customFieldId))
        {
            LOG.error("Not all parameters!");
            errors.put("Not all parameters!");
        }

        // Either lookup may return null, and each permission check below skips a null object.
        Project project = JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(projectId));
        IssueType issueType = JiraComponentCache.getConstantsManager2().getIssueTypeObject(issueTypeId);

        // check the logged-in user's permission on the project
        if (project != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
        {
            LOG.error("No permission!");
            errors.put("Not permission!");
        }

        // check the logged-in user's permission on the parent issue
        if (StringUtils.isNotBlank(parentId) && !parentId.equals("root"))
        {
            MutableIssue parentIssue = JiraComponentCache.getIssueManager2().getIssueObject(parentId);
            if (parentIssue != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, parentIssue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
            {
                LOG.error("No permission!");
                errors.put("Not permission!");
            }
        }

        // check the logged-in user's permission on the issue from the request
        if (StringUtils.isNotBlank(key))
        {
            MutableIssue requestIssue = JiraComponentCache.getIssueManager2().getIssueObject(key);
            if (requestIssue != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, requestIssue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()))
            {
                LOG.error("No permission!");
                errors.put("Not permission!");
            }
        }

        // The license check runs with a fresh empty list, just as in the configuration servlet.
        if (!SynapseUtil.validateCustomFieldLicense(new ArrayList(), licenseStorageManager))
        {
            LOG.error("License invalid!");
            errors.put("Invalid license!");
        }

        Map issuesMap = null;

        if (errors.length() == 0)
        {
            // With parent "root", the top-level requirements of the project are searched;
            // otherwise the children of the parent issue are searched.
            if (parentId.equals("root"))
            {
                try
                {
                    if (SynapseUtil.getRequirementField().getId().equals(customFieldId))
                    {
                        // The offset is pageId times the configured limit, and the count is the
                        // limit. For example, pageId "2" with a limit of 20 asks for 20 issues
                        // starting at 40. If customFieldId matches neither field, issuesMap stays
                        // null and an empty issues array is returned.
                        issuesMap = requirementSearch.getRootRequirements(project, Integer.valueOf(pageId) * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"));
                    }
                    else if (SynapseUtil.getParentRequirementField().getId().equals(customFieldId))
                    {
                        // The parent-requirement variant also receives the request's issue key.
                        issuesMap = requirementSearch.getRootRequirementsByParentReq(project, Integer.valueOf(pageId) * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"), key, DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"));
                    }
                }
                catch (SearchException ex)
                {
                    LOG.error(ex);
                }
            }
            else
            {
                // The parent is looked up by the key sent in parentKey.
                MutableIssue parentTask = JiraComponentCache.getIssueManager2().getIssueObject(parentId);
                try
                {
                    if (SynapseUtil.getRequirementField().getId().equals(customFieldId))
                    {
                        issuesMap = requirementSearch.getChildRequirements(parentTask, Integer.valueOf(pageId) * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"), DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"));
                    }
                    else if (SynapseUtil.getParentRequirementField().getId().equals(customFieldId))
                    {
                        // As with the root search, the parent-requirement case passes the
                        // request's key along with the paging values.
                        issuesMap = requirementSearch.getChildRequirementsExcluding(parentTask, Integer.valueOf(pageId) * DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"), key, DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field"));
                    }
                }
                catch (SearchException e)
                {
                    LOG.error(e);
                }
                catch (NumberFormatException e)
                {
                    // A pageId that Integer.valueOf cannot parse is caught only in this child
                    // branch. It leaves issuesMap null.
                    LOG.error(e);
                }
            }

            List issues = null;

            // The search result map may carry "issues" (a list of Issue) and "pages". Either one
            // can be absent.
            if (issuesMap != null)
            {
                Object list = null;
                if ((list = issuesMap.get("issues")) != null)
                {
                    issues = (List) list;
                }

                Object pages = null;
                if ((pages = issuesMap.get("pages")) != null)
                {
                    // The page count is sent as a string.
                    result.put("pages", pages.toString());
                }
            }

            JSONArray issuesJSON = new JSONArray();
            JSONObject issueJSON = null;

            // ***** IF LIST OF REQUIREMENTS IS PRESENT
            if (issues != null)
            {
                // ***** Issue from the request, used when creating select options
                MutableIssue currentIssue = null;

                // ***** Auxiliary objects
                Option selectOption = null;

                // Every issue from the search becomes one JSON entry, in the order the search
                // returned them.
                for (int i = 0; i < issues.size(); i++)
                {
                    issueJSON = new JSONObject();

                    // ***** IF PROCESS REQ CUSTOM FIELD
                    if (SynapseUtil.getRequirementField().getId().equals(customFieldId))
                    {
                        currentIssue = null;

                        if (StringUtils.isNotBlank(key))
                        {
                            // The requested issue is looked up again on every pass of the loop.
                            currentIssue = JiraComponentCache.getIssueManager2().getIssueObject(key);
                        }

                        selectOption = null;

                        // ***** TRY TO CREATE OPTION, THEN GET IT
                        if (currentIssue != null)
                        {
                            // getOption is called only when createOption returns true. If either
                            // step fails, the entry has no "id".
                            if (SynapseUtil.createOption(SynapseUtil.getRequirementField(), currentIssue, ((Issue) issues.get(i)).getKey()))
                                selectOption = SynapseUtil.getOption(SynapseUtil.getRequirementField(), currentIssue, ((Issue) issues.get(i)).getKey());
                            if (selectOption != null)
                            {
                                issueJSON.put("id", selectOption.getOptionId());
                            }
                        }
                        else
                        {
                            // Without an issue, options are created in the project and issue-type
                            // context, which needs both to have been found.
                            if (issueType != null && project != null)
                            {
                                if (SynapseUtil.createOption(SynapseUtil.getRequirementField(), project, issueType, ((Issue) issues.get(i)).getKey()))
                                    selectOption = SynapseUtil.getOption(SynapseUtil.getRequirementField(), project, issueType, ((Issue) issues.get(i)).getKey());
                                if (selectOption != null)
                                {
                                    issueJSON.put("id", selectOption.getOptionId());
                                }
                            }
                        }
                    }

                    // The key and summary are always present, even when no option id could be set.
                    issueJSON.put("key", ((Issue) issues.get(i)).getKey());
                    issueJSON.put("summary", ((Issue) issues.get(i)).getSummary());

                    try
                    {
                        // The request's key is passed to the child check only for the
                        // parent-requirement field; the requirement field passes null.
                        if (SynapseUtil.getParentRequirementField().getId().equals(customFieldId))
                            issueJSON.put("isExistsChilds", requirementSearch.hasChildRequirements((Issue) issues.get(i), key));
                        else
                            issueJSON.put("isExistsChilds", requirementSearch.hasChildRequirements((Issue) issues.get(i), null));
                    }
                    catch (SearchException e)
                    {
                        // A failed child check is logged, and the entry is sent without
                        // "isExistsChilds".
                        LOG.error(e);
                    }

                    // The level is the size of the list that getParentList returns for the issue.
                    issueJSON.put("level", util.getParentList((Issue) issues.get(i)).size());

                    issueJSON.put("state", SynapseUtil.getTestCaseStateForIssue((Issue) issues.get(i)));
                    // The colour is looked up in DashboardConfig by the issue's type id.
                    issueJSON.put("issuetypecolor", DashboardConfig.getIssueTypeColor(((Issue) issues.get(i)).getIssueTypeObject().getId()));

                    issuesJSON.put(issueJSON);
                }
            }

            // "issues" is always set on this path, as an empty array when the search returned
            // nothing.
            result.put("issues", issuesJSON);
        }
        else
        {
            result.put("errors", errors);
        }

        // The charset is set before getWriter so the writer encodes the reply as UTF-8.
        response.setContentType("plain/text; charset=\"utf-8\"");
        PrintWriter out = response.getWriter();
        out.write(result.toString());
    }
}

/*
 * Builds the JSON model behind several issue panels and writes it as the response body. Both GET
 * and POST go through doService, which scrubs the query parameters, checks the license and, for
 * issue-bound panels, login and browse permission, then dispatches on panelType and action to one
 * fill method. Every fill method writes into one shared JSONObject whose "errors" array is created
 * first and appended to along the way, so later steps can test whether earlier checks failed. Page
 * limits are parsed per request and stored per panel type and user through PanelPrefsService.
 * Closed test plans are shown from snapshots instead of live issues, and the plan's property set
 * decides whether the legacy or the current snapshot service is used.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.TestCaseSnapshotService;
import com.zalviria.jira.plugin.synapse.ao.service.PanelConfigurationService;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.impl.PanelJsonBuilder;
import com.zalviria.jira.plugin.synapse.service.impl.PanelPrefsService;
import com.zalviria.jira.plugin.synapse.service.PanelService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.SnapshotPanelService;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.IssueComparators;
import com.zalviria.jira.plugin.synapse.service.RequirementTreeService;
import com.google.common.base.Preconditions;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * One instance serves every request. Its service references are fixed in the constructor, and the
 * helper fields below are resolved once when the instance is built, not per request. Request state
 * lives only in local variables and the per-request model.
 */
public class CustomizableTestPlanPanelServlet extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    /**
     * JSON keys shared by the action, filter and option entries the client reads. An action is
     * {id, name} and a filter is {id, name, options}, where each option is itself {id, name}.
     */
    private static final String NAME_KEY = "name";
    private static final String ID_KEY = "id";
    private static final String OPTIONS_KEY = "options";
    private static final Logger.Log LOG = JiraComponentCache.getLogger(CustomizableTestPlanPanelServlet.class);
    /**
     * Read for the custom design value put into every list model. fillTestPlanPanel also uses it
     * to store each user's last chosen test plan state.
     */
    private ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();
    /**
     * Supplies the column definitions, as a JSONArray of field objects, for a user and a panel
     * type. The constructor rejects a null value.
     */
    private final PanelConfigurationService fieldStore;
    private final PanelService panelService;
    /**
     * Taken from ServiceFactory in the constructor and given panelPrefsStore there. It renders
     * closed test plans from snapshots.
     */
    private SnapshotPanelService snapshotPanelService;
    /**
     * Despite its name, this holds the TestCaseSnapshotService passed to the constructor. It is
     * handed to snapshotPanelService and to the subtest deletion in executeAction.
     */
    private TestCaseSnapshotService panelPrefsStore;
    /**
     * Resolved once, when the servlet is constructed. Every localized label, action name and
     * message in the model is taken from this one helper.
     */
    I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    /**
     * Not null-checked. It is used for the license test in doService and passed to deleteSubtests.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
    /**
     * Only find uses this instance, for getParentList. The other SynapseUtil helpers in this class
     * are called statically.
     */
    private SynapseUtil synapseUtil = new SynapseUtil();

    /**
     * Only fieldStore is checked for null. The panel and snapshot services are fetched from
     * ServiceFactory, not injected like the other two arguments.
     */
    public CustomizableTestPlanPanelServlet(final PanelConfigurationService fieldStore,
        final ThirdPartyPluginLicenseStorageManager licenseStorageManager,
            TestCaseSnapshotService panelPrefsStore)
    {
        // Preconditions.checkNotNull throws NullPointerException at construction if fieldStore is
        // null, so no request ever runs without a field store.
        this.fieldStore = Preconditions.checkNotNull(fieldStore);
        this.licenseStorageManager = licenseStorageManager;
        this.panelService = ServiceFactory.getInstance().getPanelService();
        this.snapshotPanelService = ServiceFactory.getInstance().getSnapshotPanelService();
        this.panelPrefsStore = panelPrefsStore;
        // This must follow the assignment on the line above, because it passes the field and not
        // the parameter. Reversing the two lines would wire a null snapshot store into the
        // snapshot service.
        this.snapshotPanelService.setTestCaseSnapshotService(this.panelPrefsStore);
    }
    


    /**
     * A JSONException from doService is only logged. Since the model is written at the very end of
     * doService, nothing is written to the body in that case.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        try
        {
            doService(request, response);
        } catch (JSONException ex)
        {
            LOG.error("Incorrect jSon request", ex);
        }
    }

    /**
     * Same handling as doGet, so clients may send the parameters either in the query string or as
     * form fields.
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException
    {
        try
        {
            doService(request, response);
        } catch (JSONException ex)
        {
            LOG.error("Incorrect jSon request", ex);
        }
    }

    /**
     * Reads every parameter through sanitizing helpers, assembles the model and always ends by
     * writing it out, unless an exception escapes earlier. Errors are reported inside the JSON as
     * the "errors" array, not through the HTTP status.
     */
    public void doService(final HttpServletRequest request, final HttpServletResponse response) throws JSONException, IOException
    {
        
        // Defaults to 0 when the parameter is missing or nothing is left after non-digits are
        // filtered out. A digit string above Integer.MAX_VALUE makes Integer.valueOf throw
        // NumberFormatException, which neither doGet nor doPost catches.
        int startIndex = 0;
        String startIndexTxt;
        // The filtered text is assigned inside the condition, so it is parsed only when it is not
        // blank.
        if (StringUtils.isNotBlank(startIndexTxt = SynapseUtil.filterNonDigits(request.getParameter("startIndex")))) {
            startIndex = Integer.valueOf(startIndexTxt);
        }
        // All text parameters go through removeBadSymbols before use. Only startIndex and limit go
        // through filterNonDigits instead.
        final String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
        final String panelType = SynapseUtil.removeBadSymbols(request.getParameter("panelType"));
        final String orderBy = SynapseUtil.removeBadSymbols(request.getParameter("orderBy"));
        final String orderType = SynapseUtil.removeBadSymbols(request.getParameter("orderType"));
        final String action = SynapseUtil.removeBadSymbols(request.getParameter("action"));
        // Kept as a string. Each fill method parses it itself and decides between saving,
        // resetting and defaulting the stored limit.
        final String limit = SynapseUtil.filterNonDigits(request.getParameter("limit"));
        final String data = SynapseUtil.removeBadSymbols(request.getParameter("data"));
        final String execute = SynapseUtil.removeBadSymbols(request.getParameter("execute"));
        LOG.debug("issueKey: " + issueKey);
        LOG.debug("panelType: " + panelType);
        LOG.debug("orderBy: " + orderBy);
        LOG.debug("orderType: " + orderType);
        LOG.debug("action: " + action);
        LOG.debug("limit: " + limit);
        LOG.debug("data: " + data);
        LOG.debug("execute: " + execute);
        // The errors array must exist before any check runs. Later code appends to it with
        // getJSONArray("errors") and tests its length to decide whether to fill the panel.
        final JSONObject model = new JSONObject();
        model.put("errors", new JSONArray());

        // With no panel type, the response carries only this error. No license, user or permission
        // check is made.
        if (StringUtils.isBlank(panelType))
        {
            LOG.error("Query parameter is null");
            model.getJSONArray("errors").put("Query parameter is null");
        }
        else
        {

            // An invalid license adds an error but does not return. The issue-bound branch then
            // skips filling through the error count check. The suite and plan branches further
            // down do not read the error count.
            if (!SynapseUtil.validateCustomFieldLicense(new ArrayList<String>(), licenseStorageManager))
            {
                LOG.error("License invalid!");
                model.getJSONArray("errors").put("Invalid license!");

            }

            // May be null for anonymous requests. Only the issue-bound branch checks for that.
            final User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
            // The suite and plan panels are project level and load no issue here. For
            // test_plan_issue_panel, issueKey is later parsed as a numeric project id in
            // fillTestPlanPanel.
            if (!panelType.equalsIgnoreCase("test_suite_issue_panel") && !panelType.equalsIgnoreCase("test_plan_issue_panel")) {
                    final MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);
                // The permission check runs only when a user is present, because of the else-if.
                // At most one of these two errors is added.
                if (user == null)
                {
                    LOG.error("User undefined!");
                    model.getJSONArray("errors").put("User not logged!");
                }
                else if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, issue, user))
                {
                    LOG.error("No permission!");
                    model.getJSONArray("errors").put("No permission!");
                }

                // Any earlier error stops all filling, including the license error, so the
                // response then holds only the errors.
                if (model.getJSONArray("errors").length() == 0)
                {

                    // Panel shown on a test case. The action value selects statistics, filter
                    // definitions, operations (which add nothing) or, by default, the paged list.
                    if (panelType.equalsIgnoreCase("test_plan4tcs_issue_panel"))
                    {

                        // StringUtils.equals is null-safe, so a missing action falls through to
                        // the default list.
                        if (StringUtils.equals(action,"stats"))
                        {
                            fillTestCasesPanelStatistics(model, issue);
                        }
                        else if (StringUtils.equals(action,"filters"))
                        {
                            fillTestCasesPanelFilters(model, issue, panelType, user);
                        }   
                        else if (StringUtils.equals(action,"operations"))
                        {
                            fillTestCasesPanelOperations(model, issue, user);
                        }                        
                        else
                        {
                            fillTestCasesPanel(model, issue, user, panelType, orderBy, orderType, startIndex, limit, SynapseUtil.removeBadSymbols(request.getParameter("assignee")));
                        }
                    }
                    else if (panelType.equalsIgnoreCase("test_plan4tps_issue_panel"))
                    {
                        if (StringUtils.equals(action,"stats"))
                        {
                            fillTestPlansPanelStatistics(model, issue);
                        }
                        else if (StringUtils.equals(action,"filters"))
                        {
                            fillTestPlansPanelFilters(model, issue, panelType, user);
                        }   
                        else if (StringUtils.equals(action,"operations"))
                        {
                            fillTestPlansPanelOperations(model, issue, user);
                        }      
                        else if (StringUtils.equals(action,"execute"))
                        {
                            executeAction(model, issue, user, execute, data);
                        }
                        else
                        {
                            // The state filter value arrives under a parameter named after the
                            // state custom field's id. That is the same id
                            // fillTestPlansPanelFilters gives the filter, so the client echoes the
                            // filter id as the parameter name.
                            CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
                            String assignee = SynapseUtil.removeBadSymbols(request.getParameter("assignee"));
                            String testCaseState = null;
                            // If no state custom field exists, testCaseState stays null and the
                            // list is not filtered by state.
                            if (testCaseStateField != null)
                            {
                                testCaseState = ChangeSynapseTestCaseFactory.getTestCaseStateFromURL(request.getParameter(testCaseStateField.getId()));
                            }
                            fillTestPlansPanel(model, issue, user, panelType, orderBy, orderType, startIndex, limit, assignee, testCaseState);
                        }
                    }
                }
            }
            else
            {
                if (panelType.equalsIgnoreCase("test_suite_issue_panel"))
                {

                    // The field list is put on the model before filling, so the suite list builds
                    // its rows with the same columns the client receives.
                    final JSONArray fields = fieldStore.getFields(user, panelType, model);
                    model.put("fields", fields);
                    String projectKey = SynapseUtil.removeBadSymbols(request.getParameter("projectKey"));
                    // issueKey is passed into the parameter that fillTestSuiteModel calls
                    // priority, which it forwards to getTestCasesByTestSuite.
                    fillTestSuiteModel(projectKey, issueKey, startIndex, model, user, orderBy, fields, panelType, orderType, limit, SynapseUtil.removeBadSymbols(request.getParameter("assignee")));
                }
                else {
                    // Re-reads issueKey with the same sanitizing, so it equals issueKey. In this
                    // branch it carries a numeric project id.
                    String testPlanKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
                    String tpState = SynapseUtil.removeBadSymbols(request.getParameter("tpState"));
                    fillTestPlanPanel(model, testPlanKey, user, panelType, orderBy, orderType, startIndex, limit, SynapseUtil.removeBadSymbols(request.getParameter("assignee")), tpState);
                }
            }
        }

        // Reached for every outcome that does not throw. Even a failed request gets a body with at
        // least the errors array.
        response.setContentType("plain/text; charset=\"utf-8\"");
        final PrintWriter writer = response.getWriter();

        LOG.debug("panel model: " + model);
        // The whole model is serialized in one write at the end. A JSONException thrown anywhere
        // earlier leaves the response body empty.
        writer.write(model.toString());

    }
    
    /**
     * Only two operations are recognized, compared case-insensitively. Any other execute value
     * leaves the model unchanged apart from the debug log.
     */
    private void executeAction(final JSONObject model, final Issue issue, final User user, String operationAction, String data) throws JSONException
    {
        LOG.debug("execute action " + operationAction + " with data " + data);
        if ("deleteSubtests".equalsIgnoreCase(operationAction))
        {
            LOG.debug("delete subtests");
            // The variable is named serviceFactory but holds the PanelJsonBuilder returned by
            // getTestPlanOperationService.
            PanelJsonBuilder serviceFactory = ServiceFactory.getInstance().getTestPlanOperationService();
            // Gets the license manager and the snapshot store held by this servlet. The returned
            // messages are copied into the errors array, not into messages.
            JSONArray messages = serviceFactory.deleteSubtests(issue, user, licenseStorageManager, panelPrefsStore);
            for (int i = 0; i < messages.length() - 1; i++){
                model.getJSONArray("errors").put(messages.get(i));
            }
        } 
        else if ("cancel".equalsIgnoreCase(operationAction))
        {
            LOG.debug("cancel operation");
            // The queue is a process-wide singleton, and operations are looked up by their string
            // id, which the client sends as data.
            OperationQueue operationManager = OperationQueue.getInstance();
            Operation operation = operationManager.getOperationById(data);
            // Only ids built from this issue are accepted, which keeps a request from cancelling
            // another issue's operation. For key TP-7 with id 10100, the accepted values are
            // synapse_assignsubtests_TP-7, create_snapshots_10100 and delete_subtests_10100. The
            // assign id uses the key, the other two use the numeric id.
            boolean issueOperation = ("synapse_assignsubtests_" + issue.getKey()).equals(data)
                || ("create_snapshots_" + issue.getId()).equals(data)
                || ("delete_subtests_" + issue.getId()).equals(data);
            // Three conditions must hold: the operation exists, its id belongs to this issue, and
            // the user has EDIT_ISSUE on the issue's project. If any fails, nothing is added,
            // neither an error nor a message.
            if (operation != null && issueOperation
                && JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(), user))
            {
                operationManager.cancelOperation(data);
                JSONArray messages = new JSONArray();
                // Checked on the Operation object fetched before cancelOperation. On failure, the
                // error holds the text and messages stays empty.
                if (operation.isCancelled())
                {             
                    messages.put(i18nHelper.getText("com.zalviria.synapse.cf.assigning.subtests.cancelled"));
                    LOG.debug("operation cancelled");
                }
                else
                {
                    model.getJSONArray("errors").put(i18nHelper.getText("com.zalviria.synapse.operation.unable.to.cancel"));
                }
                // Put even when empty, so after a cancel attempt the client always gets a messages
                // key.
                model.put("messages", messages);
            }
        } 
    }   
    
    /**
     * Adds nothing, so the operations action on a test case panel returns only the errors array.
     */
    private void fillTestCasesPanelOperations(JSONObject model, Issue issue, User user)
    {         
        
    }   
    
    /**
     * Checks three background operations for this plan in a fixed order: assigning subtests,
     * creating snapshots, and then, only for a closed plan, deleting subtests. Each running
     * operation writes "operation", so a later one replaces an earlier one, while the actions
     * array keeps growing. If assigning and snapshotting both run, "operation" shows the snapshot
     * progress and actions holds refresh, cancel, refresh, cancel (the cancels need edit rights).
     */
    private void fillTestPlansPanelOperations(JSONObject model, Issue issue, User user) throws JSONException
    {         
        LOG.debug("getting operations TPTS");
        JSONArray actions = new JSONArray();   
        JSONArray messages = new JSONArray();   
        OperationQueue operationManager = OperationQueue.getInstance();
        // The assign operation is keyed by issue key. The other two are keyed by the numeric issue
        // id, matching the ids executeAction accepts.
        Operation operation = operationManager.getOperationById("synapse_assignsubtests_" + issue.getKey());
        if (operation != null)
        {
            LOG.debug("Operation exists");
            // Finished or cancelled operations are treated as absent and produce no progress entry
            // or action.
            if (!operation.isCancelled() && !operation.isFinished())
            {
                JSONObject operationJSON = new JSONObject();          
                operationJSON.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.assigning.subtests"));
                operationJSON.put("percent", operation.getPercent());     
                LOG.debug("percent: " + operation.getPercent());
                
                JSONObject refreshAction = new JSONObject();  
                refreshAction.put(ID_KEY, "refresh");
                refreshAction.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.common.refresh"));        
                actions.put(refreshAction);        
                
                // Everyone who can view the panel gets refresh. Cancel is offered only to users
                // with EDIT_ISSUE on the project, the same permission executeAction checks.
                PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();        
                if (permissionManager.hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(), user))
                {

                    JSONObject cancelAction = new JSONObject();  
                    cancelAction.put(ID_KEY, "cancel");
                    // actionData carries the operation id, which comes back as the data value of a
                    // cancel request and must match one of the ids executeAction builds for this
                    // issue.
                    cancelAction.put("actionData", operation.getId());
                    cancelAction.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.assigning.subtests.cancel"));   
                    cancelAction.put("minor", "1");
                    actions.put(cancelAction);        
                }
               
                model.put("operation", operationJSON);      
            }
        }

        // This reuses the same variable. The earlier lookup result is no longer needed once its
        // entries are in the model.
        operation = operationManager.getOperationById("create_snapshots_" + issue.getId());
    
        if (operation != null && !operation.isCancelled() && !operation.isFinished())
        {
            JSONObject operationJSON = new JSONObject();          
            operationJSON.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.creating.snapshots"));
            operationJSON.put("percent", operation.getPercent());     
            LOG.debug("percent: " + operation.getPercent());
            JSONObject refreshAction = new JSONObject();  
            refreshAction.put(ID_KEY, "refresh");
            refreshAction.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.common.refresh"));        
            actions.put(refreshAction);
            model.put("operation", operationJSON);      

            PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();        
            if (permissionManager.hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(), user))
            {

                JSONObject cancelAction = new JSONObject();  
                cancelAction.put(ID_KEY, "cancel");
                cancelAction.put("actionData", operation.getId());
                cancelAction.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.assigning.subtests.cancel"));   
                cancelAction.put("minor", "1");
                actions.put(cancelAction);        
            }

        }
       
        else if (issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
        {
            LOG.debug("test plan closed");
            PropertySet propertySet = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.synapse.testrundata");
            // A marker key in the plan's test run property set records that subtests were already
            // deleted. Then only a message is shown, with no progress and no delete button.
            if (propertySet.exists("com.zalviria.synapse.testrun.subtests.deleted"))
            {
                LOG.debug("subtests were deleted");                
                messages.put(i18nHelper.getText("com.zalviria.synapse.cf.deleting.subtests.deleted"));
            }
            else{
                // If deletion is running, progress, refresh and optional cancel are shown.
                // Otherwise, editors get a deleteSubtests action whose id is the execute value
                // executeAction handles.
                operation = operationManager.getOperationById("delete_subtests_" + issue.getId());
                if (operation != null && !operation.isCancelled() && !operation.isFinished())
                {
                    JSONObject operationJSON = new JSONObject();          
                    operationJSON.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.deleting.subtests"));
                    operationJSON.put("percent", operation.getPercent());     
                    LOG.debug("percent: " + operation.getPercent());
                    JSONObject refreshAction = new JSONObject();  
                    refreshAction.put(ID_KEY, "refresh");
                    refreshAction.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.common.refresh"));        
                    actions.put(refreshAction);
                    model.put("operation", operationJSON);      
                    
                    PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();        
                    if (permissionManager.hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(), user))
                    {
                        
                        JSONObject cancelAction = new JSONObject();  
                        cancelAction.put(ID_KEY, "cancel");
                        cancelAction.put("actionData", operation.getId());
                        cancelAction.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.assigning.subtests.cancel"));   
                        cancelAction.put("minor", "1");
                        actions.put(cancelAction);        
                    }
                    
                }  else if (JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue.getProjectObject(), user))
                {
                    LOG.debug("should add delete subtests button");
                    JSONObject deleteSubtests = new JSONObject(); 
                    deleteSubtests.put(ID_KEY, "deleteSubtests");
                    deleteSubtests.put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.cf.deleting.subtests.start.button"));
                    actions.put(deleteSubtests);
                }
                    
            }
                    
        }
           
                
        // Both keys are added only when not empty, so the client can treat their absence as
        // nothing to show.
        if (actions.length() > 0)
        {
            model.put("actions", actions);      
        }
        
        if (messages.length() > 0)
        {
            model.put("messages", messages);      
        }
    }

    /**
     * Builds one filter, assignee. Its options are a leading "all users" entry with id -1, then
     * every user assignable in the issue's project, ordered by display name.
     */
    private void fillTestCasesPanelFilters(final JSONObject model, final Issue issue, String panelType, User user) throws JSONException
    {
        JSONArray filters = new JSONArray();
        
        UserUtil userUtil = JiraComponentCache.getUserUtil2();
        PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
               
       JSONObject assigneeFilter = new JSONObject();
       assigneeFilter.put(ID_KEY, "assignee");
       assigneeFilter.put(NAME_KEY, i18nHelper.getText("issue.field.assignee"));       
        
       JSONArray assignees = new JSONArray();
       // The double-brace form creates an anonymous JSONObject subclass whose initializer fills id
       // -1 and the localized label. This works because put is called on the new instance.
       assignees.put(new JSONObject()
            {
                {
                    put(ID_KEY, -1);                    
                    put(NAME_KEY, i18nHelper.getText("common.filters.allusers"));                    
                }
            });
        // Loads all users and sorts them before filtering. The cost therefore grows with the total
        // user count, with one ASSIGNABLE_USER permission check per user.
        Collection<User> usersList = userUtil.getUsers();
        List <User> sortedUsers = new ArrayList<User>(usersList);
        Collections.sort(sortedUsers, new Comparator<User>()
        {
            public int compare(User left, User right)
            {
                // Case-insensitive ordering by lower-casing both display names. A user with a null
                // display name would throw here.
                return (left.getDisplayName().toLowerCase().compareTo(right.getDisplayName().toLowerCase()));
            }
        });

        for (User u : sortedUsers)
        {       
            if (permissionManager.hasPermission(Permissions.ASSIGNABLE_USER, issue.getProjectObject(), u))    
            {
                JSONObject assignee = new JSONObject();
                // The option id is the user name, which the client sends back as the assignee
                // parameter when filtering the list.
                assignee.put(ID_KEY, u.getName());        
                assignee.put(NAME_KEY, u.getDisplayName());
                assignees.put(assignee);
            }
        }    
        
        assigneeFilter.put(OPTIONS_KEY, assignees);
        filters.put(assigneeFilter);
        
        
        model.put("filters", filters);


        PanelPrefsService panelPrefsService = ServiceFactory.getInstance().getPanelPrefsService();

        // The stored limit is returned only when positive, so a user with no saved preference gets
        // no limit key and the client keeps its own default.
        int limit = panelPrefsService.getLimit(panelType, user);
        if (limit > 0)
        {
            model.put("limit", limit);
        }        
        
    }
    

    
    /**
     * Same assignee filter as the test case panel, plus a state filter. The state filter's id is
     * the state custom field's id and its options come from the test case state map.
     */
    private void fillTestPlansPanelFilters(final JSONObject model, final Issue issue, String panelType, User user) throws JSONException
    {
        JSONArray filters = new JSONArray();
        
        UserUtil userUtil = JiraComponentCache.getUserUtil2();
        PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
               
       JSONObject assigneeFilter = new JSONObject();
       assigneeFilter.put(ID_KEY, "assignee");
       assigneeFilter.put(NAME_KEY, i18nHelper.getText("issue.field.assignee"));       
        
       JSONArray assignees = new JSONArray();
       assignees.put(new JSONObject()
            {
                {
                    put(ID_KEY, -1);                    
                    put(NAME_KEY, i18nHelper.getText("common.filters.allusers"));                    
                }
            });
        Collection<User> usersList = userUtil.getUsers();
        List <User> sortedUsers = new ArrayList<User>(usersList);
        Collections.sort(sortedUsers, new Comparator<User>()
        {
            public int compare(User left, User right)
            {
                return (left.getDisplayName().toLowerCase().compareTo(right.getDisplayName().toLowerCase()));
            }
        });

        for (User u : sortedUsers)
        {       
            if (permissionManager.hasPermission(Permissions.ASSIGNABLE_USER, issue.getProjectObject(), u))    
            {
                JSONObject assignee = new JSONObject();
                assignee.put(ID_KEY, u.getName());        
                assignee.put(NAME_KEY, u.getDisplayName());
                assignees.put(assignee);
            }
        }    
        
        assigneeFilter.put(OPTIONS_KEY, assignees);
        filters.put(assigneeFilter);
        
      CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
       
      JSONObject statesFilter = new JSONObject();
      // The filter id must equal the custom field id, because doService reads the selected state
      // from the request parameter of that name.
      statesFilter.put(ID_KEY, testCaseStateField.getId());
      statesFilter.put(NAME_KEY, testCaseStateField.getName());
       
      JSONArray states = new JSONArray();
      states.put(new JSONObject()
           {
               {
                   put(ID_KEY, -1);                    
                   put(NAME_KEY, i18nHelper.getText("com.zalviria.synapse.common.all.states"));                    
               }
           });        
      
      // Each map supplies the option id under "key" and its label under "value". A leading option
      // with id -1 stands for all states.
      List<Map<String, String>> testCaseStatesFieldsMap = ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap();
      for (Map<String, String> fieldMap : testCaseStatesFieldsMap)
      {
          JSONObject state = new JSONObject();
          state.put(ID_KEY, fieldMap.get("key"));        
          state.put(NAME_KEY, fieldMap.get("value"));
          states.put(state);
      }    
        
       statesFilter.put(OPTIONS_KEY, states);
       filters.put(statesFilter);

        
        model.put("filters", filters);


        PanelPrefsService panelPrefsService = ServiceFactory.getInstance().getPanelPrefsService();

        int limit = panelPrefsService.getLimit(panelType, user);
        if (limit > 0)
        {
            model.put("limit", limit);
        }        
        
    }
    
    /**
     * Counts the current issue and its subtasks by their test run state field. The result is a map
     * from state to count, next to the state colors and titles. For an issue with two subtasks
     * whose states are A, A and B, the result is {"A":2,"B":1}.
     */
    private void fillTestCasesPanelStatistics(JSONObject model, Issue issue) throws JSONException
    {
        RequirementTreeService treeService = new RequirementTreeService();

        JSONObject statesColorJSON = new JSONObject();
        // The color map is fetched again for each key. The client gets the whole state-to-color
        // map so it can color the statistics.
        Set<String> colorKeys = ChangeSynapseTestCaseFactory.getStateColorMap().keySet();
        for (String colorKey : colorKeys)
        {
            statesColorJSON.put(colorKey, ChangeSynapseTestCaseFactory.getStateColorMap().get(colorKey));
        }

        model.put("stateColors", statesColorJSON);
        model.put("totalTitle", i18nHelper.getText("com.zalviria.synapse.panel.view.total.testplans"));
        model.put("statisticsTitle", i18nHelper.getText("com.zalviria.synapse.panel.view.testplan.label"));

        // The issue itself comes first, and its subtasks follow, so the statistics always include
        // the issue's own state.
        List<Issue> allTestPlans = new ArrayList<Issue>();
        allTestPlans.add(issue);
        allTestPlans.addAll(issue.getSubTaskObjects());

        Project project = issue.getProjectObject();
        List<String> keys = new ArrayList<String>();
                
        for (Issue testPlan : allTestPlans)
        {
            keys.add(testPlan.getKey());
            LOG.debug("Following tc will be on the tp tab:" + testPlan.getKey());
        }


        try
        {

            JSONObject statsJSON = new JSONObject();
            // The key array is built from the list above, so the search looks up exactly these
            // issues within the issue's project.
            List<Issue> testPlans = treeService.findIssuesByKeys(project, keys.toArray(new String[0]) , null);
            if (testPlans != null)
            {
                for (Issue currIssue : testPlans)
                {
                    // Each issue counts once. A state seen before adds to its stored total, so the
                    // first issue in a state stores 1 and the second stores 2.
                    int number = 1;
                    String status = (String)currIssue.getCustomFieldValue(SynapseUtil.getTestRunStateField());
                    if (statsJSON.has(status))
                    {
                        number = number + statsJSON.getInt(status);
                    }
                    statsJSON.put(status, number);

                }        
                model.put("statistics", statsJSON);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including one from the search, leaves the colors and titles already in
            // the model and adds a single generic error.
            LOG.error(ex);
            model.getJSONArray("errors").put("Unable to calculate statistics");
        }
    }
    
    /**
     * Counts the test cases listed in the plan's test case custom field by state. An open plan
     * counts the live issues; a closed plan reads snapshots, through the legacy service when the
     * plan's test run property set holds data keys beyond its own key and the deletion marker.
     */
    private void fillTestPlansPanelStatistics(JSONObject model, Issue issue) throws JSONException
    {      
        JSONObject statesColorJSON = new JSONObject();
        Set<String> colorKeys = ChangeSynapseTestCaseFactory.getStateColorMap().keySet();
        for (String colorKey : colorKeys)
        {
            statesColorJSON.put(colorKey, ChangeSynapseTestCaseFactory.getStateColorMap().get(colorKey));
        }        
        model.put("stateColors", statesColorJSON);
        model.put("totalTitle", i18nHelper.getText("com.zalviria.synapse.panel.view.total.testcases"));
        model.put("statisticsTitle", i18nHelper.getText("com.zalviria.synapse.panel.view.testcase.label"));
        
        try{
            CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
            Collection <String> testCases = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getTestCaseField());
            List<String> keys = new ArrayList<String>(testCases);
            
            if (!issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
            {
                TestCaseSearcher testCaseSearcher = new TestCaseSearcher();       
                LOG.debug("Test Plan not closed, fill tc issues model");
                JSONObject statsJSON = new JSONObject();
                Set<String> states = ChangeSynapseTestCaseFactory.getStateColorMap().keySet();
                for (String state : states)
                {
                    // One count query per known state, over all the plan's test case keys. States
                    // with a zero count are left out, so the client sees only the states present.
                    long number = testCaseSearcher.countTestCasesByField(keys.toArray(new String[0]), testCaseStateField, state);
                    if (number > 0)
                    {
                        if (statsJSON.has(state))
                        {
                            number = number + statsJSON.getLong(state);
                        }
                        statsJSON.put(state, number);
                    }
                }

                model.put("statistics", statsJSON);     

            }      
            else
            {
                JSONObject statsJSON = new JSONObject();
                // The keys left after removing the plan's own key and the subtests-deleted marker
                // show whether legacy snapshot data exists. With only those two keys, the
                // collection becomes empty and the current snapshot service is used.
                PropertySet propertySet = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.synapse.testrundata");
                Collection<String> collection = propertySet.getKeys();
                if (collection != null)
                {
                    collection.remove(issue.getKey());      
                    collection.remove("com.zalviria.synapse.testrun.subtests.deleted");
                }
                if (collection != null && !collection.isEmpty())
                {    
                    LOG.debug("Using legacy snapshot service: " + collection);
                    ServiceFactory.getInstance().getLegacySnapshotPanelService().fillLegacyStatistics(issue, testCaseStateField.getId(), ChangeSynapseTestCaseFactory.getStateColorMap().keySet(), statsJSON);
                }
                else
                {
                    LOG.debug("Test Plan is closed, fill tc snapshots model");
                    snapshotPanelService.fillSnapshotStatistics(issue, testCaseStateField.getId(), ChangeSynapseTestCaseFactory.getStateColorMap().keySet(), statsJSON);
                }   
                model.put("statistics", statsJSON);     
            }

        }        
        catch (Exception ex)
        {
            LOG.error(ex);
            model.getJSONArray("errors").put("Unable to calculate statistics");
        }        


        
    }
    
    /**
     * Lists a page of the issue and its subtasks with the test plan columns. For each listed plan,
     * a submodel holds the test cases that belong to it. Open plans get live rows; closed plans
     * get snapshot rows.
     */
    private void fillTestCasesPanel(final JSONObject model, final Issue issue, final User user, String panelType, final String orderBy, final String orderType, final int startIndex, final String limit, String assignee) throws JSONException
    {        
        LOG.debug("fill TestCasesPanel");
        RequirementTreeService treeService = new RequirementTreeService();
        PanelPrefsService panelPrefsService = ServiceFactory.getInstance().getPanelPrefsService();
        
        int l = 0;
        try
        {
            // "25" is saved as the user's limit and used. A blank value makes parseInt throw,
            // which resets the stored limit and falls back to the default. "0" parses without
            // error and also falls back to the default, but without resetting.
            l = Integer.parseInt(limit);
        }
        catch (Exception ex)
        {
            // reset limit to default if limit is incorrect 
            panelPrefsService.resetLimit(panelType, user);
        }
        
        if (l > 0)
        {          
            panelPrefsService.saveLimit(panelType, user, l);       
        }
        else
        {            
            l = panelPrefsService.getDefaultLimit();            
        }
       
        // Passed through unchanged, so the client decides how the custom design value changes its
        // styling.
        String customColor = applicationProperties.getString("com.zalviria.jira.plugin.synapse.custom.design");
        LOG.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customColor);      
        model.put("customDesign", customColor);

       
        CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
        // An empty id tells the client that no state field exists for coloring rows.
        if (testCaseStateField != null)
        {
        model.put("coloredRowsFieldId", testCaseStateField.getId());
        }
        else
        {
            model.put("coloredRowsFieldId", "");
        }
        
        JSONObject statesColorJSON = new JSONObject();
        Set<String> colorKeys = ChangeSynapseTestCaseFactory.getStateColorMap().keySet();
        for (String colorKey : colorKeys)
        {
            statesColorJSON.put(colorKey, ChangeSynapseTestCaseFactory.getStateColorMap().get(colorKey));
        }        
        
        model.put("stateColors", statesColorJSON);
        
        
        JSONArray testPlanFields = fieldStore.getFields(user, "test_plan_issue_panel", model);
        model.put("fields", testPlanFields);
        
        // Columns for the nested test case rows. Each gets orderable 0, since sorting is applied
        // only to the outer list.
        JSONArray testCaseFields = fieldStore.getFields(user, "test_plan4tps_issue_panel", model);
        
        for (int i = 0; i < testCaseFields.length(); i++)
        {
            testCaseFields.getJSONObject(i).put("orderable", 0);
        }        
        
        // Copied through a JSON string round trip, so adding the state field to the copy leaves
        // the column list sent under "fields" unchanged. Rows are built from the copy, which gives
        // them the state value for coloring without adding a visible column.
        JSONArray testCaseFieldsClone = new JSONArray(testCaseFields.toString());
        if (testCaseStateField !=  null)
        {
            boolean findStateField = true;
            for (int i = 0; i < testCaseFieldsClone.length(); i++)
            {
                if (testCaseFieldsClone.getJSONObject(i).getString("id").equalsIgnoreCase(testCaseStateField.getId()))
                {
                    findStateField = false;
                    break;
                }
            }
            if (findStateField)
            {

                // The state field's definition is taken from the available custom fields list and
                // appended only when the configured columns lack it.
                List<Map> fields = (List) SynapseUtil.getAvailableCustomFields().get("synapseFieldResult");
                for (Map<String, Object> field : fields){
                    if (field.get("id").equals(testCaseStateField.getId()))
                    {
                        LOG.debug("Add state field as needed to color issue panel");
                        testCaseFieldsClone.put(field);
                    }
                }                   
            }
        }
        
        List<Issue> issues = null;
        List<Issue> testCases = new ArrayList<Issue>();
        testCases.add(issue);        
        testCases.addAll(issue.getSubTaskObjects());
        Project project = issue.getProjectObject();
        List<String> keys = new ArrayList<String>();
        Boolean isSubTest = false;
        // The first element is always the issue itself, so isSubTest reflects only the type of the
        // issue the panel is shown on.
        if (!testCases.isEmpty() && SynapseUtil.isSubtest(testCases.get(0).getIssueTypeObject().getId()))
        {
            isSubTest = true;
        }
        if (isSubTest)
        {
            model.put("isSubTest", "true");
        }
        
        for (Issue testCase : testCases)
        {
            keys.add(testCase.getKey());
            LOG.debug("Following tc will be on the tp tab:" + testCase.getKey());
        }

        try
        {
            // Pages with startIndex and the resolved limit. Errors from the search are added to
            // the model, and "pages" is copied as returned.
            Map searchResult = treeService.findIssuesPaged(project, keys.toArray(new String[0]), null, orderBy, orderType, assignee, startIndex, l);
            List<String> searchErrors = (List<String>)searchResult.get("errors");
            if (searchErrors != null)
            {
                for (String error : searchErrors)
                {
                    model.getJSONArray("errors").put(error);
                }                 
            }
            model.put("pages", searchResult.get("pages"));
            issues = (List<Issue>)searchResult.get("issues") ;      
        }
        catch (SearchException ex)
        {
            LOG.error(ex);
        }
        if (issues != null)
        {
            panelService.buildIssueModels(issues, model, testPlanFields);
        }
        
        JSONObject testPlanModels = new JSONObject();    
        

        for (Issue testPlan : issues)
        {
            List<Issue> tpTestCases = new ArrayList<Issue>();

            // Runs one findTestPlansOf search per test case and per listed plan. With 10 plans on
            // the page and 3 test cases, that is 30 searches, each restricted to one plan key.
            for (Issue testCase : testCases)
            {
                List<Issue> testPlans = null;
                try{
                    testPlans = treeService.findTestPlansOf(testCase, new String[]{testPlan.getKey()});   
                }
                catch (SearchException ex){
                    LOG.error("Error searching test plan" + testPlan.getKey() + ": ", ex);
                }
                if (testPlans != null && !testPlans.isEmpty())
                {              
                    LOG.debug("exist tps for tc " + testCase.getKey());
                    tpTestCases.add(testCase);                
                }
            }
            
            LOG.debug("test cases for test run: " + tpTestCases.size());
            

            
            // The plan counts as closed when its status name equals the configured closed status
            // name. A closed plan shows snapshots of its test cases instead of their live values.
            if (!testPlan.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))            
            {
                JSONObject testPlanModel = new JSONObject();
                testPlanModel.put("fields", testCaseFields);
                panelService.buildIssueModels(tpTestCases, testPlanModel, testCaseFieldsClone);
                testPlanModels.put(testPlan.getKey(), testPlanModel);
                
            }
            else
            {
                JSONObject testPlanSnapshots = new JSONObject();           
                testPlanSnapshots.put("fields", testCaseFields);
                snapshotPanelService.fillSnapshotModel(testPlan, tpTestCases, testPlanSnapshots);
                testPlanModels.put(testPlan.getKey(), testPlanSnapshots);
            }
           
        }    
        
        // Submodels are keyed by plan key, so the client matches each expandable row to its nested
        // test case list.
        model.put("submodels", testPlanModels);

    }    





    /**
     * Here issueKey holds a numeric project id, and Long.parseLong throws NumberFormatException
     * for anything else. The chosen test plan state is stored per user, so the selection lasts
     * between requests.
     */
    private void fillTestPlanPanel(final JSONObject model, final String issueKey, final User user,
        final String panelType, final String orderBy, final String orderType,
        final int startIndex, final String limit, String assignee, String tpState) throws JSONException
    {
        LOG.debug("fill TestPlanPanel");
        RequirementTreeService treeService = new RequirementTreeService();
        PanelPrefsService panelPrefsService = ServiceFactory.getInstance().getPanelPrefsService();
        int l = 0;
        try {
            l = Integer.parseInt(limit);
        } catch (Exception ex) {
            // reset limit to default if limit is incorrect
            panelPrefsService.resetLimit(panelType, user);
        }

        if (l > 0) {
            panelPrefsService.saveLimit(panelType, user, l);
        } else {
            l = panelPrefsService.getDefaultLimit();
        }

        String customColor = applicationProperties
                .getString("com.zalviria.jira.plugin.synapse.custom.design");
        LOG.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customColor);
        model.put("customDesign", customColor);


        CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
        if (testCaseStateField != null) {
            model.put("coloredRowsFieldId", testCaseStateField.getId());
        } else {
            model.put("coloredRowsFieldId", "");
        }

        JSONObject statesColorJSON = new JSONObject();
        Set<String> colorKeys = ChangeSynapseTestCaseFactory.getStateColorMap().keySet();
        for (String colorKey : colorKeys) {
            statesColorJSON.put(colorKey, ChangeSynapseTestCaseFactory.getStateColorMap().get(colorKey));
        }


        model.put("stateColors", statesColorJSON);
        
        
        JSONArray fields = fieldStore.getFields(user, "test_plan_issue_panel", model);
        model.put("fields", fields);
        
        List<Issue> issues = null;
        Project project = JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(issueKey));
        
        // Stored under a key that ends with the user name, then read back through the application
        // properties from JiraComponentCache. user.getName() is dereferenced, so this path needs a
        // logged-in user.
        applicationProperties.setString("com.zalviria.jira.plugin.synapse.testplan.state" + user.getName(), tpState);            
        tpState = JiraComponentCache.getApplicationProperties2().getString("com.zalviria.jira.plugin.synapse.testplan.state" + user.getName());
        // Without a stored state, no search runs, and the model carries only colors, design and
        // fields.
        if (tpState != null)
        {        
            try {
                // Open and Closed are matched case-insensitively and fetch the project's open or
                // closed test runs. Any other value falls through to a paged search over all the
                // project's test plans.
                if (tpState.equalsIgnoreCase("Open"))
                {
                    issues = treeService.findOpenTestRuns(project.getKey(), user);
                }
                else if (tpState.equalsIgnoreCase("Closed"))
                {
                    issues = treeService.findClosedTestRuns(project.getKey(), user);
                }
                else
                {
                    Map searchResult = treeService.findTestPlansPaged(project.getKey(), startIndex, l);
                    issues = (List<Issue>) searchResult.get("issues");

                }
                // The first search only selects which plans qualify. Their keys are searched again
                // with findTestPlansFiltered for ordering and pages, and those results replace the
                // list.
                List<String> issuesKey = new ArrayList();
                for (Issue issue: issues)
                {
                    issuesKey.add(issue.getKey());                
                }                  
                Map searchResult = treeService.findTestPlansFiltered(orderBy, orderType, issuesKey.toArray(new String[0]) , user, startIndex);
                List<String> searchErrors = (List<String>)searchResult.get("errors");
                if (searchErrors != null)
                {
                    for (String error : searchErrors)
                    {
                        model.getJSONArray("errors").put(error);
                    }                
                }
                model.put("pages", searchResult.get("pages"));
                issues = (List<Issue>) searchResult.get("issues");             
                
            } catch (SearchException ex) {
                LOG.error(ex);
            }
        }

        if (issues != null) {
           // Sorting by status and key runs after the search, so this order replaces whatever
           // ordering the search returned before the rows are built.
           sortIssuesByStatusAndKey(issues);
           panelService.buildIssueModels(issues, model, fields);
        }
    }

    // moves each issue right behind its parent until the list is stable
    public void sort(List<Issue> issues) {
        // Reorders the list in place. i jumps to the index returned by find, and the loop ends
        // when i reaches the last index. For [A, B], where B's key is in A's parent list, find(A)
        // makes [B, A] and returns 0. Then find(B) finds no parent after it and returns 1, which
        // ends the loop.
        if (issues == null || issues.isEmpty()) {
            return;
        }
        int i = 0;
        while (i != issues.size() - 1) {
            i = find(issues.get(i), issues);
        }
    }
    
    /**
     * Sorts in place, so the list passed in must be modifiable.
     */
    public void sortIssuesByStatusAndKey(List<Issue> issues) {
        Collections.sort(issues, IssueComparators.BY_STATUS_AND_KEY);
    }
    
    private int find(Issue innerIssue , List<Issue> outerIssues) {
        // Scanning starts at the issue's own position, so only parents placed after the child are
        // found. A child that already follows its parent stays where it is.
        int i = outerIssues.indexOf(innerIssue);
        while (i < outerIssues.size()) {
            Issue outerIssue = outerIssues.get(i);
            if (synapseUtil.getParentList(innerIssue).contains(outerIssue.getKey())) {
                outerIssues.remove(innerIssue);
                // Removing the child shifts later indices, so the parent's index is looked up
                // again and the child goes directly after it.
                outerIssues.add(outerIssues.indexOf(outerIssue) + 1,innerIssue);
                // Returns the parent's index so sort examines the parent next. That way a parent
                // that itself sits before its own parent is moved in turn.
                return outerIssues.indexOf(outerIssue);
            }
            i++;
        }
        // With no parent ahead of it, the issue stays in place and the caller moves on to the next
        // index.
        return outerIssues.indexOf(innerIssue) + 1;
    }


    /**
     * Lists the test cases named in the plan's test case custom field. An open plan gets a live,
     * paged search filtered by assignee and state. A closed plan gets a snapshot listing, through
     * the legacy or the current service, chosen by the plan's test run property set.
     */
    private void fillTestPlansPanel(final JSONObject model, final Issue issue, final User user, String panelType, final String orderBy, final String orderType, final int startIndex, final String limit, String assignee, String testCaseState) throws JSONException
    {        
        LOG.debug("fill TestPlansPanel");
        RequirementTreeService treeService = new RequirementTreeService();
        PanelPrefsService panelPrefsService = ServiceFactory.getInstance().getPanelPrefsService();
        
        int l = 0;
        try
        {
            l = Integer.parseInt(limit);
        }
        catch (Exception ex)
        {
            // reset limit to default if limit is incorrect 
            panelPrefsService.resetLimit(panelType, user);
        }
        
        if (l > 0)
        {          
            panelPrefsService.saveLimit(panelType, user, l);       
        }
        else
        {            
            l = panelPrefsService.getDefaultLimit();            
        }
       
        String customColor = applicationProperties.getString("com.zalviria.jira.plugin.synapse.custom.design");
        LOG.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customColor);      
        model.put("customDesign", customColor);

       
        CustomField testCaseStateField = SynapseUtil.getTestCaseStateField();
        if (testCaseStateField != null)
        {
        model.put("coloredRowsFieldId", testCaseStateField.getId());
        }
        else
        {
            model.put("coloredRowsFieldId", "");
        }
        
        JSONObject statesColorJSON = new JSONObject();
        Set<String> colorKeys = ChangeSynapseTestCaseFactory.getStateColorMap().keySet();
        for (String colorKey : colorKeys)
        {
            statesColorJSON.put(colorKey, ChangeSynapseTestCaseFactory.getStateColorMap().get(colorKey));
        }        
        
        model.put("stateColors", statesColorJSON);
        
        
        JSONArray testCaseFields = fieldStore.getFields(user, "test_plan4tps_issue_panel", model);
        model.put("fields", testCaseFields);
        // Same JSON string copy as in fillTestCasesPanel. The state field is added only to the
        // row-building copy, while "fields" keeps the configured columns.
        JSONArray testCasesFieldsClone = new JSONArray(testCaseFields.toString());
        if (testCaseStateField !=  null)
        {
            boolean findState = true;
            for (int i = 0; i < testCasesFieldsClone.length(); i++)
            {
                if (testCasesFieldsClone.getJSONObject(i).getString("id").equalsIgnoreCase(testCaseStateField.getId()))
                {
                    findState = false;
                    break;
                }
            }
            if (findState)
            {
                List<Map> fields = (List) SynapseUtil.getAvailableCustomFields().get("synapseFieldResult");
                for (Map<String, Object> field : fields){
                    if (field.get("id").equals(testCaseStateField.getId()))
                    {
                        LOG.debug("Add state field as needed to color issue panel");
                        testCasesFieldsClone.put(field);
                    }
                }                  
            }
        }
        
        TestCaseSearcher testCaseSearcher = new TestCaseSearcher(); 
        Collection<String> testCases = SynapseUtil.getStringCollectionFromCustomField(issue, SynapseUtil.getTestCaseField());
        List<String> keys = new ArrayList<>(testCases);

        if (!issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus()))
        {       
            LOG.debug("Test Plan not closed, fill tc issues model");
            List<Issue> testCasesIssues = null;
                       
            // A plan with no test cases skips the search, so the model has no pages key and no
            // rows.
            if (!keys.isEmpty())
            {        

                Map searchResult = null;                
                searchResult = testCaseSearcher.searchTestCasesAndSubtestsByKeysSorted(keys.toArray(new String[0]), startIndex, l, orderBy, orderType, assignee, testCaseState);
                
                // Results are used only when both "issues" and "pages" are present. Otherwise even
                // the search's own errors are not copied into the model.
                if (searchResult != null && !searchResult.isEmpty() && searchResult.get("issues") != null && searchResult.get("pages") != null )
                {

                    List<String> searchErrors = (List<String>)searchResult.get("errors");
                    if (searchErrors != null)
                    {
                        for (String error : searchErrors)
                        {
                            model.getJSONArray("errors").put(error);
                        }                 
                    }
                    model.put("pages", searchResult.get("pages"));                   
                    testCasesIssues = (List<Issue>)searchResult.get("issues") ;                                
                    
                    if (testCasesIssues != null && !testCasesIssues.isEmpty())
                    {                        
                        panelService.buildIssueModels(testCasesIssues, model, testCasesFieldsClone);
                    }
                } 
            }
  
        }
        else
        {
            
            // Same legacy check as the statistics: any data key beyond the plan's own key and the
            // deletion marker selects the legacy snapshot panel.
            PropertySet propertySet = SynapseUtil.getPropertySetForId(issue.getId(), "com.zalviria.synapse.testrundata");
            Collection<String> collection = propertySet.getKeys();
            if (collection != null)
            {
                collection.remove(issue.getKey());      
                collection.remove("com.zalviria.synapse.testrun.subtests.deleted");
            }
            if (collection != null && !collection.isEmpty())
            {    
                LOG.debug("Using legacy snapshot service: " + collection);
                ServiceFactory.getInstance().getLegacySnapshotPanelService().fillLegacySnapshotPanel(issue, model, orderBy, orderType, assignee, testCaseState, startIndex, l);
            }
            else
            {
                LOG.debug("Test Plan is closed, fill tc snapshots model");
                snapshotPanelService.fillSnapshotPanel(issue, model, orderBy, orderType, assignee, testCaseState, startIndex, l);
            }
            
        }        
    }
    /**
     * The second parameter receives the issueKey request value and is passed as the first argument
     * to getTestCasesByTestSuite, together with the "Project" scope and projectKey. The suite's
     * test cases and subtests are then fetched sorted and reordered so children follow their
     * parents.
     */
    private void fillTestSuiteModel(String projectKey, String priority, int startIndex, final JSONObject model, User user, String orderBy,
    JSONArray fields, String panelType, String orderType, String limit, String assignee) throws JSONException
    {
        
        TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
        List<Issue> issues = null;
        TestCaseSearcher testCaseSearcher  = new TestCaseSearcher();
        Map searchResult = null;
        // The logged-in user is read again from the authentication context instead of using the
        // user parameter. Both come from the same source within one request.
        List<Issue> testCasesIssues = testSuiteService.getTestCasesByTestSuite(priority,"Project", projectKey , JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()); 
        List<String> keys = new ArrayList<>();
        for (Issue testCase: testCasesIssues)
        {
            keys.add(testCase.getKey());                    
        }
        
        PanelPrefsService panelPrefsService = ServiceFactory.getInstance().getPanelPrefsService();
        
        int l = 0;
        try
        {
            l = Integer.parseInt(limit);
        }
        catch (Exception ex)
        {
            // reset limit to default if limit is incorrect 
            panelPrefsService.resetLimit(panelType, user);
        }
        
        // The parsed limit only updates the stored preference. The search below takes no start
        // index or limit, so the whole suite is returned.
        if (l > 0)
        {          
            panelPrefsService.saveLimit(panelType, user, l);       
        }
        else
        {            
            panelPrefsService.getDefaultLimit();            
        }

        try
        {
            issues = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(orderBy, orderType, keys.toArray(new String[0]) , user);
        }
        catch (SearchException ex)
        {
            LOG.error(ex);
            // The exception object itself is appended to the errors array, and issues stays null.
            model.getJSONArray("errors").put(ex);
        }
        if (issues != null)
        {
           // The ordering from the search is kept except where sort moves a child to sit right
           // after its parent.
           sort(issues);
        }
        panelService.buildIssueModels(issues, model, fields);       
        
        
        
        String customColor = applicationProperties.getString("com.zalviria.jira.plugin.synapse.custom.design");
        LOG.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customColor);      
        // Put after the rows are built. Only the suite model receives customDesign at this point;
        // the other list models receive it before their fields.
        model.put("customDesign", customColor);
        
    }
    /**
     * Casts without any check. A non-List argument throws ClassCastException, and null is returned
     * as null.
     */
    public static List cast(Object obj) { return (List) obj; }
    

}

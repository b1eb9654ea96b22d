/*
 * Jira administration web action for the plugin's configuration page. It shows the current
 * settings and validates and saves the choices for issue types, custom fields, link type and
 * licence. It also saves the advanced toggles, repository and dashboard-group settings, and
 * creates or deletes a test project with its statuses, screens, workflows and workflow schemes.
 * doExecute answers GET with the "input" view and sends POST through isValid and doSaveSettings,
 * which write the choices to application properties and to a shared SynapseSetup before calling
 * setupProperties. Getters fill their fields lazily from stored settings, while setters bound from
 * the request replace them, so submitted values win over stored ones.
 */
package com.zalviria.jira.plugin.synapse.config.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseSetup;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.FisheyeService;
import com.zalviria.jira.plugin.synapse.service.TestProjectService;
import com.zalviria.jira.plugin.synapse.service.WorkflowImporter;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.util.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Several fields (issueLinksList, fisheyeProjects, allOtherProjects, the id and name strings) are
 * cached on first read, so each value is computed at most once per action instance unless a setter
 * or doSaveSettings replaces it.
 */
public class SynapseConfigActionSupport extends JiraWebActionSupport {
	
    private static final long serialVersionUID = 8404857305895598690L;
    private static final com.atlassian.extras.common.log.Logger.Log LOG = JiraComponentCache.getLogger(SynapseConfigActionSupport.class);	

    /**
     * Sentinel select value meaning "create a new item"; it is the first key in getIssueLinksList
     * and is compared against the id fields to decide whether a typed name is used.
     */
    private static final String NEW_ITEM_VALUE = "-1";
    /**
     * Fallback names that nameOrDefault returns when SynapseUtil finds no matching custom field.
     */
    private static final String PARENT_REQUIREMENT_DEFAULT_NAME = "Parent Requirement"; 
    private static final String REQUIREMENT_DEFAULT_NAME = "Requirement";
    private static final String TEST_CASE_DEFAULT_NAME = "Test Case";
    private static final String TEST_CASE_RESULTS_DEFAULT_NAME = "Test Case Results";
    private static final String TEST_CASE_STATE_DEFAULT_NAME = "Test Case State";
    private static final String TEST_CASE_STEPS_DEFAULT_NAME = "Test Case Steps";
    private static final String TEST_PLAN_STATE_DEFAULT_NAME = "Test Plan State";
    private static final String TEST_SUITE_DEFAULT_NAME = "Test Suite";
    
    /**
     * Plugin information map taken once when the action is built and handed unchanged to the view.
     */
    private Map pluginInfo = Constants.getPluginInfo();
    
    private String reqId;
    
    /**
     * Stored as one comma-joined string; getRequirementKeys splits it back into a list and
     * setRequirementKeys joins a list into it.
     */
    private String requirementKeys;

    private String tcId;

    private String trId;

    private String bugId;

    /**
     * Same comma-joined form as requirementKeys, handled by getBugKeys and setBugKeys.
     */
    private String bugKeys;

    private String subReqId;
    
    private String subTestId;

    private String issueLinkType;

    private String license;

    private String activePanel;

    private String parentRequirementCfName;

    private String requirementCfName;

    private String testCaseCfName;

    private String testCaseResultsCfName;

    private String testCaseStateCfName;

    private String testCaseStepsCfName;

    private String testRunStateCfName;

    private String testSuiteCfName;

    private String reqNameLabel;

    private String bugNameLabel;

    private String bugsSelect;

    private String requirementsSelect;

    /**
     * Cache for getIssueLinksList, built on first call and kept in insertion order.
     */
    private Map issueLinksList;

    private String issueLinkTypeName;

    private String issueLinkTypeOutwards;

    private String issueLinkTypeInwards;

    private String bugName;

    private String reqName;

    private String tcName;

    private String trName;

    private String subReqName;
    
    private String subTestName;
    
    private String deleteSubtests;
    
    private String allowCrossProjectIssues;
    
    private String useLegacyNavMenu;
    
    private String useSubtests;

    private String fisheye;

    private String fisheyeLink;

    private String fisheyeLogin;

    private String fisheyePassword;

    private List fisheyeProjects;

    private List allOtherProjects;

    /**
     * Starts empty, so when no configuration parameter is posted the JSON parse in
     * doSaveAdvancedSettings fails and the repository mappings are left untouched.
     */
    private String configuration = "";

    private ApplicationProperties applicationProperties = JiraComponentCache.getApplicationProperties2();

    /**
     * Resolved from the authentication context when the action is built, so messages use the
     * locale of the user making this request.
     */
    private final I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    
    private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

    /**
     * Shared by doExecute, doSaveSettings and the licence getters: the licence getters only show
     * data after doExecute has set and validated the licence on this same instance.
     */
    SynapseSetup setupExecutor = new SynapseSetup(i18nHelper);
    
    /**
     * The licence storage manager is injected by the plugin container and is only read by
     * getLicenseManagerUrl and isUpmLicenseSupport.
     */
    public SynapseConfigActionSupport(ThirdPartyPluginLicenseStorageManager licenseStorageManager)
    {
        this.licenseStorageManager = licenseStorageManager;
    }
    
    /**
     * The URI comes from the licence storage manager; an unresolved-plugin exception is logged and
     * not rethrown.
     */
    public String getLicenseManagerUrl() {
    	URI uri = null;
		try {
			uri = licenseStorageManager.getPluginManagementUri();
		} catch (PluginLicenseStoragePluginUnresolvedException e) {
			LOG.error("", e);
		}
		return uri.toString();
	}
    
    /**
     * Saves the advanced panel: subtest toggles, cross-project issues, the legacy menu, repository
     * settings and dashboard groups. Without ADMINISTER it only redirects back to the config page,
     * so nothing is written.
     */
    public String doSaveAdvancedSettings() {
    	
    	if (!this.isHasPermission(Permissions.ADMINISTER)) {
    		LOG.error("No permission to configure the SYNAPSE plugin");
            return this.forceRedirect(request.getContextPath() + "/secure/SYNAPSEConfig.jspa");
        }
    	this.getJiraServiceContext().getI18nBean();
    	// use subtests instead test cases
    	LOG.debug("use subtests instead testcases in test plans from request: " + useSubtests);
    	// Only the exact values "on" and "off" are stored; null, empty or any other value leaves
    	// the stored setting as it was.
    	if (useSubtests != null && !useSubtests.isEmpty()) {
    		if (useSubtests.equals("on")) {
    			applicationProperties.setString("com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases", "on");
    		} else if (useSubtests.equals("off")) {
    			applicationProperties.setString("com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases", "off");
    		}
    	}
    	
    	//delete subtests if removed from test plan
    	LOG.debug("delete subtests if removed from test plan from request: " + deleteSubtests);
    	if (deleteSubtests != null && !deleteSubtests.isEmpty()) {
    		if (deleteSubtests.equals("on")) {
    			applicationProperties.setString("com.zalviria.jira.plugin.synapse.testplan.delete.subtests.if.removed.from.tp", "on");
    		} else if (deleteSubtests.equals("off")) {
    			applicationProperties.setString("com.zalviria.jira.plugin.synapse.testplan.delete.subtests.if.removed.from.tp", "off");
    		}
    	}

    	//allow cross-project issues
    	LOG.debug("allow cross-project issues: " + allowCrossProjectIssues);
    	if (allowCrossProjectIssues != null && !allowCrossProjectIssues.isEmpty()) {
    		if (allowCrossProjectIssues.equals("on")) {
    			applicationProperties.setString("com.zalviria.jira.plugin.synapse.allow.cross.project.custom.fields", "on");
    		} else if (allowCrossProjectIssues.equals("off")) {
    			applicationProperties.setString("com.zalviria.jira.plugin.synapse.allow.cross.project.custom.fields", "off");
    		}
    	}
    	
    	//use legacy nav menu
    	LOG.debug("use legacy nav menu: " + useLegacyNavMenu);
    	// Unlike the toggles above, anything other than "on", including an absent checkbox (null),
    	// stores "off".
    	if (useLegacyNavMenu != null && useLegacyNavMenu.equals("on")) {
    		applicationProperties.setString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu", "on");
		} else {
			applicationProperties.setString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu", "off");
		}
    	
    	//fisheye repository configuration
        DashboardConfig.setFisheyeEnabled(fisheye !=null && fisheye.equals("yes") );
        
        // A blank password goes through saveRestLinkAndLogin, which takes only link and login, so
        // an empty password field never reaches saveSettings.
        if( !TextUtils.stringSet(fisheyePassword) ){
        	FisheyeService.saveRestLinkAndLogin(fisheyeLink, fisheyeLogin);
        }
        else {
        	FisheyeService.saveSettings(fisheyeLink, fisheyeLogin, fisheyePassword);
        }
        LOG.debug("Saving repo configuration " + configuration);
        LOG.debug(configuration);
        JSONObject jsonconfiguration = new JSONObject();
        JSONArray warningsarray = new JSONArray();

        try 
        {
        	// If parsing fails, jsonconfiguration stays the empty object built above, so the
        	// getJSONArray call below throws, is logged, and repocnf stays null.
        	jsonconfiguration = new JSONObject(configuration);
        	
        } 
        catch (Exception e) 
        {
        	warningsarray.put("Configuration format invalid");
        }

        JSONArray repocnf = null;

        try 
        {
        	repocnf = jsonconfiguration.getJSONArray("repoConfig");
        } 
        catch (JSONException e1) 
        {   
        	LOG.error(e1);
        }
        
        // The stored mappings are cleared only when a repoConfig array was found, so a malformed
        // or missing configuration keeps the existing ones.
        if ( repocnf != null )
        {
        	FisheyeService.clearRepositories();
        
        	// Each entry needs "key" and "repo", e.g. {"key":"ABC","repo":"abc-repo"} maps project
        	// ABC to abc-repo; an entry missing either is logged and skipped while the rest are
        	// still saved.
        	for (int i=0;i<repocnf.length();i++)
        	{
        		JSONObject cnf;
        		try 
        		{
        			cnf = repocnf.getJSONObject(i);
        			FisheyeService.setProjectRepo(cnf.getString("key"), cnf.getString("repo"));
        		}
        		catch (JSONException e) 
        		{
        			LOG.error(e);
        		}    	
        	}
        }
    	
    	// selected groups
    	String[] groups = request.getParameterValues("selectedGroups");
        
        List selectedGroups = new ArrayList();

        // Each group name is cleaned with removeBadSymbols and then deduplicated, keeping
        // first-seen order; with no selectedGroups parameter an empty list is saved.
        if (groups != null) {
        	for (String group : groups) {
                group = SynapseUtil.removeBadSymbols(group);
            	if (!selectedGroups.contains(group)) {
            		selectedGroups.add(group);
            	}
            }
        }
        LOG.debug("Saving groups: " + selectedGroups);
        DashboardAllowedCondition.saveSelectedGroups(selectedGroups);
        
    	// Redirects back to the config page whether or not any step above logged an error.
    	return this.forceRedirect(request.getContextPath()+"/secure/SYNAPSEConfig.jspa");
    }
    /**
     * Entry point for the main page: checks permission, loads and validates the licence into
     * setupExecutor, settles the legacy-menu property, then either renders the form (GET) or saves
     * it (POST).
     */
    @Override
    protected String doExecute() {
        if(!this.isHasPermission(Permissions.ADMINISTER)) {
            LOG.error("No permission to configure the SYNAPSE plugin.");
            // The permission message is added only if it isn't already among the error messages,
            // so repeated checks in one request show it once.
            if ((this.errorMessages == null) || (!this.errorMessages.contains(i18nHelper.getText("com.zalviria.synapse.permission.error")))) {
                this.addErrorMessage(i18nHelper.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }
        
        // Any exception while reading or validating the licence is caught and dropped, so the page
        // still renders; the licence getters then show whatever setupExecutor holds.
        try {
            String property = applicationProperties.getText("com.zalviria.jira.plugin.synapse.license");            LOG.debug("Get property com.zalviria.jira.plugin.synapse.license : " + property);
        	this.license = property;
        	setupExecutor.setLicense(property);
            setupExecutor.validateLicense();
        }
        catch (Exception ce) {

        }
        // Runs only when no value was bound from the request. A missing property becomes "on"; an
        // existing value equal to "off" ignoring case is rewritten as "off"; any other stored
        // value is left alone.
        if (useLegacyNavMenu == null) {
        	// get use legacy navmenu value
        	if (applicationProperties.getString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu") != null) {
        		if (applicationProperties.getString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu").equalsIgnoreCase("off")) {
        			applicationProperties.setString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu", "off");
        		}
        	} else {
        		applicationProperties.setString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu", "on");
        	}
        }
        Object o;
        // Any method other than POST, such as GET, returns "input" without saving.
        if (this.request.getMethod().equals("POST")) {
        	 o = doSaveSettings();
        } else {
        	o = "input";
        }

        return (String) o;
    }
    
    /**
     * Saves the main form: re-checks permission, validates, copies request values into fields,
     * clears names for choices that don't create new items, persists the chosen ids and hands
     * everything to setupExecutor.
     */
    private String doSaveSettings() {
        if (!this.isHasPermission(Permissions.ADMINISTER)) {
        	LOG.error("No permission to configure the SYNAPSE plugin.");
            if ((this.errorMessages == null) || (!this.errorMessages.contains(i18nHelper.getText("com.zalviria.synapse.permission.error")))) {
                this.addErrorMessage(i18nHelper.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }
        // On validation failure it returns "error" and nothing is stored; errors added by isValid
        // stay on the action for the view.
        if (isValid()) {
            // These request parameters are read directly and HTML-encoded with a length limit,
            // overriding anything bound through the matching setters; reqId, bugId and
            // parentRequirementCfName are not read here and keep their setter or getter values.
            reqNameLabel = SynapseUtil.htmlEncodeStrLimit(request.getParameter("reqnamelabel"));
            bugNameLabel = SynapseUtil.htmlEncodeStrLimit(request.getParameter("bugnamelabel"));
            requirementsSelect = SynapseUtil.htmlEncodeStrLimit(request.getParameter("requirementsselect"));
            bugsSelect = SynapseUtil
                    .htmlEncodeStrLimit(request.getParameter("bugsselect"));
            requirementCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("requirementCfName"));
            testCaseCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("testCaseCfName"));
            testCaseResultsCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("testCaseResultsCfName"));
            testCaseStateCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("testCaseStateCfName"));
            testCaseStepsCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("testCaseStepsCfName"));
            testRunStateCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("testRunStateCfName"));
            testSuiteCfName = SynapseUtil.htmlEncodeStrLimit(request.getParameter("testSuiteCfName"));
            subTestId = SynapseUtil.htmlEncodeStrLimit(request.getParameter("subTestId"));
            subReqId = SynapseUtil.htmlEncodeStrLimit(request.getParameter("subReqId"));
            trId = SynapseUtil.htmlEncodeStrLimit(request.getParameter("trId"));
            tcId = SynapseUtil.htmlEncodeStrLimit(request.getParameter("tcId"));

            // The comma-separated selections are split and rejoined through the setters, e.g.
            // "A,B" gives bugKeys "A,B"; the raw strings are also stored as properties below.
            if (bugsSelect != null) setBugKeys(Arrays.asList(bugsSelect.split(",")));
            if (requirementsSelect != null) setRequirementKeys(Arrays.asList(requirementsSelect.split(",")));

            if (bugNameLabel != null) setBugName(bugNameLabel);
            if (reqNameLabel != null) setReqName(reqNameLabel);

            // A typed name only matters when its select is on NEW_ITEM_VALUE. E.g. tcId "10001"
            // clears tcName, so setTestCaseIssueTypeName is not called; tcId "-1" with tcName
            // "Test Case" passes that name on.
            if (!NEW_ITEM_VALUE.equals(bugId)) bugName = null;
            if (!NEW_ITEM_VALUE.equals(reqId)) reqName = null;
            if (!NEW_ITEM_VALUE.equals(tcId)) tcName = null;
            if (!NEW_ITEM_VALUE.equals(trId)) trName = null;
            if (!NEW_ITEM_VALUE.equals(subReqId)) subReqName = null;
            if (!NEW_ITEM_VALUE.equals(subTestId)) subTestName = null;
            // The three link-type text fields are cleared together unless "create new" was chosen,
            // so setParentLinkInward and setParentLinkOutward below then receive null.
            if (!NEW_ITEM_VALUE.equals(issueLinkType)) 
            {
                issueLinkTypeName = null;
                issueLinkTypeOutwards = null;
                issueLinkTypeInwards = null;
            }

            // The selected ids, or "-1" for new items, are stored under the *.name properties;
            // doCreateTP later reads testcase.name and testrun.name from here as issue-type
            // arguments.
            if (reqId != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.requirement.name", reqId);
            if (tcId != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.testcase.name", tcId);
            if (trId != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.testrun.name", trId);
            if (bugId != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.bug.name", bugId);
            if (subReqId != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.subrequirement.name", subReqId);
            if (subTestId != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.subtest.name", subTestId);
            if (requirementsSelect != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.requirements.list", requirementsSelect);
            if (bugsSelect != null) applicationProperties.setString("com.zalviria.jira.plugin.synapse.bugs.list", bugsSelect);



            // The logged-in user is handed to setupExecutor before setupProperties runs.
            setupExecutor.setAdminUser(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());

            if (bugName != null) setupExecutor.setBugIssueTypeName(bugName);
            if (reqName != null) setupExecutor.setRequirementIssueTypeName(reqName);
            if (tcName != null) setupExecutor.setTestCaseIssueTypeName(tcName);
            if (trName != null) setupExecutor.setTestPlanIssueTypeName(trName);
            if (subReqName != null) setupExecutor.setSubRequirementIssueTypeName(subReqName);
            if (subTestName != null) setupExecutor.setSubTestIssueTypeName(subTestName);
            // Only the link-type name is null-guarded; inward and outward are passed even when
            // null.
            if (issueLinkTypeName != null) setupExecutor.setParentLinkTypeName(issueLinkTypeName);
            setupExecutor.setParentLinkInward(issueLinkTypeInwards);
            setupExecutor.setParentLinkOutward(issueLinkTypeOutwards);
            setupExecutor.setRequirementFieldName(requirementCfName);
            setupExecutor.setTestCaseFieldName(testCaseCfName);
            setupExecutor.setTestSuiteFieldName(testSuiteCfName);
            setupExecutor.setTestCaseStateFieldName(testCaseStateCfName);
            setupExecutor.setTestCaseStepsFieldName(testCaseStepsCfName);
            setupExecutor.setTestRunStateFieldName(testRunStateCfName);
            setupExecutor.setTestCaseResultsFieldName(testCaseResultsCfName);
            setupExecutor.setParentFieldName(parentRequirementCfName);

            if (bugKeys != null) setupExecutor.setBugsList(bugKeys);
            if (requirementKeys != null) setupExecutor.setRequirementsList(requirementKeys);

            setupExecutor.setLicense(license);

            String tpCreate = this.request.getParameter("tpCreate");
            LOG.debug("tpCreate: " + tpCreate);
            String tpDelete = this.request.getParameter("tpDelete");
            LOG.debug("tpDelete: " + tpDelete);

            // setupProperties does the actual setup; its errors are copied onto this action before
            // the redirect, so they are available to the redirected page only if the framework
            // carries them.
            setupExecutor.setupProperties(true);
            this.addErrorMessages(setupExecutor.getErrors());
            return getRedirect("/secure/SYNAPSEConfig.jspa");
        } else {
            return "error";
        }
    }

    /**
     * Validates "create new" choices: the link type needs a unique name plus outward and inward
     * descriptions, and each new test case, test plan, sub-requirement or sub-test type needs a
     * non-blank name not already used. Requirement and bug choices are not checked.
     */
    private boolean isValid() {
        if (NEW_ITEM_VALUE.equals(issueLinkType)) {
            String warns = "";
            //check issue link name uniqueness
            if (StringUtils.isNotBlank(issueLinkTypeName)) {
                // Name uniqueness is only checked for a non-blank name; any existing link type
                // with that name counts as a clash.
                Collection issueLinkTypes = JiraComponentCache.getIssueLinkTypeManager().getIssueLinkTypesByName(issueLinkTypeName);
                if (issueLinkTypes.size() > 0)
                {
                    warns += "<br>" + i18nHelper.getText("com.zalviria.synapse.config.operation.issuelink.exist.warn");
                }
            }
            //check blank and empty fields
            if (StringUtils.isBlank(issueLinkTypeName) || StringUtils.isBlank(issueLinkTypeOutwards) || StringUtils.isBlank(issueLinkTypeInwards)) {
                // Builds a comma-separated list of the blank fields, e.g. blank outward and inward
                // give " <outward label>, <inward label>" after the warning text.
                String fields = "";
                if (StringUtils.isBlank(issueLinkTypeName))
                    fields += " " + i18nHelper.getText("com.zalviria.synapse.config.operation.issuetype.issuelinktype.name");
                if (StringUtils.isBlank(issueLinkTypeOutwards)) {
                    if (fields.length() > 0) fields += ",";
                    fields += " " + i18nHelper.getText("com.zalviria.synapse.config.operation.issuetype.issuelinktype.outwards");
                }
                if (StringUtils.isBlank(issueLinkTypeInwards)) {
                    if (fields.length() > 0) fields += ",";
                    fields += " " + i18nHelper.getText("com.zalviria.synapse.config.operation.issuetype.issuelinktype.inwards");
                }
                warns += "<br>" + i18nHelper.getText("com.zalviria.synapse.config.operation.issuelink.warn") + fields;
            }
            //set errors in fields
            if (warns.length() > 0) this.addError("issueLinkTypeName", warns.substring(4));
        }
        validateIssueType("tcId", tcId, tcName);
        validateIssueType("trId", trId, trName);
        validateIssueType("subReqId", subReqId, subReqName);
        validateIssueType("subTestId", subTestId, subTestName);
        // The result reflects every field error on the action, including any added before this
        // call.
        return !this.getHasErrors();
    }

    /**
     * Checks one issue-type choice only when existsFlag is NEW_ITEM_VALUE: a blank name gives the
     * blank warning, otherwise a case-sensitive exact match against all issue types gives the
     * exists warning, at most once per field.
     */
    private void validateIssueType(String fieldName, String existsFlag, String newName){
        if (NEW_ITEM_VALUE.equals(existsFlag)) {
            if (StringUtils.isBlank(newName)) {
                this.addError(fieldName, i18nHelper.getText("com.zalviria.synapse.config.operation.issuetype.warn"));
            } else {
                Collection issueTypeObjects = JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();
                for (Iterator iterator = issueTypeObjects.iterator(); iterator.hasNext();) {
                    IssueType issueType = (IssueType)iterator.next();
                    if (issueType.getName().equals(newName)){
                        this.addError(fieldName, i18nHelper.getText("com.zalviria.synapse.config.operation.issuetype.exist.warn"));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Deletes the fixed-key test project if it exists and returns the "test-project" view whether
     * or not anything was deleted.
     */
    public String doDeleteTP() {
        if (!this.isHasPermission(Permissions.ADMINISTER)) {
        	LOG.error("No permission to configure the SYNAPSE plugin.");
            if ((this.errorMessages == null) || (!this.errorMessages.contains(i18nHelper.getText("com.zalviria.synapse.permission.error")))) {
                this.addErrorMessage(i18nHelper.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }
    	// The service is built with SynapseUtil.getAdminUser, not the logged-in user checked
    	// above.
    	TestProjectService testProjectService = new TestProjectService(SynapseUtil.getAdminUser());

        Project proj = JiraComponentCache.getProjectManager2().getProjectObjByKey("SYNAPSE");
        if (proj != null){
        	testProjectService.deleteTestProject(proj);
        }
        return "test-project";
    }

    /**
     * Builds the pieces the test project needs and then creates the project: statuses first
     * because the workflows need their ids, then screens, then the three workflows, then two
     * workflow schemes, then the project bound to the automatic scheme.
     */
    public String doCreateTP() {
        if (!this.isHasPermission(Permissions.ADMINISTER)) {
        	LOG.error("No permission to configure the SYNAPSE plugin.");
            if ((this.errorMessages == null) || (!this.errorMessages.contains(i18nHelper.getText("com.zalviria.synapse.permission.error")))) {
                this.addErrorMessage(i18nHelper.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }

        // The logged-in user's name is used by WorkflowImporter when it creates workflows.
        User adminUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

        // These properties hold the select values saved by doSaveSettings and are passed as
        // issue-type arguments when workflows are added to schemes.
        String testCaseIssueTypeName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.testcase.name");
        String testPlanIssueTypeName = applicationProperties.getString("com.zalviria.jira.plugin.synapse.testrun.name");

        WorkflowSchemeManager workflowSchemeManager = JiraComponentCache.getWorkflowSchemeManager2();
        WorkflowImporter workflowCreator = new WorkflowImporter(adminUser.getName());
        WorkflowManager workflowManager = JiraComponentCache.getWorkflowManager2();

        JiraWorkflow manualWorkflow = null;
        JiraWorkflow automaticWorkflow = null;
        JiraWorkflow testPlanWorkflow = null;
        try {
        	
        	//Create required statuses
	         Status openStatus = getOrCreateStatus("Open"); 
	         Status closedStatus = getOrCreateStatus("Closed"); 
	         Status passedStatus = getOrCreateStatus("Passed"); 
	         Status failedStatus = getOrCreateStatus("Failed");
	         Status cantTestStatus = getOrCreateStatus("Can't Test");
	         Status inProgressStatus = getOrCreateStatus("In Progress");
	         
        	//Create required custom field screens
	         List customFields1 = new ArrayList();
	         customFields1.add(SynapseUtil.getTestCaseResultsField());
	         String automaticTCScreenId = getOrCreateFieldScreen("Synapse Test Case Results Automatic screen", customFields1);
	         customFields1.add(0,SynapseUtil.getTestCaseStateField());
	         String manualTCScreenId = getOrCreateFieldScreen("Synapse Test Case Results Manual screen", customFields1);
	         // This map is shared by the manual and automatic workflows: the automatic call
	         // overwrites "screen1" but still carries "open" and "close" from the manual step.
	         Map workflowParams = new HashMap();
         
        	//Generate manual workflow 
        	 if ((openStatus !=null ) && (closedStatus !=null)) {
	        	// Keys such as "screen1", "open" and "close" are the parameters WorkflowImporter
	        	// substitutes into the named workflow XML template.
	        	workflowParams.put("screen1", manualTCScreenId);
	        	workflowParams.put("open", openStatus.getId());
	         	workflowParams.put("close", closedStatus.getId());
	         	manualWorkflow = workflowCreator.createWorkflow("manualtestcase.xml", 
	         											"Test Case Manual workflow", 
	         											"synapseRT Test Case Manual workflow", 
	         											  workflowParams);
	        }
        	 
	        //Generate automatic workflow
            if ((passedStatus != null) && (failedStatus != null)) {
            	 workflowParams.put("screen1", automaticTCScreenId);
	             workflowParams.put("passed", passedStatus.getId());
	             workflowParams.put("failed", failedStatus.getId());
	             workflowParams.put("canttest", cantTestStatus.getId());
	             
	             automaticWorkflow = workflowCreator.createWorkflow("automatictestcase.xml", 
										             		"Test Case Automatic workflow", 
										             		"synapseRT Test Case Automatic", 
										             		workflowParams);
            }
            
        	//Create the test plan results screen
	         String testPlanResultsScreen = getOrCreateFieldScreen("Synapse Test Plan Results screen", customFields1);
        	//Generate test plan workflow
	         if ((openStatus !=null ) && (inProgressStatus !=null)) {
	        	 // The test plan workflow uses its own map, so it gets none of the test case
	        	 // entries.
	        	 Map params3 = new HashMap();
	        	 params3.put("screen1", testPlanResultsScreen);
		         params3.put("open", openStatus.getId());
		         params3.put("progress", inProgressStatus.getId());
		         params3.put("close", closedStatus.getId());
	             
			    testPlanWorkflow = workflowCreator.createWorkflow("wtestrun.xml", 
							             			 "Test Plan workflow", 
							             			 "synapseRT Test Plan workflow", 
							             			  params3);
	         }
	        Scheme manualScheme = null;
            //Associate workflows with testcase and testrun issuetypes
            
            if (!workflowSchemeManager.schemeExists("synapseRT Manual Scheme")) {
            	manualScheme = workflowSchemeManager.createSchemeObject(
						            		"synapseRT Manual Scheme", 
						            		"synapseRT Manual Scheme");
            	if (manualScheme != null) {
            		GenericValue scheme = workflowSchemeManager.getScheme(manualScheme.getId());
            		if (scheme != null) {
            			// In both schemes the test case type gets its workflow (manual or
            			// automatic), the test plan type gets the test plan workflow, and issue
            			// type "0" gets Jira's default workflow; each missing workflow is logged
            			// and skipped.
            			if (manualWorkflow != null)
            				workflowSchemeManager.addWorkflowToScheme(scheme,manualWorkflow.getName(),testCaseIssueTypeName);
            			else
            				LOG.error("Automatic workflow object is null");
						
            			if (testPlanWorkflow !=null)
            				workflowSchemeManager.addWorkflowToScheme(scheme,testPlanWorkflow.getName(),testPlanIssueTypeName);
            			else
            				LOG.error("Test Plan worlflow object is null");
				
                        if (workflowManager.getDefaultWorkflow() != null)
                            workflowSchemeManager.addWorkflowToScheme(scheme,workflowManager.getDefaultWorkflow().getName(),"0");
				            else
                        		LOG.error("Default workflow object is null");
				        LOG.debug("scheme is not null") ;
					
            		} else {
            			LOG.error("scheme is null") ;
            		}
            	} else {
            		LOG.error("Manual workflow scheme is null");
            	}
            }
            
           

            LOG.debug("workflowSchemeManager.schemeExists(SetupConstants.DEFAULT_AUTOMATIC_WORKFLOW_SCHEME_NAME)" +
            			workflowSchemeManager.schemeExists("synapseRT Automatic Scheme"));
            if (!workflowSchemeManager.schemeExists("synapseRT Automatic Scheme")) {
            	Scheme automaticScheme = workflowSchemeManager.createSchemeObject(
	            		"synapseRT Automatic Scheme", 
	            		"synapseRT Automatic Scheme");
            	if (automaticScheme != null) {
                    GenericValue scheme = workflowSchemeManager.getScheme(automaticScheme.getId());
		            if (scheme != null) {
		                    if (automaticWorkflow!=null)
		                        workflowSchemeManager.addWorkflowToScheme(scheme,automaticWorkflow.getName(),testCaseIssueTypeName);
		                    else
		                        LOG.error("Automatic workflow object is null");
						
		                    if (testPlanWorkflow !=null)
		                        workflowSchemeManager.addWorkflowToScheme(scheme,testPlanWorkflow.getName(),testPlanIssueTypeName);
		                    else
		                        LOG.error("Test Plan worlflow object is null");

                            if (workflowManager.getDefaultWorkflow() != null)
                                workflowSchemeManager.addWorkflowToScheme(scheme,workflowManager.getDefaultWorkflow().getName(),"0");
                            else
                                LOG.error("Default workflow object is null");
						
		                    LOG.debug("scheme is not null") ;
		            } else {
		            	LOG.error("scheme is null") ;
		            }
            	}  else {
            		LOG.error("Automatic workflow is null");
            	}
            }
        } catch (GenericEntityException e) {
        	// A database error here ends scheme setup but doesn't stop project creation below.
        	LOG.error("Error during workflows generation",e);
        }
        TestProjectService testProjectService =
                new TestProjectService(SynapseUtil.getAdminUser());

        try {
            // The project is set up against the automatic scheme name, even if that scheme already
            // existed or failed to be created above; any exception is logged and the view is still
            // "test-project".
            testProjectService.setupProject("SYNAPSE",
                    "synapseRT Automatic Scheme");
        } catch (Exception ce) {
            LOG.error("", ce);
        }
        
        return "test-project";
    }
    /**
     * Returns the status with this exact name, creating it with a description and icon when
     * missing, then looks it up again so the caller gets the stored object or null if creation
     * failed.
     */
    private static Status getOrCreateStatus(String statusName) {
        
    	Status status = JiraComponentCache.getConstantsManager2().getStatusByName(statusName);
        if (status!=null) {
        	return status;
        } else {
        	 StatusManager statusManager = JiraComponentCache.getStatusManager();
        	 // The generic icon is the default; only "Passed", "Failed" and "Can't Test", compared
        	 // ignoring case, get the plugin's own status icons.
        	 String iconUrl = "/images/icons/genericissue.gif";
        	 if (statusName.equalsIgnoreCase("Passed"))
        		 iconUrl ="/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/status_passed.gif";
        	 else if (statusName.equalsIgnoreCase("Failed"))
        		 iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/status_failed.gif";
        	 else if (statusName.equalsIgnoreCase("Can't Test"))
        		 iconUrl = "/download/resources/com.zalviria.jira.plugin.synapse/synapse/css/images/icons/status_canttest.gif";
        	
        	 try
        	 {
        	  statusManager.createStatus(statusName, "synapseRT "+statusName+" status", iconUrl);       	
        	} catch (Exception e) {
        		LOG.error("Cannot create status " + statusName);
        	}
            return JiraComponentCache.getConstantsManager2().getStatusByName(statusName);
        }    
    }
    
    /**
     * Returns the id, as a string, of the screen named screenName, creating it when no screen has
     * that exact name; an existing screen is returned as is, without checking or adding its
     * fields.
     */
    private static String getOrCreateFieldScreen(String screenName, List customFields) {
        Collection<FieldScreen> screens = JiraComponentCache.getFieldScreenManager2().getFieldScreens();
        String result = null;
        boolean include = false;
        FieldScreenManager screenManager = JiraComponentCache.getFieldScreenManager2();
          for (FieldScreen screen : screens) {
            if (screenName.equals(screen.getName())) {
            	include = true;
	            result = screen.getId().toString();
	            break;
            }
        }
          
          if (!include) {	
			    FieldScreen screen = new FieldScreenImpl(screenManager);
			
			    screen.setName(screenName);
			    screen.setDescription(screenName);
			
			    // The screen is stored first; the "Fields" tab is then added to it with assignee,
			    // resolution and each non-null custom field in list order, so a null entry from
			    // SynapseUtil is skipped.
			    screenManager.createFieldScreen(screen);
			
			    FieldScreenTab tab = screen.addTab("Fields");
			
			    tab.addFieldScreenLayoutItem("assignee");
			    tab.addFieldScreenLayoutItem("resolution");
			    for (Iterator iterator = customFields.iterator(); iterator.hasNext(); ) {
			      CustomField cf = (CustomField)iterator.next();
			      if (cf != null) tab.addFieldScreenLayoutItem(cf.getId());
			    }
			    result = screen.getId().toString();
          }
          // The screen manager is refreshed on both paths, including when an existing screen was
          // found.
          JiraComponentCache.getFieldScreenManager2().refresh();
          
          return result;
    }
    
    /**
     * Clears the testcase and requirement properties and removes the custom fields named
     * "Requirement" and "Test Case"; failures surface as error messages, and the page still
     * redirects.
     */
    @Deprecated
    public String doCleanup() {
        if (!this.isHasPermission(Permissions.ADMINISTER)) {
            LOG.error("No permission to configure the SYNAPSE plugin.");
            if ((this.errorMessages == null) || (!this.errorMessages.contains(i18nHelper.getText("com.zalviria.synapse.permission.error")))) {
                this.addErrorMessage(i18nHelper.getText("com.zalviria.synapse.permission.error"));
            }
            return "permissionviolation";
        }
        applicationProperties.setString("com.zalviria.jira.plugin.synapse.testcase.name", null);
        applicationProperties.setString("com.zalviria.jira.plugin.synapse.requirement.name", null);
        removeCustomField2(REQUIREMENT_DEFAULT_NAME);
        LOG.debug("Requirement Custom field Removed");
        removeCustomField2(TEST_CASE_DEFAULT_NAME);
        LOG.debug("Test Case Custom field Removed");
        return getRedirect("/secure/SYNAPSEConfig.jspa");
    }

    @Deprecated
    private void removeCustomField2(String cfName) {

        CustomField customField = JiraComponentCache.getCustomFieldManager2().getCustomFieldObjectByName(cfName);

        if (customField != null) {
            try {
                LOG.debug("Trying to remove " + customField.getName());
                JiraComponentCache.getCustomFieldManager2().removeCustomField(customField);
            } catch (RemoveException e) {
                LOG.error(cfName + " custom field remove failed!", e);
                addErrorMessage(cfName + " custom field remove failed! Please remove it manually. " + e.getMessage());
            }
        }
    }
	
	public Collection getAllIssueTypes()
    {
        return JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();
    }

    /**
     * Loads the stored comma-separated list the first time and splits it; an empty or missing
     * property gives a one-element list holding "", because "".split(",") yields [""].
     */
    public List getRequirementKeys()
    {
        if (requirementKeys == null) {
            requirementKeys = StringUtils.defaultString(applicationProperties.getText("com.zalviria.jira.plugin.synapse.requirements.list"));
        }
        return Arrays.asList(requirementKeys.split(","));
    }

    /**
     * Joins the list with commas and no spaces, e.g. ["A","B"] becomes "A,B"; a null list leaves
     * the field as "", not null, so the getter then skips the stored value.
     */
    public void setRequirementKeys(List requirementKeys)
    {
        this.requirementKeys = "";
        if (requirementKeys != null)
        {
            for (Iterator iterator = requirementKeys.iterator(); iterator.hasNext();)
            {
                String key = (String) iterator.next();
                if (this.requirementKeys.length() > 0) this.requirementKeys += ",";
                this.requirementKeys += key;
            }
        }
    }

    /**
     * Same lazy load and split as getRequirementKeys, using the bugs list property.
     */
    public List getBugKeys()
    {
        if (bugKeys == null) {
            bugKeys = StringUtils.defaultString(applicationProperties.getText("com.zalviria.jira.plugin.synapse.bugs.list"));
        }
        return Arrays.asList(bugKeys.split(","));
    }

    public void setBugKeys(List bugKeys)
    {
        this.bugKeys = "";
        if (bugKeys != null)
        {
            for (Iterator iterator = bugKeys.iterator(); iterator.hasNext();)
            {
                String key = (String) iterator.next();
                if (this.bugKeys.length() > 0) this.bugKeys += ",";
                this.bugKeys += key;
            }
        }
    }

    /**
     * Setters turn null into "", so once set, the getter no longer falls back to the stored
     * property.
     */
    public void setReqId(String reqId)
    {
        this.reqId = StringUtils.defaultString(reqId);
    }

    /**
     * Falls back to the stored id only while the field is still null; the same pattern repeats for
     * the other id getters below.
     */
    public String getReqId()
    {
        if (reqId == null) {
            reqId = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.requirement.name"));
        }
        return reqId;
    }

    public void setTcId(String tcId)
    {
        this.tcId = StringUtils.defaultString(tcId);
    }

    public String getTcId()
    {
        if (tcId == null) {
            tcId = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.testcase.name"));
        }
        return tcId;
    }

    public void setTrId(String trId)
    {
        this.trId = StringUtils.defaultString(trId);
    }

    public String getTrId()
    {
        if (trId == null) {
            trId = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.testrun.name"));
        }
        return trId;
    }

    public void setBugId(String bugId)
    {
        this.bugId = StringUtils.defaultString(bugId);
    }

    public String getBugId()
    {
        if (bugId == null) {
            bugId = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.bug.name"));
        }
        return bugId;
    }

    public void setSubReqId(String subReqId)
    {
        this.subReqId = StringUtils.defaultString(subReqId);
    }

    public String getSubReqId()
    {
        if (subReqId == null) {
            subReqId = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.subrequirement.name"));
        }
        return subReqId;
    }
    
    public void setSubTestId(String subTestId)
    {
        this.subTestId = StringUtils.defaultString(subTestId);
    }

    public String getSubTestId()
    {
        if (subTestId == null) {
            subTestId = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.subtest.name"));
        }
        return subTestId;
    }

    public void setLicense(String license)
    {
        this.license = license;
    }

    /**
     * Returns "" rather than null so the view can print it directly.
     */
    public String getLicense()
    {
        if (license == null) {
            return "";
        }
        return this.license;
    }
    
    /**
     * These licence getters only read setupExecutor, so their values come from the licence set and
     * validated in doExecute.
     */
    public String getCompany(){
    	return setupExecutor.getLicenseCompany();
    }
    
    public String getType(){
    	return setupExecutor.getLicenseKeyType();
    	 
    }
    
    public String getExpireDate(){
    	return setupExecutor.getLicenseExpireDate();
    }

    public String getLicMsg(){
    	return setupExecutor.getLicenseError();
    }
    
    public String getTypeStr(){
    	return setupExecutor.getLicenseKeyTypeStr();
    }
    public String getVersion(){
    	return Constants.getSynapseVersion();
    }

    public boolean isSubTasksEnabled() {
        return SynapseUtil.isSubtasksEnabled();
    }

    public boolean isLinkingEnabled() {
        return SynapseUtil.isLinkingEnabled();
    }

    public void setIssueLinkType(String issueLinkType)
    {
        this.issueLinkType = issueLinkType;
    }

    /**
     * A value set on this action wins; otherwise the stored link-type id is used if it is still in
     * getIssueLinksList.
     */
    public String getIssueLinkType()
    {
        if (issueLinkType != null) return issueLinkType;

        String parentLinkId = applicationProperties.getString("com.zalviria.jira.plugin.synapse.issuelinktype.id");

        if (parentLinkId == null) parentLinkId = "";

        LOG.debug("Get property com.zalviria.jira.plugin.synapse.issuelinktype.id : " + parentLinkId);

        Map linkTypesMap = getIssueLinksList();

        //if the stored link type can't be found, fall back to the "Parent" link type
        Object objFound = linkTypesMap.get(parentLinkId);

        // A stale or missing id falls back to the first link type named "Parent", ignoring case.
        // E.g. stored "10100" is absent and "10000" maps to "Parent", so "10000" is returned. If
        // nothing matches, the stale id is kept as it was.
        if (objFound == null) {
            Iterator iterator = linkTypesMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                if ("Parent".equalsIgnoreCase(((String) pair.getValue()))) {
                    LOG.debug("parent link type '" + parentLinkId + "' wasn't found, changing to '" + pair.getKey() + "'");
                    parentLinkId = (String) pair.getKey();
                    break;
                }
            }
        }

        // A missing property with no "Parent" type ends as "", which becomes NEW_ITEM_VALUE so the
        // form preselects "create new".
        if (StringUtils.isEmpty(parentLinkId)) parentLinkId = "-1";
        this.issueLinkType = parentLinkId;
        return this.issueLinkType;
    }

    /**
     * NEW_ITEM_VALUE with its localized label always comes first; when linking is enabled, every
     * non-subtask link type follows, keyed by its id as a string. With linking disabled, only the
     * "create new" entry is present.
     */
    public Map getIssueLinksList()
    {
        if (this.issueLinksList == null) {
            this.issueLinksList = new LinkedHashMap();
            this.issueLinksList.put(NEW_ITEM_VALUE, i18nHelper.getText("com.zalviria.synapse.config.operation.customfield.new"));
            if (isLinkingEnabled())
            {
            	IssueLinkTypeManager issueLinkTypeManager = JiraComponentCache.getIssueLinkTypeManager();
                Collection issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes();
                if (issueLinkTypes != null)
                {
                    for (Iterator iterator = issueLinkTypes.iterator(); iterator.hasNext();)
                    {
                        IssueLinkType linkType = (IssueLinkType) iterator.next();
                        if (!linkType.isSubTaskLinkType()) this.issueLinksList.put(linkType.getId().toString(), linkType.getName());
                    }
                }
            }
        }
        return this.issueLinksList;
    }

    /**
     * Keeps any non-null value, even ""; only null is replaced, by the custom field's name when
     * the field exists, otherwise by the default name.
     */
    private static String nameOrDefault(String value, CustomField customField, String deafaultName) {
        if (value == null) {
            value = StringUtils.defaultString(customField != null ? customField.getName() : deafaultName);
        }
        return value;
    }

    /**
     * Each custom-field name getter stores its resolved value back in the field, so later calls
     * skip the lookup. A setter given null stores "", and the getter then returns "" instead of
     * the default.
     */
    public String getParentRequirementCfName() {
        this.parentRequirementCfName = nameOrDefault(this.parentRequirementCfName, SynapseUtil.getParentRequirementField(), PARENT_REQUIREMENT_DEFAULT_NAME);
        return this.parentRequirementCfName;
    }

    public void setParentRequirementCfName(String parentRequirementCfName) {
        this.parentRequirementCfName = StringUtils.defaultString(parentRequirementCfName);
    }

    public String getRequirementCfName() {
        this.requirementCfName = nameOrDefault(this.requirementCfName, SynapseUtil.getRequirementField(), REQUIREMENT_DEFAULT_NAME);
        return this.requirementCfName;
    }

    public void setRequirementCfName(String requirementCfName) {
        this.requirementCfName = StringUtils.defaultString(requirementCfName);
    }

    public String getTestCaseCfName() {
        this.testCaseCfName = nameOrDefault(this.testCaseCfName, SynapseUtil.getTestCaseField(), TEST_CASE_DEFAULT_NAME);
        return this.testCaseCfName;
    }

    public void setTestCaseCfName(String testCaseCfName) {
        this.testCaseCfName = StringUtils.defaultString(testCaseCfName);
    }

    public String getTestCaseResultsCfName() {
        this.testCaseResultsCfName = nameOrDefault(this.testCaseResultsCfName, SynapseUtil.getTestCaseResultsField(), TEST_CASE_RESULTS_DEFAULT_NAME);
        return this.testCaseResultsCfName;
    }

    public void setTestCaseResultsCfName(String testCaseResultsCfName) {
        this.testCaseResultsCfName = StringUtils.defaultString(testCaseResultsCfName);
    }

    public String getTestCaseStateCfName() {
        this.testCaseStateCfName = nameOrDefault(this.testCaseStateCfName, SynapseUtil.getTestCaseStateField(), TEST_CASE_STATE_DEFAULT_NAME);
        return this.testCaseStateCfName;
    }

    public void setTestCaseStateCfName(String testCaseStateCfName) {
        this.testCaseStateCfName = StringUtils.defaultString(testCaseStateCfName);
    }

    public String getTestCaseStepsCfName() {
        this.testCaseStepsCfName = nameOrDefault(this.testCaseStepsCfName, SynapseUtil.getTestCaseStepsField(), TEST_CASE_STEPS_DEFAULT_NAME);
        return this.testCaseStepsCfName;
    }

    public void setTestCaseStepsCfName(String testCaseStepsCfName) {
        this.testCaseStepsCfName = StringUtils.defaultString(testCaseStepsCfName);
    }

    public String getTestRunStateCfName() {
        this.testRunStateCfName = nameOrDefault(this.testRunStateCfName, SynapseUtil.getTestRunStateField(), TEST_PLAN_STATE_DEFAULT_NAME);
        return this.testRunStateCfName;
    }

    public void setTestRunStateCfName(String testRunStateCfName) {
        this.testRunStateCfName = StringUtils.defaultString(testRunStateCfName);
    }

    public String getTestSuiteCfName() {
    	this.testSuiteCfName = nameOrDefault(this.testSuiteCfName, SynapseUtil.getTestSuiteField(), TEST_SUITE_DEFAULT_NAME);
        return this.testSuiteCfName;
    }
    
    public void setTestSuiteCfName(String testSuiteCfName) {
        this.testSuiteCfName = StringUtils.defaultString(testSuiteCfName);
    }
    
    /**
     * The licence warning from setupExecutor is HTML-encoded before the view shows it.
     */
    public String getExpireMessage() {
        return SynapseUtil.htmlEncode(setupExecutor.getLicenseWarning());
    }
    public String getActionType() {
    	return "system";
    }

    /**
     * Reports "yes" or "no" for whether the fixed-key test project used by doCreateTP and
     * doDeleteTP exists.
     */
    public String getTp() {
        Project proj = JiraComponentCache.getProjectManager2().getProjectObjByKey("SYNAPSE");
        if (proj != null)
            return "yes";
        else
            return "no";
    }

    /**
     * The name getters return "" in place of null so the form fields render empty.
     */
    public String getIssueLinkTypeName()
    {
        if (issueLinkTypeName == null) return "";
        return issueLinkTypeName;
    }

    public void setIssueLinkTypeName(String issueLinkTypeName)
    {
        this.issueLinkTypeName = issueLinkTypeName;
    }

    public String getIssueLinkTypeOutwards()
    {
        if (issueLinkTypeOutwards == null) return "";
        return issueLinkTypeOutwards;
    }

    public void setIssueLinkTypeOutwards(String issueLinkTypeOutwards)
    {
        this.issueLinkTypeOutwards = issueLinkTypeOutwards;
    }

    public String getIssueLinkTypeInwards()
    {
        if (issueLinkTypeInwards == null) return "";
        return issueLinkTypeInwards;
    }

    public void setIssueLinkTypeInwards(String issueLinkTypeInwards)
    {
        this.issueLinkTypeInwards = issueLinkTypeInwards;
    }

    public String getTcName()
    {
        if (tcName == null) return "";
        return tcName;
    }

    public void setTcName(String tcName)
    {
        this.tcName = tcName;
    }

    public String getBugName()
    {
        if (bugName == null) return "";
        return bugName;
    }

    public void setBugName(String bugName)
    {
        this.bugName = bugName;
    }

    public String getReqName()
    {
        if (reqName == null) return "";
        return reqName;
    }

    public void setReqName(String reqName)
    {
        this.reqName = reqName;
    }

    public String getTrName()
    {
        if (trName == null) return "";
        return trName;
    }

    public void setTrName(String trName)
    {
        this.trName = trName;
    }

    public String getSubReqName()
    {
        if (subReqName == null) return "";
        return subReqName;
    }

    public void setSubReqName(String subReqName)
    {
        this.subReqName = subReqName;
    }

    public String getSubTestName()
    {
        if (subTestName == null) return "";
        return subTestName;
    }

    public void setSubTestName(String subTestName)
    {
        this.subTestName = subTestName;
    }

    public Map getPluginInfo()
    {
        return pluginInfo;
    }
    
    /**
     * A null manager or one that isn't licensing-aware gives false.
     */
    public boolean isUpmLicenseSupport() {
    	if (licenseStorageManager != null && licenseStorageManager.isUpmLicensingAware()) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public List getSelectedGroups()
    {
        return DashboardAllowedCondition.getSelectedGroups();
    }
    
    /**
     * Lists every non-null group not already selected, for the "available" side of the group
     * picker; when getSelectedGroups returns null the result stays empty.
     */
    public List getGroupNames() {
    	LOG.debug("Getting list of available groups");
    	List selectedGroups = getSelectedGroups();
    	List groupNames = new ArrayList();
		UserManager upm = JiraComponentCache.getUserManager();
		Set groups = upm.getAllGroups();
		if (groups !=null)
	    	for  (Group group : (Set<Group>) groups) {
	    		if (group != null) {
	    			LOG.debug("got group " + group.getName());
	    			if (selectedGroups != null && !selectedGroups.contains(group.getName()))
	    				groupNames.add(group.getName());
	    		}
	    	}
		return groupNames;
	}
    
    /**
     * Loads the stored value on first call and runs removeBadSymbolsLimit on every call, so the
     * view always gets a cleaned string. getDeleteSubtests and getAllowCrossProjectIssues work the
     * same way.
     */
    public String getUseSubtests() {
    	if (useSubtests == null) {
    		useSubtests = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.testplan.use.subtests.instead.testcases"));
    	}
	    useSubtests = SynapseUtil.removeBadSymbolsLimit(useSubtests);
	    return useSubtests;
	}

	/**
	 * The bound value is cleaned and turned into "" if null; doSaveAdvancedSettings then stores it
	 * only if it is exactly "on" or "off".
	 */
	public void setUseSubtests(String useSubtests) {
	    this.useSubtests = StringUtils.defaultString(SynapseUtil.removeBadSymbolsLimit(useSubtests));
	}
	
	public String getDeleteSubtests() {
    	if (deleteSubtests == null) {
    		deleteSubtests = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.testplan.delete.subtests.if.removed.from.tp"));
    	}
	    deleteSubtests = SynapseUtil.removeBadSymbolsLimit(deleteSubtests);
	    return deleteSubtests;
	}

	public void setDeleteSubtests(String deleteSubtests) {
	    this.deleteSubtests = StringUtils.defaultString(SynapseUtil.removeBadSymbolsLimit(deleteSubtests));
	}
	
	public String getAllowCrossProjectIssues() {
    	if (allowCrossProjectIssues == null) {
    		allowCrossProjectIssues = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.allow.cross.project.custom.fields"));
    	}
	    allowCrossProjectIssues = SynapseUtil.removeBadSymbolsLimit(allowCrossProjectIssues);
	    return allowCrossProjectIssues;
	}

	public void setAllowCrossProjectIssues(String allowCrossProjectIssues) {
	    this.allowCrossProjectIssues = StringUtils.defaultString(SynapseUtil.removeBadSymbolsLimit(allowCrossProjectIssues));
	}
	
	/**
	 * Loaded from the stored property without cleaning; doExecute may have just written this
	 * property when no value was bound.
	 */
	public String getUseLegacyNavMenu() {
    	if (useLegacyNavMenu == null) {
    		useLegacyNavMenu = StringUtils.defaultString(applicationProperties.getString("com.zalviria.jira.plugin.synapse.use.legacy.navmenu"));
    	}
	    return useLegacyNavMenu;
	}

	public void setUseLegacyNavMenu(String useLegacyNavMenu) {
	    this.useLegacyNavMenu = StringUtils.defaultString(useLegacyNavMenu);
	}
	
	/**
	 * Maps the stored enabled flag to "yes" or "no", the strings doSaveAdvancedSettings compares
	 * against.
	 */
	public String getFisheye() {
        if (fisheye == null) {
            fisheye = DashboardConfig.isFisheyeEnabled() ? "yes" : "no";
        }
        return fisheye;
    }

    public void setFisheye(String fisheye) {
        this.fisheye = StringUtils.defaultString(fisheye);
    }
	
	public boolean isFisheyeEnabled() {
		return DashboardConfig.isFisheyeEnabled();
	}

    public String getFisheyeLink() {
        if (fisheyeLink == null) {
            fisheyeLink = StringUtils.defaultString(FisheyeService.getRestLink());
        }
        return fisheyeLink;
    }

    public void setFisheyeLink(String fisheyeLink) {
        this.fisheyeLink = StringUtils.defaultString(fisheyeLink);
    }

    public String getFisheyeLogin() {
        if (fisheyeLogin == null) {
            fisheyeLogin = StringUtils.defaultString(FisheyeService.getLogin());
        }
        return fisheyeLogin;
    }

    public void setFisheyeLogin(String fisheyeLogin) {
        this.fisheyeLogin = StringUtils.defaultString(fisheyeLogin);
    }

    /**
     * Never loaded from storage, so the form shows a password only when one was bound from the
     * request.
     */
    public String getFisheyePassword() {
        return fisheyePassword;
    }

    public void setFisheyePassword(String fisheyePassword) {
        this.fisheyePassword = StringUtils.defaultString(fisheyePassword);
    }
    
    public Map getFisheyeRepositoriesMap() {
        return FisheyeService.getAllProjectRepos();
    }

    /**
     * Keeps the projects whose key has a repository mapping, in getAllProjects order;
     * getAllOtherProjects builds the other half, so each project appears in exactly one of the two
     * lists.
     */
    public List getFisheyeProjects() {
        if (fisheyeProjects == null) {
            fisheyeProjects = new ArrayList();
            Map map = getFisheyeRepositoriesMap();
            List projects = getAllProjects();
            for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
                Project project = (Project) iterator.next();
                if (map.containsKey(project.getKey())) {
                    fisheyeProjects.add(project);
                }
            }
        }
        return fisheyeProjects;
    }

    public List getAllOtherProjects() {
        if (allOtherProjects == null) {
            allOtherProjects = new ArrayList();
            Map map = getFisheyeRepositoriesMap();
            List projects = getAllProjects();
            for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
                Project project = (Project) iterator.next();
                if (!map.containsKey(project.getKey())) {
                    allOtherProjects.add(project);
                }
            }
        }
        return allOtherProjects;
    }
    
    public List getAllProjects() {
        return JiraComponentCache.getProjectManager2().getProjectObjects();
    }
    public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}
    
    public String getActivePanel() {
		return activePanel;
	}

	public void setActivePanel(String activePanel) {
		this.activePanel = activePanel;
	}
	
	/**
	 * Delegates to SynapseUtil rather than to the useLegacyNavMenu field, so it reflects the
	 * stored setting, not a value bound from the request.
	 */
	public boolean useLegacyDashboard() {
		return SynapseUtil.useLegacyNavMenu();
	}
}

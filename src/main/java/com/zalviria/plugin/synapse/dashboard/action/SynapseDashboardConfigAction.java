/*
 * Serves the admin page that sets up a Synapse dashboard: six numeric row limits, a Fisheye switch
 * with connection settings and per-project repositories, per-issue-type colours, allowed groups,
 * and two on/off display switches. Form values arrive through the setters. Each do-command checks
 * administrator permission, then resolves or validates request parameters. It then writes through
 * DashboardConfig, FisheyeService, DashboardAllowedCondition or the application properties.
 * setDashboardTableParams reloads the stored values into the fields and splits issue types and
 * projects into configured and unconfigured lists, so any path that shows the form calls it first.
 */
package com.zalviria.plugin.synapse.dashboard.action;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.jira.plugin.synapse.Constants;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.FisheyeService;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Web action behind the dashboard configuration page. Every command first checks permission and,
 * except doExecute, doChangeColor and a rejected doSaveTableParams, ends with a redirect back to
 * DashboardMgt.jspa.
 */
public class SynapseDashboardConfigAction extends JiraWebActionSupport {
	
	/**
	 * Form value of the linked-test-case info switch. The setter and getter both pass it through
	 * SynapseUtil.htmlEncodeStrLimit, and doSaveTableParams writes the property only for "on" or
	 * "off".
	 */
	private String showTcInfo = "";
	private String showTestPlans = "";
	
    /**
     * The six limits are kept as strings so the form binds whatever was typed. doSaveTableParams
     * rejects empty, non-numeric and non-positive values before storing them, and
     * setDashboardTableParams refills them from DashboardConfig.
     */
    private String limitRequirementTraceability;
    private String limitTestCaseTraceability;
    private String limitRequirementReleasePlanning;
    private String limitTestCaseReleasePlanning;
    private String limitField;
    private String limitPanel;
    
    /**
     * Form value of the Fisheye switch; only the exact string "yes" enables it on save. The page's
     * enabled state comes from DashboardConfig through isFisheyeEnabled, not from this field.
     */
    private String fisheye;
    private String fisheyeLink;
    private String fisheyeLogin;
    private String fisheyePassword;
    /**
     * Issue type id to colour, as returned by DashboardConfig; an issue type counts as selected
     * when its id is a key here.
     */
    private Map issueTypesColorMap;
    /**
     * Project key to repository, loaded only while Fisheye is enabled. Otherwise this field and
     * the two project lists keep their earlier value, which is null on a freshly created action.
     */
    private Map fisheyeRepositoriesMap;
    private List fisheyeProjects;
    private List allOtherProjects;
    
    private String defaultColor;
    
    private List selectedIssueTypes;
    private List allOtherIssueTypes;
    
    /**
     * Looked up once when the action is created, and used both to read and to write the two
     * display switches.
     */
    private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

    /**
     * Loads the stored settings into the fields the page reads. Each limit goes through
     * String.valueOf, so a stored 25 becomes "25". Every issue type lands in exactly one of the
     * two lists, in the order the constants manager returns them. Because it overwrites the limit
     * fields, calling it after a failed validation makes the page show the stored limits, not the
     * rejected input.
     */
    private void setDashboardTableParams() {
        setLimitRequirementTraceability(String.valueOf(
                DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement")));
        setLimitTestCaseTraceability(String.valueOf(
                DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase")));
        setLimitField(String.valueOf(
                DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field")));
        setLimitPanel(String.valueOf(
                DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel")));
        setLimitRequirementReleasePlanning(String.valueOf(
                DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement")));
        setLimitTestCaseReleasePlanning(String.valueOf(
                DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase")));
        
        // Turns the stored boolean back into the "yes"/"no" form values that doSaveTableParams
        // checks for.
        setFisheye(DashboardConfig.isFisheyeEnabled() ? "yes" : "no");
    	issueTypesColorMap = DashboardConfig.getIssueTypeColors();
    	defaultColor = DashboardConfig.getDefaultIssueTypeColor();
        final Collection issueTypes = JiraComponentCache.getConstantsManager2().getAllIssueTypeObjects();
        selectedIssueTypes = new ArrayList();
        allOtherIssueTypes = new ArrayList();
        for (final Object issueType : issueTypes) {
            final IssueType it = (IssueType) issueType;
            if (issueTypesColorMap.containsKey(it.getId())) {
            	selectedIssueTypes.add(it);
            } else {
            	allOtherIssueTypes.add(it);
            }
        }
        
        // TC Info Visibility
        showTcInfo = properties.getString(Constants.TESTSUITE_LINKED_TCS_SHOW_INFO);
        log.debug("Get property " + Constants.TESTSUITE_LINKED_TCS_SHOW_INFO + " : "+showTcInfo);
        
        // Linked test plans visibility
        showTestPlans = properties.getString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT);
        log.debug("Get property " + Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT + " : "+showTestPlans);
        
        // Decided by the stored flag, not by the fisheye form field.
        if (isFisheyeEnabled()) {
        	fisheyeLink = FisheyeService.getRestLink();
        	fisheyeLogin = FisheyeService.getLogin();
        	// A null link or login is replaced with an empty string so the page always gets a
        	// string value.
        	if(fisheyeLink == null) {
        		fisheyeLink = "";
        	}
			if(fisheyeLogin == null) {
				fisheyeLogin = "";
			}
            fisheyeRepositoriesMap = FisheyeService.getAllProjectRepos();
            final List projects = JiraComponentCache.getProjectManager2().getProjectObjects();
            fisheyeProjects = new ArrayList();
            allOtherProjects = new ArrayList();
            for (final Object project : projects) {
                final Project p = (Project) project;
                // A project counts as linked only when its key is in the repository map; every
                // other project goes to allOtherProjects.
                if (fisheyeRepositoriesMap.containsKey(p.getKey())) {
                	fisheyeProjects.add(p);
                } else {
                	allOtherProjects.add(p);
                }
            }
        }
    }

    @Override
    protected String doExecute() {
        // Without administer permission the ERROR result is returned before any settings are
        // loaded.
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return ERROR;
        }

        setDashboardTableParams();

        // INPUT renders the configuration form with the fields just loaded.
        return INPUT;
    }

    public String doSaveTableParams() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }

        // Each failed check below adds one message, reloads the page data and returns INPUT, so
        // only the first problem found is reported and nothing is stored.
        final I18nHelper i18n = getJiraServiceContext().getI18nBean();

        // StringUtils.isEmpty is true for null and "" but not for " ". Whitespace-only input
        // passes here and is then rejected by the parse step.
        if (StringUtils.isEmpty(limitRequirementTraceability)) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noRequirement"));
            setDashboardTableParams();
            return INPUT;
        }
        if (StringUtils.isEmpty(limitTestCaseTraceability)) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noTestCase"));
            setDashboardTableParams();
            return INPUT;
        }
        // The release planning limits reuse the requirement and test case messages of the
        // traceability limits.
        if (StringUtils.isEmpty(limitRequirementReleasePlanning)) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noRequirement"));
            setDashboardTableParams();
            return INPUT;
        }
        if (StringUtils.isEmpty(limitTestCaseReleasePlanning)) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noTestCase"));
            setDashboardTableParams();
            return INPUT;
        }
        if (StringUtils.isEmpty(limitField)) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noField"));
            setDashboardTableParams();
            return INPUT;
        }
        if (StringUtils.isEmpty(limitPanel)) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.noPanel"));
            setDashboardTableParams();
            return INPUT;
        }

        // Long.parseLong does not trim, so " 7" fails, and so do "1.5" and values beyond the long
        // range. Zero and negative values parse but are turned into the same
        // NumberFormatException. So "0" and "-3" get the incorrect-value message, while "12"
        // passes.
        try {
            long tmp = Long.parseLong(limitRequirementTraceability);
            if (tmp <= 0) throw new NumberFormatException("Negative value");
        } catch (NumberFormatException nfe) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectRequirement"));
            setDashboardTableParams();
            return INPUT;
        }

        try {
            long tmp = Long.parseLong(limitTestCaseTraceability);
            if (tmp <= 0) throw new NumberFormatException("Negative value");
        } catch (NumberFormatException nfe) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectTestCase"));
            setDashboardTableParams();
            return INPUT;
        }

        try {
            long tmp = Long.parseLong(limitRequirementReleasePlanning);
            if (tmp <= 0) throw new NumberFormatException("Negative value");
        } catch (NumberFormatException nfe) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectRequirement"));
            setDashboardTableParams();
            return INPUT;
        }

        try {
            long tmp = Long.parseLong(limitTestCaseReleasePlanning);
            if (tmp <= 0) throw new NumberFormatException("Negative value");
        } catch (NumberFormatException nfe) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectTestCase"));
            setDashboardTableParams();
            return INPUT;
        }

        try {
            long tmp = Long.parseLong(limitField);
            if (tmp <= 0) throw new NumberFormatException("Negative value");
        } catch (NumberFormatException nfe) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectField"));
            setDashboardTableParams();
            return INPUT;
        }

        try {
            long tmp = Long.parseLong(limitPanel);
            if (tmp <= 0) throw new NumberFormatException("Negative value");
        } catch (NumberFormatException nfe) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.setuptableparams.errors.incorrectPanel"));
            setDashboardTableParams();
            return INPUT;

        }

        // Reached only when all six values are positive longs. They are stored as the submitted
        // strings, so "007" is saved as typed rather than as "7".
        DashboardConfig.setProperty("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.requirement", limitRequirementTraceability);
        DashboardConfig.setProperty("com.zalviria.jira.plugin.synapse.dashboard.config.traceability.limit.testCase", limitTestCaseTraceability);
        DashboardConfig.setProperty("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field", limitField);
        DashboardConfig.setProperty("com.zalviria.jira.plugin.synapse.dashboard.config.limit.panel", limitPanel);
        DashboardConfig.setProperty("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.requirement", limitRequirementReleasePlanning);
        DashboardConfig.setProperty("com.zalviria.jira.plugin.synapse.dashboard.config.releasePlanning.limit.testCase", limitTestCaseReleasePlanning);	
        // Any value other than exactly "yes", including a missing one, stores Fisheye as disabled.
        DashboardConfig.setFisheyeEnabled(fisheye != null && fisheye.equals("yes"));
        
        // show or hide test case info
        log.debug("show tc info from request: " + showTcInfo);
        // Only "on" and "off" are written; an empty, missing or other value leaves the stored
        // property as it was. The value compared is the one kept by setShowTcInfo.
        if(showTcInfo != null && !showTcInfo.isEmpty()) {
        	if(showTcInfo.equals("on")) {
        		properties.setString(Constants.TESTSUITE_LINKED_TCS_SHOW_INFO, "on");
        	} else if(showTcInfo.equals("off")) {
        		properties.setString(Constants.TESTSUITE_LINKED_TCS_SHOW_INFO, "off");
        	}
        }
        
        // show or hide test case linked test plans
        log.debug("show linked test plans from request: " + showTestPlans);
        // Same rule as above, for the linked test plans switch.
        if(showTestPlans != null && !showTestPlans.isEmpty()) {
        	if(showTestPlans.equals("on")) {
        		properties.setString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT, "on");
        	} else if(showTestPlans.equals("off")) {
        		properties.setString(Constants.TESTCASE_SHOW_LINKED_TESTPLANS_ON_EDIT, "off");
        	}
        }

        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }

    /**
     * Returns null both when issueTypeId is absent and when it names no existing issue type, so
     * callers need only one null check.
     */
    private String getRealIssueType() {
        final String issueTypeId = request.getParameter("issueTypeId");
        if (issueTypeId != null && JiraComponentCache.getConstantsManager2().getIssueTypeObject(issueTypeId) == null) {
            return null;
        }
        return issueTypeId;
    }

    /**
     * Removes every '#', so "#00aaff" becomes "00aaff". The colour is not otherwise checked, and a
     * missing parameter stays null.
     */
    private String getRealIssueColor() {
        String color = request.getParameter("issueColor");
        if (color != null) {
        	color = color.replaceAll("#", "");
        }
        return color;
    }
    
    /**
     * ERROR means the issue type was missing or unknown and nothing was stored. INPUT means the
     * colour, possibly null, was written for that issue type.
     */
    private String saveColor() {
        final String color = getRealIssueColor();        
        final String issueTypeId = getRealIssueType();
        if (issueTypeId == null) {
            return ERROR;
        }
        DashboardConfig.setIssueTypeColor(issueTypeId, color);
        return INPUT;
    }

    public String doAddColor() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        // The saveColor result is ignored, so an unknown issue type still ends in the redirect
        // with nothing saved.
        saveColor();
        setDashboardTableParams();
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }

    public String doChangeColor() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        // Unlike doAddColor, this returns the saveColor result, so an unknown issue type yields
        // ERROR instead of a redirect.
        String result = saveColor();
        setDashboardTableParams();
        return result;
    }

    public String doRemoveColor() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        final String issueTypeId = getRealIssueType();
        // A missing or unknown issue type skips the removal and only redirects.
        if (issueTypeId == null) {
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        DashboardConfig.removeIssueTypeColor(issueTypeId);
        setDashboardTableParams();
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }
    
    public String doSetDefaultColor() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        // The default colour goes into the per-type colour store under the fixed key "0". It skips
        // the issue type check that saveColor does.
        DashboardConfig.setIssueTypeColor("0", getRealIssueColor());
        setDashboardTableParams();
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }
    
    public String doAddGroup() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }

        // Runs before the parameter check, so the fields are filled on every path past the
        // permission check.
        setDashboardTableParams();
        
        final String[] newGroups = request.getParameterValues("newgroup");
        
        final I18nHelper i18n = getJiraServiceContext().getI18nBean();

        if (newGroups == null || newGroups.length == 0) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.groups.errors.nonewgroup"));
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        // Merges the request into the stored groups, keeping their order and appending names not
        // yet present. Each add is checked first, so repeats within the request are dropped too.
        // With stored [a, b] and request [b, c, c], the saved list is [a, b, c].
        final List newGroupsList = getSelectedGroups();
        for (final String newGroup : newGroups) {
        	if (!newGroupsList.contains(newGroup)) {
        		newGroupsList.add(newGroup);
        	}
		}
        
        DashboardAllowedCondition.saveSelectedGroups(newGroupsList);
        
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }

    public String doRemoveGroup() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }

        setDashboardTableParams();
        
        final String[] removeGroups = request.getParameterValues("removegroup");
        
        final I18nHelper i18n = getJiraServiceContext().getI18nBean();

        if (removeGroups == null || removeGroups.length == 0) {
            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.groups.errors.noremovegroup"));
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        // Each requested name is removed once. A name that is not stored adds an error message but
        // does not stop the loop, and its remove call changes nothing. Stored [a, b, c] with
        // request [b, x] saves [a, c] and reports x.
        final List groups = getSelectedGroups();
        for (final String removingGroup : removeGroups) {
	        if (!groups.contains(removingGroup)) {
	            addErrorMessage(i18n.getText("com.zalviria.synapse.config.operation.dashboard.groups.errors.incorrectremovegroup", removingGroup));
	        }
        	groups.remove(removingGroup);
		}
        
        DashboardAllowedCondition.saveSelectedGroups(groups);
        
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }
    
    /**
     * Same contract as getRealIssueType: null when projectKey is absent or no project has that
     * key. The repository commands pass this result on without checking it.
     */
    private String getRealProjectKey() {
        final String projectKey = request.getParameter("projectKey");
        if (projectKey != null && JiraComponentCache.getProjectManager2().getProjectObjByKey(projectKey) == null) {
            return null;
        }
        return projectKey;
    }
    
    public String doSaveFisheye() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        // With no password supplied, only the link and login go to FisheyeService; a password
        // routes all three values through saveSettings.
        if(!TextUtils.stringSet(fisheyePassword))
        	FisheyeService.saveRestLinkAndLogin(fisheyeLink, fisheyeLogin);
        else
        	FisheyeService.saveSettings(fisheyeLink, fisheyeLogin, fisheyePassword);
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }
    
    public String doAddRepository() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        // The repository parameter is passed as sent, and the project key is whatever
        // getRealProjectKey returned, null included.
        FisheyeService.setProjectRepo(getRealProjectKey(), request.getParameter("repository"));
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }
    
    public String doChangeRepository() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        // Identical to doAddRepository; both go through setProjectRepo.
        FisheyeService.setProjectRepo(getRealProjectKey(), request.getParameter("repository"));
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }
    
    public String doRemoveRepository() {
        if (!isHasPermission(Permissions.ADMINISTER)) {
            log.error("No permission to configure the SYNAPSE plugin");
            return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
        }
        
        FisheyeService.removeProjectRepo(getRealProjectKey());
        return forceRedirect(request.getContextPath() + "/secure/DashboardMgt.jspa");
    }

    public String getLimitRequirementTraceability() {
        return limitRequirementTraceability;
    }

    public void setLimitRequirementTraceability(String limitRequirementTraceability) {
        this.limitRequirementTraceability = limitRequirementTraceability;
    }

    public String getLimitTestCaseTraceability() {
        return limitTestCaseTraceability;
    }

    public void setLimitTestCaseTraceability(String limitTestCaseTraceability) {
        this.limitTestCaseTraceability = limitTestCaseTraceability;
    }

    public String getLimitField() {
        return limitField;
    }

    public void setLimitField(String limitField) {
        this.limitField = limitField;
    }

    public String getLimitPanel() {
        return limitPanel;
    }

    public void setLimitPanel(String limitPanel) {
        this.limitPanel = limitPanel;
    }
    
    public String getLimitRequirementReleasePlanning() {
        return limitRequirementReleasePlanning;
    }

    public void setLimitRequirementReleasePlanning(String limitRequirementReleasePlanning) {
        this.limitRequirementReleasePlanning = limitRequirementReleasePlanning;
    }

    public String getLimitTestCaseReleasePlanning() {
        return limitTestCaseReleasePlanning;
    }

    public void setLimitTestCaseReleasePlanning(String limitTestCaseReleasePlanning) {
        this.limitTestCaseReleasePlanning = limitTestCaseReleasePlanning;
    }

    /**
     * Null until setDashboardTableParams has run; the same holds for the default colour and both
     * issue type lists.
     */
    public Map getIssueTypesColorMap() {
        return issueTypesColorMap;
    }

	public String getDefaultColor() {
		return defaultColor;
	}
	
    public List getSelectedIssueTypes() {
        return selectedIssueTypes;
    }

    public List getAllOtherIssueTypes() {
        return allOtherIssueTypes;
    }

    /**
     * Reads the allowed groups from DashboardAllowedCondition on each call rather than keeping
     * them in a field.
     */
    public List getSelectedGroups() {
    	return DashboardAllowedCondition.getSelectedGroups();
    }

    /**
     * Lists groups that can still be added. It walks every user, collects that user's group names,
     * and skips names already selected or already collected, keeping first-seen order. Groups are
     * found only through their members, so a group with no users is never listed. Users whose
     * group set is null are skipped.
     */
    public List getGroupNames() {
    	final List oldGroups = getSelectedGroups();
    	final List groupNameList = new ArrayList();
        final Collection userList = JiraComponentCache.getUserUtil2().getUsers();
        Set groups = null;
        for (final Object user : userList) {
        	final User jiraUser = (User) user;
            groups = JiraComponentCache.getUserUtil2().getGroupNamesForUser(jiraUser.getName());
            if (groups != null) {
            	for (final String groupName : (Set<String>) groups) {
					if (!oldGroups.contains(groupName) && !groupNameList.contains(groupName)) {
						groupNameList.add(groupName);
					}
				}
            }
		}
		return groupNameList;
    }
    
    public String getFisheye() {
        return fisheye;
    }

    public void setFisheye(String fisheye) {
        this.fisheye = fisheye;
    }

    /**
     * Reads the stored setting, so it can differ from the fisheye form field within a request.
     */
    public boolean isFisheyeEnabled() {
        return DashboardConfig.isFisheyeEnabled();
    }

    public String getFisheyeLink() {
        return fisheyeLink;
    }

    public void setFisheyeLink(String fisheyeLink) {
        this.fisheyeLink = fisheyeLink;
    }

    public String getFisheyeLogin() {
        return fisheyeLogin;
    }

    public void setFisheyeLogin(String fisheyeLogin) {
        this.fisheyeLogin = fisheyeLogin;
    }

    public String getFisheyePassword() {
        return fisheyePassword;
    }

    public void setFisheyePassword(String fisheyePassword) {
        this.fisheyePassword = fisheyePassword;
    }

	/**
	 * Filled by setDashboardTableParams only while Fisheye is enabled, as are both project lists
	 * below.
	 */
	public Map getFisheyeRepositoriesMap() {
		return fisheyeRepositoriesMap;
	}

	public List getFisheyeProjects() {
		return fisheyeProjects;
	}

	public List getAllOtherProjects() {
		return allOtherProjects;
	}

	/**
	 * Encodes the current value with SynapseUtil.htmlEncodeStrLimit and stores the encoded result
	 * back in the field before returning it.
	 */
	public String getShowTcInfo() {
		showTcInfo = SynapseUtil.htmlEncodeStrLimit(showTcInfo);
		return showTcInfo;
	}

	/**
	 * The encoding is applied on input as well, so doSaveTableParams compares the encoded value
	 * with "on" and "off".
	 */
	public void setShowTcInfo(String showTcInfo) {
		this.showTcInfo = SynapseUtil.htmlEncodeStrLimit(showTcInfo);
	}
	
	public String getShowTestPlans() {
		showTestPlans = SynapseUtil.htmlEncodeStrLimit(showTestPlans);
		return showTestPlans;
	}

	/**
	 * Same encoding as setShowTcInfo, and it applies to the value doSaveTableParams checks for the
	 * linked test plans switch.
	 */
	public void setShowTestPlans(String showTestPlans) {
		this.showTestPlans = SynapseUtil.htmlEncodeStrLimit(showTestPlans);
	}
	
    private static final long serialVersionUID = -7881901025973453242L;
    
}

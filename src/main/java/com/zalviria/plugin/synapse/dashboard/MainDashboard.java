/*
 * Web action for the main dashboard. execute checks three things in a fixed order: the current
 * user's dashboard permission, then the license, then the plugin configuration. It returns
 * "permissionviolation", "error" or SUCCESS, and hides the dashboard only when the license check
 * fails. The other members feed the page with the chosen dashboard type, visibility, cached search
 * preferences, the project list, the web resource manager and the Fisheye flag.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;
import com.zalviria.plugin.synapse.dashboard.model.SearchFilterItem;

import java.util.List;

public class MainDashboard extends JiraWebActionSupport{

	private static final long serialVersionUID = -6924668447058149890L;
	private static Logger.Log log = JiraComponentCache.getLogger(MainDashboard.class);
	
	/**
	 * String codes that select the dashboard kind. They are public static but not final, so they
	 * can be reassigned.
	 */
	public static String TRACEABILITY_DASHBOARD = "0";
	public static String REQUIREMENT_PLANNING_DASHBOARD = "1";
	public static String TESTCASE_PLANNING_DASHBOARD = "2";
	
	private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
	private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();
	
	/**
	 * Starts on traceability and stays there unless the setter receives one of the two other
	 * codes.
	 */
	private String dashboardType = TRACEABILITY_DASHBOARD;
	/**
	 * Only the license-failure branch of execute sets this to false; a configuration failure
	 * leaves it true.
	 */
	private boolean visible = true;
	
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    
    private SearchFilterItem userSearchPreferences = null;
    
    private WebResourceManager webResourceManager;
    
	public MainDashboard(WebResourceManager webResourceManager, ThirdPartyPluginLicenseStorageManager licenseManager) {
	    this.webResourceManager = webResourceManager;
		this.licenseManager = licenseManager;
	}
	
	public String execute() {
		// Permission is checked first, so a user without access gets "permissionviolation" even
		// when the license is also invalid.
		if(!allowedCondition.shouldDisplay(JiraComponentCache.getJiraAuthenticationContext2().getUser(), null)){
			log.error("No permission to work dashboard.");
			// Looks the text up through the action's own getText, while the configuration branch
			// uses the cached i18n helper.
			if(errorMessages == null || !errorMessages.contains(this.getText("com.zalviria.synapse.permission.error"))){
				addErrorMessage(this.getText("com.zalviria.synapse.permission.error"));
			}				
			return "permissionviolation";
			
		}
    	SynapseUtil.validateCustomFieldLicense(this, licenseManager);
    	// Counts every error message on the action, not only those added by the license check.
    	if(errorMessages != null && errorMessages.size() > 0){
    		this.setVisible(false);
    		return "error";	
    	}
    	
		if(!SynapseUtil.isSynapseConfigured()){
			// The not-installed message is added only once per action, even if execute runs again.
			if(errorMessages == null || !errorMessages.contains(this.i18n.getText("com.zalviria.synapse.notInstalled"))){
				log.error("The plugin was not properly installed");
				addErrorMessage(this.i18n.getText("com.zalviria.synapse.notInstalled"));
			}
			return "error";
		}
    	
		return SUCCESS;
	}
	public String getDashboardType() {
		return dashboardType;
	}
	public void setDashboardType(String dashboardType) {
		// Any value other than the two planning codes is coerced to traceability. For example, "1"
		// and "2" are kept, while "3", "0" and null are all stored as "0".
		if(REQUIREMENT_PLANNING_DASHBOARD.equals(dashboardType) || TESTCASE_PLANNING_DASHBOARD.equals(dashboardType)){
			this.dashboardType = dashboardType;
		}else{
			this.dashboardType = TRACEABILITY_DASHBOARD;
		}	
	}
	public boolean isVisible() {
		return visible;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public String getPluginKey(){
		 return "com.zalviria.jira.plugin.synapse";
	}
	public SearchFilterItem getUserSearchPreferences() {
		// Built on the first call from the logged-in user and then reused for the rest of this
		// action's lifetime.
		if(userSearchPreferences == null)
			userSearchPreferences = new SearchFilterItem(getLoggedInUser());
		return userSearchPreferences;
	}

	public List getProjects(){
		return JiraComponentCache.getProjectManager2().getProjectObjects();
	}
	
	public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public boolean isFisheyeEnabled(){
        return DashboardConfig.isFisheyeEnabled();
    }
}

/*
 * Web action behind a requirements dashboard page. execute first runs the shared license check,
 * which may add error messages to this action, and then checks that the plugin is configured.
 * Either failure returns "error", and SUCCESS is returned only when both pass.
 */
package com.zalviria.plugin.synapse.dashboard;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;

public class BreafRequirementsDashboard extends JiraWebActionSupport {

	private static final long serialVersionUID = -3302870153496148503L;
	/**
	 * Looked up once when the action is built and reused for the not-installed text.
	 */
	private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
	
	public BreafRequirementsDashboard(ThirdPartyPluginLicenseStorageManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	public String execute() {
		SynapseUtil.validateCustomFieldLicense(this, licenseManager);
    	// Any error message present at this point blocks the page, including one that was already
    	// on the action before the license check.
    	if(errorMessages != null && errorMessages.size() > 0){
    		return "error";	
    	}
    	
		if(!SynapseUtil.isSynapseConfigured()){
			// The message is added only if an identical one is not already present, so repeated
			// checks do not list it twice.
			if(errorMessages == null || !errorMessages.contains(this.i18n.getText("com.zalviria.synapse.notInstalled"))){
				log.error("The plugin was not properly installed");
				addErrorMessage(this.i18n.getText("com.zalviria.synapse.notInstalled"));
			}
			return "error";
		}
		return SUCCESS;
	}

}

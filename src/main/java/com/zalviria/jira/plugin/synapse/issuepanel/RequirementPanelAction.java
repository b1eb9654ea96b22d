/*
 * Supplies the Velocity parameters for one issue tab panel entry about a single issue, using a
 * requirement field handed in by the caller. Each render resets the errors list, fills it from the
 * license check, and adds a not-installed message when Synapse is not configured. It then
 * publishes the errors and the FishEye flag. Only when the requirement field is non-null does it
 * add the issue and the logged-in user's edit permission on it.
 */
package com.zalviria.jira.plugin.synapse.issuepanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class RequirementPanelAction extends AbstractIssueAction
{
  /**
   * Fixed at construction and only tested for null. It decides whether the issue and permission
   * parameters reach the template.
   */
  private final CustomField requirementField;
  
  private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
  
  private final Issue issue;

  /**
   * Shared across renders of this action and cleared at the start of each populateVelocityParams
   * call.
   */
  private List errors = new ArrayList();
  /**
   * Taken once at construction, so every render uses this same helper to look up messages.
   */
  private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
  
  /**
   * The panel argument is not kept in any field.
   */
  public RequirementPanelAction(final RequirementPanel panel, final IssueTabPanelModuleDescriptor desc, final CustomField requirementField2, final Issue issue2, ThirdPartyPluginLicenseStorageManager licenseStorageManager)
  {
    super(desc);
    this.requirementField = requirementField2;
    this.issue = issue2;
    this.licenseStorageManager = licenseStorageManager;
  }

  public final Date getTimePerformed()
  {
    return new Date(System.currentTimeMillis());
  }

  @SuppressWarnings("unchecked")
@Override
  protected final void populateVelocityParams(Map params)
  {
    errors.clear();
    SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
    // Adds the not-installed text only when Synapse is unconfigured and the license check has not
    // already produced that exact text, so it appears no more than once from this step.
    if (SynapseUtil.isSynapseConfigured() || errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))){
	} else {
		RequirementPanel.log.error("The plugin was not properly installed");
        errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
	}
    params.put("msgErrors", errors);
    
    // set FishEye Plugin Config
  	boolean bFisheyeEnabled = DashboardConfig.isFisheyeEnabled();
  	params.put("fisheyeEnabled", bFisheyeEnabled);

    // With a null requirement field, only msgErrors and fisheyeEnabled are placed in params.
    if (requirementField != null) {
      try {       
    	  // An exception from the permission lookup is logged and swallowed before issue is put.
    	  // The template then lacks both permissionPass and issue.
    	  params.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
		      params.put("issue", issue);
      } catch (Exception e) {
          RequirementPanel.log.error("Error loading defects data for test case issue " + issue.getKey()+": "+e.getMessage(), e);
      }
    } else
    	RequirementPanel.log.debug("Requirement CF is null, so won't display anything");
  }
}

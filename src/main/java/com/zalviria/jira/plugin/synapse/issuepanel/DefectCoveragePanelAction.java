/*
 * Supplies the Velocity parameters for one issue tab panel entry tied to a single issue. Each
 * render rebuilds the errors list from the license check and the not-installed check, then adds
 * the FishEye flag. Only when the test case custom field resolves does it add the issue and
 * whether the logged-in user may edit it.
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

final class DefectCoveragePanelAction extends AbstractIssueAction
{
private final Issue issue;
  
  private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
  
  /**
   * Reused on every render and cleared first in populateVelocityParams, so messages from an
   * earlier render do not pile up.
   */
  private List errors = new ArrayList();
  /**
   * Fetched once when the action is built, not on each render.
   */
  private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
  
  public DefectCoveragePanelAction(final IssueTabPanelModuleDescriptor desc, final Issue issue2, ThirdPartyPluginLicenseStorageManager licenseStorageManager)
  {
    super(desc);
    this.issue = issue2;
    this.licenseStorageManager = licenseStorageManager;
  }

  /**
   * Always the current time, so the entry's timestamp is the moment it is rendered.
   */
  public final Date getTimePerformed()
  {
    return new Date(System.currentTimeMillis());
  }

  @SuppressWarnings("deprecation")
@Override
  protected final void populateVelocityParams(Map params)
  {
    errors.clear();
    SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
    // The not-installed message is added only when Synapse is not configured and the license check
    // has not already put the same text into errors, so this step never adds a second copy.
    if (SynapseUtil.isSynapseConfigured() || errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))){
	} else {
		DefectCoverage4TCPanel.log.error("The plugin was not properly installed");
        errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
	}
    params.put("msgErrors", errors);

    // set FishEye Plugin Config
  	boolean bFisheyeEnabled = DashboardConfig.isFisheyeEnabled();
  	params.put("fisheyeEnabled", bFisheyeEnabled);

    // The field is looked up on every render. When it is null the template receives only msgErrors
    // and fisheyeEnabled.
    final CustomField tcCF = SynapseUtil.getTestCaseField();
    
    if (tcCF != null) {
      try {       
    	  // If the permission lookup throws, the exception is logged and swallowed, so neither
    	  // permissionPass nor issue is put and the render still goes on.
    	  params.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
		      params.put("issue", issue);
      } catch (Exception e) {
          DefectCoverage4TCPanel.log.error("Error loading defects data for test case issue " + issue.getKey()+": "+e.getMessage(), e);
      }
    } else
        DefectCoverage4TCPanel.log.debug("Requirement CF is null, so won't display anything");
  }
}

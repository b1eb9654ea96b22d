/*
 * Supplies the Velocity parameters for one test case details tab entry on a single issue, using a
 * test case field given at construction. A render resets errors, fills it from the license check,
 * adds a not-installed message when Synapse is unconfigured, and publishes it with the FishEye
 * flag. Only when the field is non-null does the template also get the issue and whether the
 * logged-in user may edit it.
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

final class TestCaseDetailsPanelAction extends AbstractIssueAction
{

  private final Issue issue;
  /**
   * Only its null check is used. It gates whether the issue and permission parameters are
   * published.
   */
  private final CustomField testCaseField;
  private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
  /**
   * Kept between renders and emptied at the start of each populateVelocityParams call.
   */
  private List errors = new ArrayList(); 
  /**
   * Obtained once at construction from the authentication context.
   */
  private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
  
  public TestCaseDetailsPanelAction(final IssueTabPanelModuleDescriptor desc, final Issue issue, final CustomField aTestCaseField, final ThirdPartyPluginLicenseStorageManager licenseStorageManager)
  {
    super(desc);
    this.issue = issue;
    this.testCaseField = aTestCaseField;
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
    // The not-installed message is added only when Synapse is not configured and the license check
    // has not already produced the identical text, so it is not duplicated.
    if (SynapseUtil.isSynapseConfigured() || errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))){
	} else {
		TestCasePanel.log.error("The plugin was not properly installed");
        errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
	}
    params.put("msgErrors", errors);
    
    // set FishEye Plugin Config
    boolean bFisheyeEnabled = DashboardConfig.isFisheyeEnabled();
    params.put("fisheyeEnabled", bFisheyeEnabled);

    // A null field leaves the template with just msgErrors and fisheyeEnabled.
    if (testCaseField != null) {
      try {
    	  // If the permission check throws, the error is logged and the render continues without
    	  // permissionPass or issue in params.
    	  params.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
		  params.put("issue", issue);
      } catch (Exception e) {
          TestCasePanel.log.error("Error loading mercury test case data for issue " + issue.getKey()+": "+e.getMessage(), e);
      }
    } else
        TestCasePanel.log.debug("Requirement CF is null, so won't display anything");
  }
}

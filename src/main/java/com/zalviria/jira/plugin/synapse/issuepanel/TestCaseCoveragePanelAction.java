/*
 * Supplies the Velocity parameters for one test case coverage tab entry on a single issue. Each
 * render clears the errors list, refills it from the license check, adds a not-installed message
 * when Synapse is unconfigured, and publishes it with the FishEye flag. The requirement field is
 * looked up fresh at render time. When it resolves, the issue and the logged-in user's edit
 * permission on it are added. getTimePerformed stamps the entry with the render time.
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

final class TestCaseCoveragePanelAction extends AbstractIssueAction
{

  private final Issue issue;
  private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
  /**
   * Lives as long as the action and is cleared on each render, so only the current render's
   * messages reach the template.
   */
  private List errors = new ArrayList();
  /**
   * Looked up once when the action is constructed rather than per render.
   */
  private I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
  
  public TestCaseCoveragePanelAction(final IssueTabPanelModuleDescriptor desc, final Issue issue, ThirdPartyPluginLicenseStorageManager licenseStorageManager)
  {
    super(desc);
    this.issue = issue;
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
    // The not-installed text is appended only if Synapse is not configured and errors does not
    // already hold it, which keeps it from appearing twice.
    if (SynapseUtil.isSynapseConfigured() || errors.contains(i18nHelper.getText("com.zalviria.synapse.notInstalled"))){
	} else {
		TestCaseCoveragePanel.log.error("The plugin was not properly installed");
        errors.add(i18nHelper.getText("com.zalviria.synapse.notInstalled"));
	}
    params.put("msgErrors", errors);
    
    // set FishEye Plugin Config
  	boolean bFisheyeEnabled = DashboardConfig.isFisheyeEnabled();
  	params.put("fisheyeEnabled", bFisheyeEnabled);

	// Resolved on every render rather than stored, so a field that appears or disappears after
	// construction takes effect at the next render.
	final CustomField requirementField = SynapseUtil.getRequirementField();
    if (requirementField != null) {
      try {       
    	  // Any exception here is logged and swallowed. Because issue is put after the permission
    	  // check, a failure leaves both keys out of params.
    	  params.put("permissionPass", JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser()));
		params.put("issue", issue);
      } catch (Exception e) {
          TestCaseCoveragePanel.log.error("Error loading mercury test case data for issue " + issue.getKey()+": "+e.getMessage(), e);
      }
    } else
        TestCaseCoveragePanel.log.debug("Requirement CF is null, so won't display anything");
  }
}

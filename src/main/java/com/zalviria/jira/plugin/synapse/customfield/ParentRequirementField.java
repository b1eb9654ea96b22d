/*
 * Stores a text custom field holding the key of a parent issue, and keeps issue links of the
 * configured parent link type in step with it. On render, getVelocityParameters adds to the base
 * parameters the project, issue and field ids, the design property, permission and licence or
 * installation messages, an issue type tag, and a map describing the parent issue when its key
 * resolves. On create or update, the base class stores the value first, and then updateLinks
 * removes parent links into this issue from other sources and creates the link from the named
 * parent if none exists. Exceptions during link handling are logged and not rethrown.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class ParentRequirementField extends GenericTextCFType{
  private static final Logger.Log log = JiraComponentCache.getLogger(ParentRequirementField.class);
  // The i18n helper and application properties are fetched from JiraComponentCache once, when the
  // field object is built, and are reused for every render.
  private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

  // Injected by the constructor and passed to SynapseUtil.validateCustomFieldLicense on each
  // render, which may add licence messages to msgErrors.
  private final ThirdPartyPluginLicenseStorageManager licenseManager;
  private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

  public ParentRequirementField(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
    ThirdPartyPluginLicenseStorageManager licenseManager){
        super(customFieldValuePersister, genericConfigManager);
        this.licenseManager = licenseManager;
    }

  @Override
  public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem){
    log.debug("get velocity params for parent field of " + (issue == null ? null : issue.getKey()));
    Map map = super.getVelocityParameters(issue, field, fieldLayoutItem);
    // Fresh lists for every render, so a render never shows messages left over from an earlier
    // render or from another request.
    List msgErrors = new ArrayList();
    List msgErrorsEdit = new ArrayList();
    // Without an issue or a layout item, only the base parameters are returned, so msgErrors,
    // msgErrorsEdit, issueType and parent are all absent from the template context.
    if(issue == null  || fieldLayoutItem == null)
      return map;
    map.put("projectId", issue.getProjectObject().getId());
    map.put("issueKey", issue.getKey());
    map.put("customFieldId", field.getId());
    String designValue = properties.getString("com.zalviria.jira.plugin.synapse.custom.design");
    log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + designValue);
    map.put("customDesign", designValue);
    PermissionManager permissionManager = JiraComponentCache.getPermissionManager2();
    // permission id 21 is required to edit the parent link
    boolean hasEnterPermission = permissionManager.hasPermission(21, issue.getProjectObject(),
      JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());

    // Lacking the permission only adds an edit message; the field is still rendered and the parent
    // is still looked up.
    if(!hasEnterPermission)
      msgErrorsEdit.add(i18n.getText("com.zalviria.synapse.permission.field.error"));
    SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);
    // The contains check keeps the not-installed text in the list at most once, even if the
    // licence validation already added it.
    if(!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18n.getText("com.zalviria.synapse.notInstalled"))){
      log.error("The plugin was not properly installed");
      msgErrors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
    }
    map.put("msgErrors", msgErrors);
    map.put("msgErrorsEdit", msgErrorsEdit);
    // Test cases and subtests share the tag tc and requirements get req; any other issue type
    // leaves issueType unset.
    String issueType = issue.getIssueTypeObject().getId();
    if(SynapseUtil.isTestCase(issueType) || SynapseUtil.isSubtest(issueType))
      map.put("issueType", "tc");
    else if(SynapseUtil.isRequirement(issueType))
      map.put("issueType", "req");
    String value = null;
    log.debug("ACTION NAME " + ActionContext.getName());
    // The parent key comes from one of three places, chosen by action name. On BulkEditDetails it
    // stays null, so no parent is shown. On BulkEditDetailsValidation it is the first request
    // value posted under this field's id. For any other action it is the stored value of the field
    // returned by SynapseUtil.getParentRequirementField.
    if(!"BulkEditDetails".equalsIgnoreCase(ActionContext.getName())){
      if("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName())){
        try{
          String[] valArr = (String[]) ActionContext.getParameters().get(field.getId());
          if(valArr == null)
            log.debug("Action value null");
          else{
            for(String s : valArr)
              log.debug("Action value " + s);
          
            // An empty parameter array throws here; the catch logs the exception and value stays
            // null.
            value = valArr[0];
          }
        }catch(Exception e){
          log.error(e);
        }
      } else{
        Object parentReq = issue.getCustomFieldValue(SynapseUtil.getParentRequirementField());
        if(parentReq != null){
         value = parentReq.toString();
        }
      }
    }
    // A blank value, or a key that matches no issue, leaves parent out of the map.
    if(StringUtils.isNotBlank(value)){
      Issue parentIssue = JiraComponentCache.getIssueManager2().getIssueObject(value);
      if(parentIssue != null){
        Map parent = new HashMap();
        parent.put("key", SynapseUtil.removeBadSymbols(parentIssue.getKey()));
        parent.put("summary", parentIssue.getSummary());
        // Summaries longer than 30 characters are cut to their first 31 characters followed by
        // "...". For example, a 40-character summary yields 31 characters plus the dots, while one
        // of exactly 30 characters is kept whole.
        parent.put("desc", parentIssue.getSummary().length() > 30 
                                ? parentIssue.getSummary().substring(0, 31) + "..." : parentIssue.getSummary());
        parent.put("issuetypecolor", SynapseUtil.removeBadSymbols(DashboardConfig.getIssueTypeColor(parentIssue.getIssueTypeObject().getId())));
        SynapseUtil util = new SynapseUtil();
        parent.put("colorKey", util.getClassColorByIssue(parentIssue));
        parent.put("colorInfo", util.getClassColorInfoByIssue(parentIssue));
        map.put("parent", parent);
      }
    }
    return map;
  }

  // Scans every link of the parent link type whose destination is this issue and keeps only the
  // ones whose source key equals value. For example, with value ABC-1 and links from ABC-2 and
  // ABC-1, the ABC-2 link is removed, the ABC-1 link is kept and nothing new is created. If
  // several links already come from ABC-1, all of them are kept.
  void updateLinks(Issue issue, String value){
    try{
      IssueLinkTypeManager issueLinkTypeManager = JiraComponentCache.getIssueLinkTypeManager();
      IssueLinkManager issueLinkManager = JiraComponentCache.getIssueLinkManager2();
      IssueManager issueManager = JiraComponentCache.getIssueManager2();
      IssueLinkType parentLinkType = issueLinkTypeManager.getIssueLinkType(Long.parseLong(SynapseUtil.getParentLinkId()));
      Collection links = issueLinkManager.getIssueLinks(parentLinkType.getId());
      boolean hasLinkValue = false;
      if(links != null){
        for(Object objLink : links){
          IssueLink link = (IssueLink) objLink;
          if(link.getDestinationId().longValue() == issue.getId().longValue()){
            String existingLinkValue = link.getSourceObject().getKey();
            // When value is unset, every parent link into this issue is removed; when it is set,
            // only links from a different source are removed. A failed removal is logged and the
            // loop continues with the next link.
            if(!TextUtils.stringSet(value) || !value.equals(existingLinkValue)){
              try {
                issueLinkManager.removeIssueLink(link,
                    JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
              } catch (Exception e) {
                log.error("Could not delete issue parent link from issue " + value + " to issue " + existingLinkValue, e);
              }
            }
            if(TextUtils.stringSet(value) && value.equals(existingLinkValue)){
              hasLinkValue = true;
            }
          }
        }
      }
      
      // A link is created only when no existing link already comes from the named issue, with that
      // issue as source and this one as destination. An unknown key creates nothing.
      if(TextUtils.stringSet(value) && !hasLinkValue){
        Issue valueObj = issueManager.getIssueObject(value);
        if(valueObj != null ){
          try {
              issueLinkManager.createIssueLink(valueObj.getId(), issue.getId(),
                  parentLinkType.getId(), null,
                  JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
          } catch (CreateException e) {
            log.error("Could not crreate issue parent link from issue " + value + " to issue " + issue.getKey(), e);
          }
        }
      }
      
      
    }catch(Exception e){
      // Catches anything else, such as a non-numeric parent link id, so a link failure never
      // propagates out of createValue or updateValue after the value has been stored.
      log.error("Uncaught error during links update", e);
    }
  }

  @Override
  public void createValue(CustomField customField, Issue issue, String s) {
    // The value is persisted before the links are synced. A null value clears all parent links
    // into the issue.
    super.createValue(customField, issue, s);
    updateLinks(issue, s == null ? null : s.toString());
  }

  @Override
  public void updateValue(CustomField customField, Issue issue, String s) {
    // Same order as createValue: store the value, then bring the parent links in line with it.
    super.updateValue(customField, issue, s);
    updateLinks(issue, s == null ? null : s.toString());
  }
}

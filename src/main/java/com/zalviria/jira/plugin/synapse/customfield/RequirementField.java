/*
 * Implements a Jira multi-select custom field whose option values are issue keys, loaded through
 * the issue manager when links are synchronized. On render it builds the Velocity model: license
 * and installation errors, issue and project identifiers, projects the user may edit, and a list
 * of the selected issues with hierarchy level, breadcrumb and colors. That list is gathered from
 * the stored value, from bulk-edit parameters and from the current request. On create or update
 * the base type stores the value first. For test case issues, this issue's key is then added to or
 * removed from the test case field of each linked issue, and the options are copied onto the
 * issue's subtest subtasks.
 */
package com.zalviria.jira.plugin.synapse.customfield;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

/**
 * Stored values are Option objects whose getValue() is an issue key; the synchronization and
 * subtest code load issues by that key.
 */
public class RequirementField extends MultiSelectCFType
{
    private static final Logger.Log log = JiraComponentCache.getLogger(RequirementField.class);
    /**
     * Instance used for getParentList while building the selected list in getVelocityParameters.
     */
    private SynapseUtil synapseUtil;
    /**
     * Shared by every getVelocityParameters call on this instance; it is cleared at the start of
     * each call and then put into the model as msgErrors, so the template sees only the current
     * render's license and installation errors.
     */
    private List msgErrors = new ArrayList();
    /**
     * Taken from the authentication context once, when the instance is created, and used for the
     * not-installed message.
     */
    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
    /**
     * Kept from the constructor so each render can validate the plugin license.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseManager;
    /**
     * Read for the custom design setting that is put into the template parameters.
     */
    private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();
   
    /**
     * Passes the injected Jira services to the multi-select base type; only the license manager is
     * kept here, and a SynapseUtil instance is made for parent lookups.
     */
    public RequirementField(OptionsManager optionsManager, CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager, JiraBaseUrls jiraBaseUrls, ThirdPartyPluginLicenseStorageManager licenseManager, SearchService searchService, FeatureManager featureManager)
    {
        super(optionsManager, customFieldValuePersister, genericConfigManager, jiraBaseUrls, searchService, featureManager);
        this.licenseManager = licenseManager;
        synapseUtil = new SynapseUtil();
    }

    /**
     * Delegates to the base type; updateValue relies on it to read the stored value before the new
     * one is written.
     */
    @Override
    public Collection getValueFromIssue(CustomField customField, Issue issue)
    {
        return super.getValueFromIssue(customField, issue);
    }

    /**
     * Builds the template model from the base parameters plus errors. Only when issue, field and
     * layout item are all non-null does it add the issue identifiers, the design setting, the
     * editable projects and selectedIssues. If building selectedIssues throws, the error is logged
     * and that key is left out, so the template must cope with its absence.
     */
    @Override
    public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem)
    {
        // Getting some parameters from super class
        Map params = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // validate the license
        msgErrors.clear();
        // The license check appends its messages to msgErrors; the contains test stops the
        // not-installed text from appearing twice if it is already there.
        SynapseUtil.validateCustomFieldLicense(msgErrors, licenseManager);
        if (!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18n.getText("com.zalviria.synapse.notInstalled")))
        {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
        }
        params.put("msgErrors", msgErrors);

        Collection selectedIssues = null;
        if (issue != null && fieldLayoutItem != null && field != null)
        {
            params.put("projectId", issue.getProjectObject().getId());
            params.put("issueKey", issue.getKey());
            params.put("customFieldId", field.getId());
            params.put("issueTypeId", SynapseUtil.removeBadSymbols(issue.getIssueTypeObject().getId()));

            String progDesign = properties.getString("com.zalviria.jira.plugin.synapse.custom.design");
            log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + progDesign);
            params.put("customDesign", progDesign);

            Collection projects = JiraComponentCache.getProjectManager2().getProjectObjects();
            User usr = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
            // The projects entry exists only when cross-project fields are allowed, and holds just
            // the projects where the logged-in user has the edit-issue permission; null entries
            // are skipped.
            if (SynapseUtil.allowCrossProjectCustomFields())
            {
                Collection visibleProjects = new ArrayList();
                for (Iterator iterator = projects.iterator(); iterator.hasNext();)
                {
                    Project project = (Project) iterator.next();
                    if (project != null && JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, project, usr))
                    {
                        visibleProjects.add(project);
                    }
                }
                params.put("projects", visibleProjects);
            }

            // Get all Requirements of the selected Issue
            log.debug("ACTION NAME " + ActionContext.getName());
            // Three cases for the stored selection: on the bulk edit details action nothing is
            // preselected; during bulk edit validation the option ids submitted under the field id
            // are turned back into option values; otherwise the issue's current field value is
            // read as strings.
            if (!"BulkEditDetails".equalsIgnoreCase(ActionContext.getName())) {
                if ("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName())) {
                    try {
                        String[] valuesOfElements;
                        // The parameter is keyed by the field id and may be absent, which leaves
                        // selectedIssues null.
                        if ((valuesOfElements = (String[]) (String[]) ActionContext.getParameters().get(field.getId())) == null) {
                            log.debug("Action value null");
                        } else {
                            String[] value = valuesOfElements;
                            int le = valuesOfElements.length;
                            for (int i = 0; i < le; i++) {
                                String x = value[i];
                                log.debug("Action value " + x);
                                // Each submitted value goes through filterNonDigits; blank results
                                // are skipped and ids with no matching option are dropped. An
                                // exception ends the loop but keeps what was collected so far.
                                x = SynapseUtil.filterNonDigits(x);
                                if (StringUtils.isNotBlank(x)) {
                                    Long l = Long.parseLong(x);
                                    Option option2;
                                    if ((option2 = SynapseUtil.getOptionById(l)) != null) {
                                        if (selectedIssues == null) {
                                            selectedIssues = new ArrayList();
                                        }
                                        selectedIssues.add(option2.getValue());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                } else {

                    selectedIssues = SynapseUtil.getStringCollectionFromCustomField(issue, field);
                }
            }
            if (selectedIssues != null) {
                log.debug("Found " + selectedIssues.size() + " Requirements for issue " + issue.getKey());
            } else {
                log.debug("Found 0 Requirements for issue " + issue.getKey());
            }
            try {
                // A set merges stored values with values from the current request, so a key
                // present in both is fetched only once.
                Set keys = new HashSet();
                if (selectedIssues != null) {
                    keys.addAll(selectedIssues);
                }
                HttpServletRequest request = null;
                // The current request adds options the user has just submitted, but only when
                // option ids, a pid and an issuetype parameter are all present.
                if ((request = ActionContext.getRequest()) != null) {
                    String[] currentOptIds = request.getParameterValues(field.getId());
                    IssueType it = null;
                    String issueType = request.getParameter("issuetype");
                    String projId = request.getParameter("pid");
                    projId = SynapseUtil.filterNonDigits(projId);
                    if (currentOptIds != null && currentOptIds.length > 0 && StringUtils.isNotBlank(projId) && StringUtils.isNotBlank(issueType)) {
                        // Bug and test case types map to their configured issue types; any other
                        // type leaves it null, and that null is what getOptions receives when
                        // resolving options for the project from pid.
                        if (SynapseUtil.isBug(issueType)) {
                            it = SynapseUtil.getBugDefaultIssueType();
                        } else if (SynapseUtil.isTestCase(issueType)) {
                            it = SynapseUtil.getTestCaseIssueType();
                        }
                        Options options = SynapseUtil.getOptions(field, JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(projId)), it);
                        Option option2 = null;
                        for (int i = 0; i < currentOptIds.length; i++) {
                            String optId = SynapseUtil.filterNonDigits(currentOptIds[i]);
                            if (StringUtils.isNotBlank(optId)) {
                                // Each id is resolved against that context's options and the
                                // option value is added as a key.
                                option2 = options.getOptionById(Long.parseLong(optId));
                                keys.add(option2.getValue());
                            }
                        }
                    }
                }
                List reqList = new ArrayList();
                if (!keys.isEmpty()) {
                    RequirementSearch rs = new RequirementSearch();
                    // The issues are fetched by key and reordered by arrangeHierarchy before the
                    // loop, which depends on that order because each breadcrumb is built relative
                    // to the previous entry.
                    List dbReqList = rs.getRequirementsByKeys2((String[]) keys.toArray(new String[0]));
                    rs.arrangeHierarchy(dbReqList);
                    for (int i = 0; i < dbReqList.size(); i++) {
                        List parentList = synapseUtil.getParentList((Issue) dbReqList.get(i));
                        Map requirements = new HashMap();
                        // createOption runs before getOption so an option for this key exists in
                        // the field's context for the issue and its id can go into the map; if
                        // getOption still returns null the entry has no id.
                        SynapseUtil.createOption(field, issue, ((Issue) dbReqList.get(i)).getKey());
                        Option option = SynapseUtil.getOption(field, issue, ((Issue) dbReqList.get(i)).getKey());
                        if (option != null)
                            requirements.put("id", option.getOptionId());

                        requirements.put("key", ((Issue) dbReqList.get(i)).getKey());
                        requirements.put("summary", ((Issue) dbReqList.get(i)).getSummary());
                        // Summaries longer than 30 characters are cut to their first 31 and given
                        // an ellipsis: a 40-character summary becomes 31 characters plus "...",
                        // while a 30-character one is kept whole.
                        requirements.put("desc", ((Issue) dbReqList.get(i)).getSummary().length() > 30 ? (((Issue) dbReqList.get(i)).getSummary()).substring(0, 31) + "..." : ((Issue) dbReqList.get(i)).getSummary());
                        // The nesting level is the number of parents, 0 when getParentList returns
                        // null.
                        if (parentList == null) {
                            requirements.put("level", 0);
                        } else {
                            requirements.put("level", parentList.size());
                        }
                        if (parentList != null && !parentList.isEmpty()) {
                            // The first entry gets a breadcrumb with no previous key; later
                            // entries pass the key of the entry just before them.
                            if (i == 0) {
                                requirements.put("parents", rs.buildBreadcrumb(parentList, null));
                            } else {
                                requirements.put("parents", rs.buildBreadcrumb(parentList, ((Issue) dbReqList.get(i - 1)).getKey()));
                            }
                        }
                        requirements.put("issuetypecolor", DashboardConfig.getIssueTypeColor(((Issue) dbReqList.get(i)).getIssueTypeObject().getId()));
                        SynapseUtil synapseUtil = new SynapseUtil();
                        requirements.put("colorKey", synapseUtil.getClassColorByIssue((Issue) dbReqList.get(i)));
                        requirements.put("colorInfo", synapseUtil.getClassColorInfoByIssue((Issue) dbReqList.get(i)));

                        reqList.add(requirements);
                    }
                }
                // Put even when no keys were found, so a run without exceptions always gives the
                // template a list.
                params.put("selectedIssues", reqList);
            } catch (Exception ex) {
                log.error("Could not read the Requirement data: " + ex.getMessage(), ex);
                log.debug("Error", ex);
            }
            log.debug("Req cf velocity parameters: " + params);
        }
        return params;
    }

    /*
     * Helper method which processes all effects of custom field value change
     */
    private void synchronizationWithReq(Issue issue, Collection redValues, Collection oldredValues)
    {
    	// Adds this issue's key to the test case field of each newly linked issue and removes it
    	// from each unlinked one, writing every change through updateIssue as the logged-in user.
    	log.debug("<< synchronizationWithReq()");
        User usr = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        log.debug("current user is: " + (usr == null ? "none" : usr.getName()));
        // Only test case issues are synchronized; for other types the method only logs.
        if(SynapseUtil.isTestCase(issue.getIssueTypeObject().getId()))
        {
        	IssueManager  issueManager = JiraComponentCache.getIssueManager2();
            MutableIssue req=null;
        	String oldR="";
        	List optionsToRemove=null;
        	Collection availableOptions2 = null;
        	// A null old value means creation: every new entry's issue gains this key unless its
        	// test case field already contains it.
        	if(oldredValues == null)
        	{
        		for (Option optionRed : (Collection<Option>) redValues) {
        			req = (MutableIssue)issueManager.getIssueObject(optionRed.getValue());
        			Collection tests = SynapseUtil.getStringCollectionFromCustomField(req, SynapseUtil.getTestCaseField());
        			if(!tests.contains(issue.getKey()))
                    {  
        				// When the linked issue's field is unset a fresh list is started;
        				// otherwise the stored collection is extended and written back.
        				Object fieldvalue = req.getCustomFieldValue(SynapseUtil.getTestCaseField());
                        if (fieldvalue != null)
                            availableOptions2 = (Collection) fieldvalue;
                        else
                        	availableOptions2 = new ArrayList();
                        if (availableOptions2 != null)
                        {
                            log.debug("add option value: " + issue.getKey());
                            // The option for this key is created in the linked issue's context
                            // before it is fetched, so getOption has an option to return.
                            SynapseUtil.createOption(SynapseUtil.getTestCaseField(), req, issue.getKey());
                            availableOptions2.add(SynapseUtil.getOption(SynapseUtil.getTestCaseField(), req, issue.getKey()));
                            SynapseUtil.updateIssue(req, SynapseUtil.getTestCaseField(), availableOptions2, usr);
                        }
                    }                    
        		}
        	}
        	else if((redValues == null) || (oldredValues == null))
        	{
        		if(redValues == null)
                {
                	for (Option optionRed : (Collection<Option>) oldredValues) {
            			req = (MutableIssue)issueManager.getIssueObject(optionRed.getValue());
            			Collection tests = SynapseUtil.getStringCollectionFromCustomField(req, SynapseUtil.getTestCaseField());
            			if(tests.contains(issue.getKey()))
            			{  
            				Object fieldvalue = req.getCustomFieldValue(SynapseUtil.getTestCaseField());
                            if (fieldvalue != null)
                            	availableOptions2 = (Collection) fieldvalue;
                            if (availableOptions2 != null)
                            {
                                log.debug("remove option value: " + issue.getKey());
                                // createOption makes sure getOption yields the option object that
                                // is then removed from the collection.
                                SynapseUtil.createOption(SynapseUtil.getTestCaseField(), req, issue.getKey());
                                availableOptions2.remove(SynapseUtil.getOption(SynapseUtil.getTestCaseField(), req, issue.getKey()));
                                SynapseUtil.updateIssue(req, SynapseUtil.getTestCaseField(), availableOptions2, usr);
                            }
            			}
                    }
                }
        	}
        	else if((redValues != null) && (oldredValues != null))
        	{
        		// ListUtils.intersection takes lists, so both collections are cast to List.
        		List commonOptions = ListUtils.intersection((List)redValues, (List)oldredValues);
        		if(commonOptions != null)
        		{
	    			// First pass: entries only in the new value add this key to their linked
	    			// issues.
	    			for (Option optionRed : (Collection<Option>) redValues) {
	        			if(!commonOptions.contains(optionRed))
	        			{
	            			req = (MutableIssue)issueManager.getIssueObject(optionRed.getValue());
	            			Collection tests = SynapseUtil.getStringCollectionFromCustomField(req, SynapseUtil.getTestCaseField());
	            			if(!tests.contains(issue.getKey()))
	                        {  
	            				Object fieldvalue = req.getCustomFieldValue(SynapseUtil.getTestCaseField());
	                            if (fieldvalue != null)
	                            	availableOptions2 = (Collection) fieldvalue;
	                            else
	                            	availableOptions2 = new ArrayList();
	                            if (availableOptions2 != null)
	                            {
	                                log.debug("add option value: " + issue.getKey());
	                                SynapseUtil.createOption(SynapseUtil.getTestCaseField(), req, issue.getKey());
	                                availableOptions2.add(SynapseUtil.getOption(SynapseUtil.getTestCaseField(), req, issue.getKey()));
	                                SynapseUtil.updateIssue(req, SynapseUtil.getTestCaseField(), availableOptions2, usr);
	                            }
	                        } 
	        			} 
	            	}
	    			// Second pass: entries only in the old value remove this key from their linked
	    			// issues, skipping any whose field no longer contains it.
	    			for (Option optionRed : (Collection<Option>) oldredValues) {
	        			if(!commonOptions.contains(optionRed))
	        			{
	        				req = (MutableIssue)issueManager.getIssueObject(optionRed.getValue());
	            			Collection tests = SynapseUtil.getStringCollectionFromCustomField(req, SynapseUtil.getTestCaseField());
	            			if(tests.contains(issue.getKey()))
	            			{  
	            				Object fieldvalue = req.getCustomFieldValue(SynapseUtil.getTestCaseField());
	                            if (fieldvalue != null)
	                            	availableOptions2 = (Collection) fieldvalue;
	                            if (availableOptions2 != null)
	                            {
	                                log.debug("remove option value: " + issue.getKey());
	                                SynapseUtil.createOption(SynapseUtil.getTestCaseField(), req, issue.getKey());
	                                availableOptions2.remove(SynapseUtil.getOption(SynapseUtil.getTestCaseField(), req, issue.getKey()));
	                                SynapseUtil.updateIssue(req, SynapseUtil.getTestCaseField(), availableOptions2, usr);
	                            }
	            			}
	                    }
	    			}
        		}
        	}
        	log.debug(">> synchronizationWithReq()");
        }
    }
    
    /*
     * Helper method which automatically assign all parent-linked Requirements to its child-linked Subtests.
     */
    private void assignReqToSubtests(CustomField field, Issue issue, Collection options)
    {
        // Copies each given option onto every subtask of the subtest type, adding to that
        // subtest's existing values in the requirement field from SynapseUtil without duplicates
        // and never removing any.
        log.debug("<< assign Requirements to Subtests");
        log.debug("assigning Requiements to Subtests of Test Case " + issue.getKey());
        // Null or empty input returns at once, so no subtask is touched.
        if (options == null || options.isEmpty())
        {
            log.debug(">> assign Requirements to Subtests");
            return;
        }
        Collection subtaskObjects = issue.getSubTaskObjects();
        for (Iterator iterator = subtaskObjects.iterator(); iterator.hasNext();)
        {
            Issue subtestTmp = (Issue) iterator.next();
            
            Issue subtest;
            // Null subtasks and subtasks of other types are skipped.
            if ((subtest = subtestTmp) == null || !SynapseUtil.isSubtest(subtest.getIssueTypeObject().getId()))
            {
                continue;
            }
            log.debug("Issue " + subtest.getKey() + " is Subtest");
    
            IssueManager  issueManager = JiraComponentCache.getIssueManager2();
            // The subtest is reloaded by key as a MutableIssue so its field value can be read and
            // written.
            MutableIssue subtestIssue = (MutableIssue)issueManager.getIssueObject(subtest.getKey());
            Object fieldValue = subtestIssue.getCustomFieldValue(SynapseUtil.getRequirementField());
            Collection linkedOptions = null;
            if (fieldValue != null)
            {
                linkedOptions = (Collection) fieldValue;
            }
            // An unset field starts as an empty list.
            if (linkedOptions == null)
            {
                linkedOptions = new ArrayList();
            }
            log.debug("Subtest has follwing Requirements assigned: " + linkedOptions);
            for (Iterator iterator2 = options.iterator(); iterator2.hasNext();)
            {
                Option option1 = (Option) iterator2.next();
                log.debug("Creating option for value " + option1.getValue());
                // The option is created and fetched in the subtest's own context, and that object
                // is what the contains check compares, so a value already on the subtest is not
                // added twice.
                SynapseUtil.createOption(SynapseUtil.getRequirementField(), subtestIssue, option1.getValue());
                Option tmpOption = SynapseUtil.getOption(SynapseUtil.getRequirementField(), subtestIssue, option1.getValue());
                if (!linkedOptions.contains(tmpOption))
                {
                    linkedOptions.add(tmpOption);
                }
            }
            log.debug("Changed cf data: " + linkedOptions);
            User usr = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
            // Without a logged-in user the subtest is left unchanged and an error is logged.
            if (usr != null)
            {
                SynapseUtil.updateIssue(subtestIssue, SynapseUtil.getRequirementField(), linkedOptions, usr);
            }
            else
            {
                log.error("User is null");
            }
        }
        log.debug(">> assign Requirements to Subtests");
    }
       
    @Override
    public void createValue(CustomField customField, Issue issue, Collection colValues)
    {
        // Stores the value through the base type first, then synchronizes with a null old value so
        // the creation branch runs, and finally copies all given options to subtests.
        log.debug("create issue");
    	
    	super.createValue(customField, issue, colValues);
    	Collection oldredValues = null;
    	// Synchronization errors are logged and swallowed, so the stored value stands and the
    	// subtest step still runs; errors from the subtest step are not caught here.
    	try
        {
            synchronizationWithReq(issue, colValues, oldredValues);
        }
        catch (Exception ex)
        {
            log.error(ex);
        }
        assignReqToSubtests(customField, issue, colValues);
    }

    @Override
    public void updateValue(CustomField customField, Issue issue, Collection colValues)
    {
        log.debug("update issue");
        // Read before super.updateValue, so it still holds the previous value used both for the
        // added-option list and for synchronization.
        Collection oldValues = getValueFromIssue(customField, issue);
        log.debug("old value: " + oldValues);
        log.debug("new value: " + colValues);
        Collection newOptions = new ArrayList();
        // With no previous value everything submitted counts as new; otherwise only options
        // missing from it do. Old [A, B] and new [B, C] gives [C].
        if (oldValues == null || oldValues.isEmpty())
        {
            newOptions.addAll(colValues);
        }
        else
        {
            if (colValues == null || colValues.isEmpty())
            {
                // all previous Requirement options were removed
            }
            else
            {
                for (Iterator it = colValues.iterator(); it.hasNext();)
                {
                    Option newOption = (Option) it.next();
                    if (!oldValues.contains(newOption))
                    {
                        newOptions.add(newOption);
                    }
                }
            }
        }
        super.updateValue(customField, issue, colValues);
    	Collection oldredValues; 
    	
        if(oldValues!=null){ 
    		oldredValues = (Collection)oldValues;
    	}
    	else
    	{
    		 oldredValues = null;
    	}
    	try
        {
            // Synchronization gets the full old and new values, so both additions and removals
            // reach the linked issues.
            synchronizationWithReq(issue, colValues, oldredValues);
        }
        catch (Exception ex)
        {
            log.error(ex);
        }
        // Only newly added options go to subtests; options removed in this update stay on the
        // subtests.
        assignReqToSubtests(customField, issue, newOptions);
    }
}

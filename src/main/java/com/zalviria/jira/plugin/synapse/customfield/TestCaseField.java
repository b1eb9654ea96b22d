/*
 * Provides a Jira multi-select custom field whose option values are issue keys of test cases, with
 * extra behaviour for rendering, creating and updating the field. getVelocityParameters builds the
 * template map: license and install errors, editable projects, an editable flag, per-user paging
 * limits, progress of a running assign operation, test suites, and the selected options. To get
 * the selected options, it reads bulk-edit storage, the issue value or request parameters, then
 * keeps only options a search can find. createValue and updateValue store the value through the
 * superclass and then call synchronizationWithTc, which mirrors the change into the requirement
 * field of each referenced issue. A static map shared by all instances marks subtest deletion jobs
 * by id.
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
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.model.Operation;
import com.zalviria.jira.plugin.synapse.service.OperationQueue;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

import webwork.action.ActionContext;

/**
 * Extends the standard multi-select type, so options are still stored by the superclass and this
 * class only adjusts the value before and after storage.
 */
public class TestCaseField extends MultiSelectCFType{

    static final Logger.Log log = JiraComponentCache.getLogger(TestCaseField.class);
    /**
     * Static, so every instance of the field type sees the same job markers; each access is
     * wrapped in a synchronized block on the map itself so a check and a read in
     * hasSubtestDeletionJob see one consistent state.
     */
    private static ConcurrentHashMap jobControl = new ConcurrentHashMap();
    /**
     * The only value ever stored in jobControl, so presence of an id with this value is what marks
     * a deletion job.
     */
    private static String SUBTEST_DELETE_KEY = "delete subtests";
    private SynapseUtil synapseUtil;

    /**
     * Instance field reused on every render: it is cleared at the start of getVelocityParameters
     * and the same list object is then handed to the template as msgErrors.
     */
    private List msgErrors = new ArrayList();
    /**
     * Resolved once, when the field type instance is created, from the authentication context
     * available at that moment.
     */
    private I18nHelper i18n = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();

    /**
     * Passed only to the license check in getVelocityParameters.
     */
    private final ThirdPartyPluginLicenseStorageManager licenseManager;

    /**
     * Source of the custom design text placed into the template parameters.
     */
    private ApplicationProperties properties = JiraComponentCache.getApplicationProperties2();

    /**
     * Replaces the SynapseUtil instance the constructor creates by default.
     */
    public void setSynapseUtil(SynapseUtil synapseUtil) {
        this.synapseUtil = synapseUtil;
    }

    /**
     * putIfAbsent keeps the first entry for an id, so registering the same id twice leaves one
     * marker.
     */
    public static void setSubtestDeletionJob(String id){
        synchronized (jobControl){
            jobControl.putIfAbsent(id, SUBTEST_DELETE_KEY);
        }
    }

    /**
     * Removing an id that was never registered is a no-op.
     */
    public static void clearSubtestDeletionJob(String id){
        synchronized (jobControl){
            jobControl.remove(id);
        }
    }

    /**
     * Returns true only when the id is present and mapped to the marker string; both lookups run
     * inside the lock so a concurrent set or clear cannot fall between them.
     */
    private static boolean hasSubtestDeletionJob(String id){
        boolean result = false;
        synchronized (jobControl){
            if (jobControl.containsKey(id) && SUBTEST_DELETE_KEY.equals(jobControl.get(id))){
                result = true;
            }
        }
        return result;
    }

    /**
     * All collaborators except the license manager go straight to the superclass; the license
     * manager is kept for the render-time license check.
     */
    public TestCaseField(OptionsManager optionsManager, CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager, JiraBaseUrls urls, ThirdPartyPluginLicenseStorageManager licenseManager, SearchService searchService, FeatureManager featureManager) {
        super(optionsManager, customFieldValuePersister, genericConfigManager, urls, searchService,featureManager);
        synapseUtil = new SynapseUtil();
        this.licenseManager = licenseManager;
    }

    /**
     * The superclass map is extended in place; when the issue, field or layout item is null, only
     * errors, projects and actionName are added before it is returned.
     */
    @Override
    public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {

        Map velocityParameters = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // Without this clear, messages from earlier renders would pile up in the shared list.
        msgErrors.clear();
        
        SynapseUtil.validateCustomFieldLicense(msgErrors, this.licenseManager);

        // The contains check keeps the not-installed message from appearing twice if the license
        // validation already added the same text.
        if (!SynapseUtil.isSynapseConfigured() && !msgErrors.contains(i18n.getText("com.zalviria.synapse.notInstalled"))) {
            log.error("The plugin was not properly installed");
            msgErrors.add(i18n.getText("com.zalviria.synapse.notInstalled"));
        }

        velocityParameters.put("msgErrors", msgErrors);
        
        User currentUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

        // The project list is built only when cross-project fields are allowed, and holds just the
        // projects where the current user has EDIT_ISSUE permission; null entries from the manager
        // are skipped.
        if(SynapseUtil.allowCrossProjectCustomFields()){
        	ProjectManager projectcomponentManager = JiraComponentCache.getProjectManager2();
        	Collection<Project> projects = projectcomponentManager.getProjectObjects();
        	Collection<Project> finalProjects = new ArrayList<Project>();
        	for (Project p : projects) {
        		Project prj = null;
        		if ((prj = p) != null) {
        			if (JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, prj, currentUser)) {
        				finalProjects.add(prj);
        			}
        		}
        	}
        	velocityParameters.put("projects", finalProjects);
        }		
        // Added on every call, including when no issue is given.
        velocityParameters.put("actionName", ActionContext.getName());

        // All issue-specific parameters below need the issue, the field and the layout item
        // together.
        if (issue != null && fieldLayoutItem != null && field != null) {
            velocityParameters.put("projectId", issue.getProjectObject().getId());
            // The issue type id goes through removeBadSymbols before it reaches the template.
            velocityParameters.put("issueTypeId", SynapseUtil.removeBadSymbols(issue.getIssueTypeObject().getId()));
            velocityParameters.put("issueKey", issue.getKey());
            velocityParameters.put("customFieldId", field.getId());
             
            String customConfigText = properties.getString("com.zalviria.jira.plugin.synapse.custom.design");
            log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customConfigText);
            velocityParameters.put("customDesign", customConfigText);

            Status issueSecStatus = issue.getStatusObject();
            WorkflowManager wfManager = JiraComponentCache.getWorkflowManager2();
            JiraWorkflow wfSecSource = wfManager.getWorkflow(issue);
            // Linked statuses of the issue's workflow; only the first one is used, as the
            // reference status below.
            List<Status> allowedStatus = wfSecSource.getLinkedStatusObjects();
            
            // A test run is read-only unless its status name equals the name of the first linked
            // status; any other issue type is always editable. Example: a test run whose status
            // matches the second linked status gets "false". The flag is stored as a string.
            if (SynapseUtil.isTestRun(issue.getIssueTypeObject().getId())
                    && issueSecStatus != null
                    && !(allowedStatus.get(0)).getName().equals(issueSecStatus.getName())) {
                velocityParameters.put("cf_editable", "false");
            } else {
                velocityParameters.put("cf_editable", "true");
            }
            
            // get view value from config 
            int viewLimit = DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field");

            // Preferences live in a property set under the fixed id 1, keyed by user name; with no
            // set or no logged-in user the config default stays.
            PropertySet propertySet = SynapseUtil.getPropertySetForId(Long.valueOf(1L), "com.zalviria.synapse.display.limit.cf.view");
            String value = "";
            if ( propertySet != null && currentUser != null ) {
                value = SynapseUtil.filterNonDigits(propertySet.getText(currentUser.getName()));
                log.debug( "display limit value from user prefs: " + value);                
            }            
            // The stored preference overrides the default only when it parses to a positive int:
            // "25" gives 25, "0" keeps the default, and a value too large for an int throws and is
            // ignored, also keeping the default.
            if(StringUtils.isNotBlank(value)){
                log.debug("Display limit: " + value);  
                // this value exists, not the default, override the viewLimit
                try {
                    if ( Integer.valueOf(value).intValue() > 0 ) {
                        viewLimit = Integer.valueOf(value);                    
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
            // Page size for the view screen, from the user preference or the dashboard default.
            velocityParameters.put("itemsPerPageView", viewLimit );

            
            // get edit value from config 
            int editLimit = DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field");

            // Same steps as the view limit, read from a separate preference key, so view and edit
            // page sizes can differ.
            propertySet = SynapseUtil.getPropertySetForId(Long.valueOf(1L), "com.zalviria.synapse.display.limit.cf.edit");
            value = "";
            if ( propertySet != null && currentUser != null ) {
                value = SynapseUtil.filterNonDigits(propertySet.getText(currentUser.getName()));
                log.debug( "display limit value from user prefs: " + value);                
            }            
            if(StringUtils.isNotBlank(value)){
                log.debug("Display limit: " + value);  
                // this value exists, not the default, override the editLimit
                try {
                    if ( Integer.valueOf(value).intValue() > 0 ) {
                        editLimit = Integer.valueOf(value);                    
                    }                    
                } catch (Exception e) {
                   // do nothing
                }
            }
            // Page size for the edit screen.
            velocityParameters.put("itemsPerPageEdit", editLimit );
            

            
            //Check if operation running
            OperationQueue manager = OperationQueue.getInstance();
            // The operation id is the fixed prefix plus the issue key. Progress is exposed only
            // while that operation is neither cancelled nor finished.
            Operation operation = manager.getOperationById("synapse_assignsubtests_" + issue.getKey());
            log.debug("Operation exists");
            if (operation != null && !operation.isCancelled() && !operation.isFinished()) {
                velocityParameters.put("assignTestCases", operation.getPercent());
                log.debug("assign test cases percent: " + operation.getPercent());
            }
            
            // Any failure in this block is logged, and the map is still returned without
            // selectedIssues and possibly without testSuites.
            try {
                //preparation for bulk edit

                Collection testCases = null;
                // get data from temporary entity storage
                PropertySet ps = SynapseUtil.getPropertySetForId(field.getIdAsLong(), "com.zalviria.synapse.bulk.edit.temporary.data.entity");

                // Suites are collected in the order global, project category (only when the
                // project has one), then project.
                TestSuiteService testSuiteService = JiraComponentCache.getTestSuiteService2();
                List allTestSuite = new ArrayList();
                
                allTestSuite.addAll(testSuiteService.getTestSuitesByGlobal());
                Project project = issue.getProjectObject();
                ProjectCategory projCat = JiraComponentCache.getProjectManager2().getProjectCategoryForProject(project);
                if (projCat != null){
                    allTestSuite.addAll(testSuiteService.getTestSuitesByCategory(projCat.getName()));
                }                
                allTestSuite.addAll(testSuiteService.getTestSuitesByProject(project.getKey()));
                velocityParameters.put("testSuites", allTestSuite);

                log.debug("ACTION NAME " + ActionContext.getName());
                // Chooses the source of the current selection by action: BulkEditDetails drops
                // this user's stored bulk-edit data, BulkEditDetailsValidation rebuilds the
                // selection from the submitted form and stores it, and any other action reads the
                // issue's current field value.
                if ("BulkEditDetails".equalsIgnoreCase(ActionContext.getName())) {
                    ps.remove(currentUser.getName());
                } else if ("BulkEditDetailsValidation".equalsIgnoreCase(ActionContext.getName())) {
                    //save data into temporary entity storage  
                    //get data from request and save to ps
                    try {
                        // Submitted values are keyed by the custom field id.
                        String[] valuesFromForm = (String[]) ActionContext.getParameters().get(field.getId());
                        if (valuesFromForm == null) {
                            log.debug("Action value null");
                        } else {
                            StringBuilder saveString = new StringBuilder();
                            for (String key : valuesFromForm) {
                                log.debug("Action value " + key);
                                // Each submitted value is reduced to its digits and used as an
                                // option id; values with no digits, or ids with no option, are
                                // skipped.
                                String filteredKey = SynapseUtil.filterNonDigits(key);
                                if (StringUtils.isNotBlank(filteredKey)) {
                                    // get the option
                                    Option option = SynapseUtil.getOptionById(Long.parseLong(filteredKey));
                                    if ( option != null ) {
                                        if ( testCases == null ) {
                                            testCases = new ArrayList();
                                        }
                                        testCases.add(option);
                                        // we just use a simple string representation of comma-separated TC keys here.
                                        saveString.append(option.getValue()).append(",");
                                    }
                                }
                            }
                            // Data is saved only when something besides a lone comma was
                            // collected. Example: options with values T-1 and T-2 build
                            // "T-1,T-2,", and the trailing comma is cut to give "T-1,T-2".
                            if ( saveString.length() > 1 ) {
                                // save this
                                String keys = saveString.toString();
                                keys = keys.substring(0, keys.length()-1);
                                log.debug("save temporary bulk edit data for cf " + field.getId() + " and user " + currentUser.getName() + ": " + keys );
                                ps.setText(currentUser.getName(), keys );
                            }
                        }
                    } catch (Exception e) {
                        log.error(e);
                    }
                } else {
                    // Reads the value through SynapseUtil.getTestCaseField() rather than the field
                    // passed in.
                    testCases = (Collection) issue.getCustomFieldValue(SynapseUtil.getTestCaseField());
                }
                
                // When no selection came from the steps above, it is rebuilt from the raw request,
                // for example when a create form is shown again with values already chosen.
                if ( testCases == null || testCases.size() == 0 ) {
                    testCases = new ArrayList();  
                    HttpServletRequest request = ActionContext.getRequest();

                    if (request != null) {
                        String[] tcs = request.getParameterValues(field.getId());
                        String issueType = SynapseUtil.removeBadSymbols(request.getParameter("issuetype"));
                        String keys = request.getParameter("pid");
                        String projectId = "";
                        projectId = SynapseUtil.filterNonDigits(keys);
                        log.debug("Issuetype: " + issueType + "; pid - project id: " + projectId);
                        // The request path needs at least one value, a pid that still has digits
                        // after filtering, and a non-blank issue type.
                        if (tcs != null && tcs.length > 0 && StringUtils.isNotBlank(projectId) && StringUtils.isNotBlank(issueType)) {
                            IssueType issueTypeDefinition;
                            // Bug issue types are swapped for the default bug issue type before
                            // the option context is looked up.
                            if (SynapseUtil.isBug(issueType)) {
                                issueTypeDefinition = SynapseUtil.getBugDefaultIssueType();
                            }else {
                                issueTypeDefinition = JiraComponentCache.getConstantsManager2().getIssueTypeObject(issueType);
                            }
                            Project selectedProject = JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(projectId));
                            if (selectedProject != null) {
                                log.debug("getting selected values");
                                // Options are resolved in the context of the submitted project and
                                // issue type, and each digit-only value is used as an option id
                                // within that set.
                                Options optionsForTestCaseField = SynapseUtil.getOptions(field, selectedProject, issueTypeDefinition);
                                for (int i = 0; i < tcs.length; i++) {
                                    String key = SynapseUtil.filterNonDigits(tcs[i]);
                                    if (StringUtils.isNotBlank(key)) {
                                        Long optId = Long.parseLong(key);
                                        testCases.add(optionsForTestCaseField.getOptionById(optId));
                                    }
                                }
                            }
                        }
                    }
                }

                //filter out wrong options
                Collection filteredTestCases = new ArrayList();
                log.debug("Start filtering options: " + testCases);
                // An option is kept only if a search by its value, run for the logged-in user,
                // returns a non-empty list; a new searcher is made for each option.
                for (Object testCase : testCases) {
                    Option option = (Option) testCase;
                    TestCaseSearcher searcher = new TestCaseSearcher();
                    String[] opToSearch = new String[1];
                    opToSearch[0] = option.getValue();
                    List foundIssues = searcher.getSubtestsAndTestCasesByKeysSorted( null, null, opToSearch, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser() );
                    if (foundIssues != null && foundIssues.size() != 0) {
                        filteredTestCases.add(option);
                    }
                }
                log.debug("Finish filtering options: " + filteredTestCases);
                // Only the options that passed the search reach the template.
                velocityParameters.put("selectedIssues", filteredTestCases);

            } catch (Exception e) {
                log.error("Could not read the test case data: " + e.getMessage(), e);
                log.debug("Error",e);
            }
            log.debug("TC cf velocity parameters: " + velocityParameters);
            return velocityParameters;
        }
        return velocityParameters;
    }

    /**
     * Acts only when the issue is a requirement. For each option, it loads the issue named by the
     * option's value and adds or removes this issue's key in that issue's requirement field. The
     * mode depends on which collection is null: a null delete collection means add only, a null
     * create collection means remove only, and when both are given, options in both are left
     * alone. The List casts below need List instances.
     */
    private void synchronizationWithTc(Issue issue, Collection valuesToCreate, Collection valuesToDelete) {
        // synchronization with TC cf
        log.debug("<< synchronizationWithTc()");

        User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
        log.debug("current user is: " + (user == null ? "none" : user.getName()));

        JiraComponentCache.getIssueService2();

        if (SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())) {
            IssueManager issueManager = JiraComponentCache.getIssueManager2();
            Collection tcToNotAdd,tcToRemove = null;
            Collection newOptions,oldOptions = null;

            MutableIssue relatedTC;
            if (valuesToDelete == null) {
                for (Iterator i = valuesToCreate.iterator(); i.hasNext(); ) {
                    Option option = (Option) i.next();
                    relatedTC = issueManager.getIssueObject(option.getValue());
                    // Keys already in the related issue's requirement field are checked first, so
                    // an issue that already lists this requirement is not updated again.
                    tcToNotAdd = SynapseUtil.getStringCollectionFromCustomField(
                            relatedTC,
                            SynapseUtil.getRequirementField());
                    if (!tcToNotAdd.contains(issue.getKey())) {
                        Object requirements = null;
                            requirements = relatedTC.getCustomFieldValue(SynapseUtil.getRequirementField());
                        if (requirements != null) {
                            newOptions = (Collection) requirements;
                        } else {
                            newOptions = new ArrayList();
                        }
                        if (newOptions != null) {
                            log.debug("add option value: " + issue.getKey());
                            // createOption is called for the key before getOption looks it up with
                            // the same field, issue and key; the result is added to the existing
                            // options and written back through updateIssue as the current user.
                            SynapseUtil.createOption(SynapseUtil.getRequirementField(),
                                    relatedTC,
                                    issue.getKey());
                            newOptions.add(SynapseUtil.getOption(SynapseUtil.getRequirementField(),
                                    relatedTC,
                                    issue.getKey()));
                            log.debug("add options new way: " + newOptions);
                            SynapseUtil.updateIssue(
                                    relatedTC,
                                    SynapseUtil.getRequirementField(), newOptions, user);
                        }
                    }
                }
            } else if ((valuesToCreate != null) && (valuesToDelete != null)) {
                // Options present in both collections are skipped. Example: create [A, B] and
                // delete [B, C] give common [B], so only A is added and only C is removed.
                List common = ListUtils.intersection((List) valuesToCreate, (List) valuesToDelete);
                if (common != null) {
                    for (Iterator i = valuesToCreate.iterator(); i.hasNext(); ) {
                        Option option = (Option) i.next();

                        if (!common.contains(option)) {
                            relatedTC = issueManager.getIssueObject(option.getValue());
                            tcToNotAdd = SynapseUtil.getStringCollectionFromCustomField(relatedTC, SynapseUtil.getRequirementField());
                            if (!tcToNotAdd.contains(issue.getKey())) {
                                Object requirements = null;
                                requirements = relatedTC.getCustomFieldValue(SynapseUtil.getRequirementField());
                                if (requirements != null) {
                                    newOptions = (Collection) requirements;
                                } else {
                                    newOptions = new ArrayList();
                                }
                                if (newOptions != null) {
                                    log.debug("add option value: " + issue.getKey());
                                    SynapseUtil.createOption(SynapseUtil.getRequirementField(),
                                            relatedTC,
                                            issue.getKey());
                                    newOptions.add(SynapseUtil.getOption(SynapseUtil.getRequirementField(),
                                            relatedTC,
                                            issue.getKey()));
                                    log.debug("add options: " + newOptions);
                                    SynapseUtil.updateIssue(
                                            relatedTC,
                                            SynapseUtil.getRequirementField(), newOptions, user);
                                }
                            }
                        }
                    }

                    // Removal pass, mirroring the add pass: the key is taken out of each related
                    // issue that no longer belongs to the selection.
                    for (Iterator i = valuesToDelete.iterator(); i.hasNext(); ) {
                        Option option = (Option) i.next();
                        if (!common.contains(option)) {
                            relatedTC = issueManager.getIssueObject(option.getValue());

                            tcToRemove = SynapseUtil.getStringCollectionFromCustomField(
                                    relatedTC, SynapseUtil.getRequirementField());

                            // The related issue is changed only when its requirement field already
                            // holds this issue's key.
                            if (tcToRemove.contains(issue.getKey())) {
                                Object requirements = null;
                                requirements = relatedTC.getCustomFieldValue(SynapseUtil.getRequirementField());
                                if (requirements != null) {
                                    oldOptions = (Collection) requirements;
                                }
                                if (oldOptions != null) {
                                    log.debug("remove option value: " + issue.getKey());
                                    SynapseUtil.createOption(SynapseUtil.getRequirementField(),
                                            relatedTC,
                                            issue.getKey());
                                    // Removal goes by equality with the option looked up for this
                                    // issue's key in the related issue's context.
                                    oldOptions.remove(SynapseUtil.getOption(SynapseUtil.getRequirementField(),
                                            relatedTC,
                                            issue.getKey()));
                                    log.debug("add options: " + oldOptions);
                                    SynapseUtil.updateIssue(
                                            relatedTC,
                                            SynapseUtil.getRequirementField(), oldOptions, user);
                                }
                            }
                        }
                    }
                }
            } else if (valuesToCreate == null) {
                // Remove-only mode, used when nothing is being added.
                for (Iterator i = valuesToDelete.iterator(); i.hasNext(); ) {
                    Option option = (Option) i.next();
                    relatedTC = issueManager.getIssueObject(option.getValue());
                    tcToRemove = SynapseUtil.getStringCollectionFromCustomField(relatedTC, SynapseUtil.getRequirementField());
                    if (tcToRemove.contains(issue.getKey())) {
                        Object requirements = null;
                        requirements = relatedTC.getCustomFieldValue(SynapseUtil.getRequirementField());
                        if (requirements != null) {
                            oldOptions = (Collection) requirements;
                        }
                        if (oldOptions != null) {
                            log.debug("remove option value: " + issue.getKey());
                            SynapseUtil.createOption(SynapseUtil.getRequirementField(),
                                    relatedTC,
                                    issue.getKey());
                            oldOptions.remove(SynapseUtil.getOption(SynapseUtil.getRequirementField(),
                                    relatedTC,
                                    issue.getKey()));
                            SynapseUtil.updateIssue(
                                    relatedTC,
                                    SynapseUtil.getRequirementField(), oldOptions, user);
                        }
                    }
                }
            }
        }
        log.debug(">> synchronizationWithTc()");
    }


    /**
     * When subtests are enabled and the issue is a test run, each option value is resolved to an
     * issue. A subtest is replaced by an option for its parent's key, and any other issue keeps
     * its option. The value is swapped for this new list only when at least one subtest was found.
     * Example: [SUB-5, child of TC-1, and TC-2] becomes [TC-1, TC-2]. Sync failures are logged on
     * their own so the stored value stands, and the outer catch logs every other failure without
     * rethrowing.
     */
    @Override
    public void createValue(CustomField field, Issue issue, Collection value) {
        log.debug("TC CF: create value ---->");
        try {
            if ("on".equals(SynapseUtil.getPropertyUseSubtests()) // subtests feature on
                    && SynapseUtil.isTestRun(issue.getIssueTypeObject().getId())) {// and test plan is creating
                log.debug("Subtests enabled and test plan is creating");
                IssueManager issueManager = JiraComponentCache.getIssueManager2();
                boolean isClone = false;

                Collection newOptions = new ArrayList();
                //search subtask in optionsToCreate
                log.debug("Search for subtests in options");
                Issue test;
                for (Iterator i = value.iterator(); i.hasNext(); ) {
                    Option o = (Option) i.next();
                    log.debug("checking option " + o);
                    String key = o.getValue();
                    // Blank values are skipped, and keys with no matching issue are only logged;
                    // both are dropped from the new list.
                    if (StringUtils.isNotBlank(key)) {
                        test = issueManager.getIssueObject(key);
                        // check if we have a TC with this key.
                        if ( test != null ) {
                            if (SynapseUtil.isSubtest(test.getIssueTypeObject().getId())) {
                                log.debug("cloning action catched");
                                isClone = true;
                            }

                            if (SynapseUtil.isSubtest(test.getIssueTypeObject().getId())) {
                                Issue parent = test.getParentObject();
                                // The option for the parent key is created on this field and issue
                                // before it is fetched into the new list.
                                SynapseUtil.createOption(field, issue, parent.getKey());
                                newOptions.add(SynapseUtil.getOption(field, issue, parent.getKey()));
                            } else {
                                SynapseUtil.createOption(field, issue, test.getKey());
                                newOptions.add(o);
                            }
                        } else {
                            log.debug("issue " + key + " does not exist");
                        }
                    }
                }
                // Without a subtest in the input, the original value, including unresolved keys,
                // is stored unchanged.
                if (isClone) {// in case we create cloned issue need to go with testcases.
                    log.debug("New options with parent tcs: " + newOptions);
                    value = new ArrayList(newOptions);
                    log.debug("Now will assign Subtests based on " + value);
                }

            }
            log.debug("current cf value " + issue.getCustomFieldValue(field));
            super.createValue(field, issue, value);
            log.debug("new cf value " + issue.getCustomFieldValue(field));
            try {
                synchronizationWithTc(issue, value, null);
            } catch (Exception e) {
                log.error(e);
            }
        } catch (Exception ex) {
            log.error("TC CF create value error: ", ex);
        }
        log.debug("<---- TC CF: create value");
    }

    /**
     * When subtest deletion is enabled and a test run is not in the closed status, the options
     * being removed are old minus new, or all old options when the new value is null. Removed
     * options pointing to existing subtests are handed to a queued deletion operation. In every
     * case the new value is then stored and synchronized against the old one.
     */
    @Override
    public void updateValue(final CustomField customField, final Issue issue, final Collection newValue) {
        log.debug("TC CF: update value ---->");
        if ("on".equals(SynapseUtil.getPropertyDeleteSubtests())) {
            if (SynapseUtil.isTestRun(issue.getIssueTypeObject().getId())&& !issue.getStatusObject().getName().equals(SynapseUtil.getTestCaseClosedStatus())) {//subtests feature on and test plan is updating

                log.debug("check for unused subtests");
                IssueManager issueManager = JiraComponentCache.getIssueManager2();

                // Read before super.updateValue overwrites it; it is needed to tell which options
                // are being removed.
                Object oldValue = getValueFromIssue(customField, issue);
                List<Issue> subtestsToDelete = new ArrayList<Issue>();
                log.debug("old value " + oldValue + "; new value " + newValue);
                if ((oldValue != null)) {
                    List<Option> optionsToDelete;
                    if (newValue == null) {
                        optionsToDelete = new ArrayList<Option>((Collection) oldValue);
                    } else {
                        // removeAll keeps the elements of the old list that are absent from the
                        // new one; both values must be Lists for these casts.
                        optionsToDelete = ListUtils.removeAll((List<Option>) oldValue, (List<Option>) newValue);
                    }
                    if (optionsToDelete != null && !optionsToDelete.isEmpty()) {
                        for (Option option : optionsToDelete) {
                            Issue test = issueManager.getIssueObject(option.getValue());
                            if (test != null && SynapseUtil.isSubtest(test.getIssueTypeObject().getId())) {
                                subtestsToDelete.add(test);
                            }
                        }
                        //if deletable subtasks
                        if (!subtestsToDelete.isEmpty()) {
                            for (Issue issue1 : subtestsToDelete) {
                                log.debug("subtest to delete: " + issue1.getKey());
                            }
                            OperationQueue operationManager = OperationQueue.getInstance();
                            // Base key from the issue id; for an issue with id 10010, the first
                            // job key tried is "delete_unused_subtests_10010_0".
                            String key = "delete_unused_subtests_" + issue.getId();
                            int index = 0;
                            Operation operation = operationManager.getOperationById(key + "_" + index);
                            // Finds a free operation key: the first unused of "<base>_0",
                            // "<base>_1", and so on. Each update therefore starts its own deletion
                            // job instead of clashing with one still registered.
                            while (operation != null) {
                                index++;
                                operation = operationManager.getOperationById(key + "_" + index);
                            }
                            // The operation gets its own copy of the subtest list.
                            ArrayList<Issue> subtask = new ArrayList<Issue>(subtestsToDelete);
                            User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
                            // The operation receives this field instance, the free key, the
                            // subtests and the current user, and runs under the queue's control.
                            operationManager.enqueueOperation(new SubtestDeleteOperation(this, key + "_" + index, subtask, user));
                        }
                    }
                }
            }
        }

        // Read again, before the superclass stores the new value, so synchronization compares the
        // previous stored value with the new one.
        Collection oldValue = (Collection) getValueFromIssue(customField, issue);
        log.debug("synapseRT finish subtests creation");
        super.updateValue(customField, issue, newValue);
        try {
            // New options are added to and old ones removed from the related issues' requirement
            // fields; a failure there is logged and the stored value is kept.
            synchronizationWithTc(issue, newValue, oldValue != null ? oldValue : null);
        } catch (Exception e) {
            log.error(e);
        }
        log.debug("<----- TC CF: update value");
    }
}

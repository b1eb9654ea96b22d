/*
 * Holds the dashboard search filter: project, version, component, assignee, reporter, free text,
 * test suites, sort order, issue type choice and status choice. It is built from explicit values,
 * a JSON object, a user's saved preferences or request parameters. The constructors call fix,
 * directly or through a successful parseJSON, so the lookup getters clear ids and names Jira
 * cannot resolve. store saves toString's JSON in a property set keyed by user name, which the User
 * constructor reads back. The order, issue type and status getters replace unknown values with
 * defaults at read time.
 */
package com.zalviria.plugin.synapse.dashboard.model;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.EntityNotFoundException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class SearchFilterItem {
    
    final private static com.atlassian.extras.common.log.Logger.Log log = JiraComponentCache.getLogger(SearchFilterItem.class);
    
    /**
     * These keys name the JSON entries, the request parameters and the stored preference fields
     * alike; renaming one stops filters saved under the old name from being read.
     */
    final public static String PROJECT_KEY = "project";
    final public static String RELEASE_KEY = "release";
    final public static String COMPONENT_KEY = "component";
    final public static String ASSIGNEE_KEY = "assignee";
    final public static String REPORTER_KEY = "reporter";
    final public static String TEXT_KEY = "textValue";
    final public static String TEST_SUITE_KEY = "testSuites";
    final public static String ORDER_KEY = "order";
    /**
     * Accepted sort orders; getOrder falls back to priority for anything else.
     */
    final public static String ORDER_STATUS = "status";
    final public static String ORDER_PRIORITY = "priority";
    final public static String ORDER_TESTCASESTATE = "testcasestate";
    final public static String ORDER_TESTSUITE ="testsuite"; 
    final public static String TCISSUETYPE_KEY = "tcissuetype";
    final public static String TCISSUETYPE_TC = "tc";
    final public static String TCISSUETYPE_SUBTEST = "subtc";
    final public static String TCISSUETYPE_TCSUBTEST = "tcsubtc";
    final public static String TPSTATUS_KEY = "tpstatus";
    final public static String TPSTATUS_ALL = "all";
    final public static String TPSTATUS_OPEN = "open";
    final public static String TPSTATUS_CLOSED = "closed";

    /**
     * Property set key under which each user's filter JSON is stored, with the user name as the
     * entry name.
     */
    final public static String USER_SEARCH_PREFERENCES_KEY = "com.zalviria.plugin.synapse.usersearch";

    /**
     * Raw values as received; the lookup getters check them against Jira and set a field to null
     * when its lookup fails.
     */
    private String projectKey = null;
    private Long versionId = null;
    private Long componentId = null;
    private String assigneeName = null;
    private String reporterName = null;
    private String textValue = null;
    private List testSuites = null; // list of string values
    private String order = null;    // priority, status, testcasestate or testsuite
    private String tcissuetype = null; // tc, subtc or tcsubtc
    private String tpstatus = null;   // all, open or closed

    /**
     *  init filter from the given values
     */
    public SearchFilterItem(String projectKey, Long versionId, Long componentId, String assigneeName, 
            String reporterName, String textValue, List testSuites, String order, String tcissuetype, String tpstatus) {
        this.projectKey = projectKey;
        this.versionId = versionId;
        this.componentId = componentId;
        this.assigneeName = assigneeName;
        this.reporterName = reporterName;
        this.textValue = textValue;
        // Copies the list, so later changes to the caller's list do not reach the filter.
        if (testSuites != null)
            this.testSuites = new ArrayList(testSuites);
        else 
            this.testSuites = null;
        this.order = order;
        this.tcissuetype = tcissuetype;
        this.tpstatus = tpstatus;
        // Drops a project key, version, component or user name that Jira cannot resolve.
        this.fix();
    }
    
    /**
     * Copies each key present in the object into its field, leaves absent keys untouched, then
     * runs fix. If any read throws, it returns false without running fix, and fields read before
     * the failure keep their new values.
     */
    private boolean parseJSON(JSONObject searchFilterObject){
        try {
            if (searchFilterObject.has(SearchFilterItem.PROJECT_KEY)){
                this.projectKey = SynapseUtil.removeBadSymbols(searchFilterObject.getString(SearchFilterItem.PROJECT_KEY));
            }
            if (searchFilterObject.has(SearchFilterItem.RELEASE_KEY)){
                // A value that getLong cannot read as a number throws and ends parsing through the
                // catch below.
                this.versionId = searchFilterObject.getLong(SearchFilterItem.RELEASE_KEY);
            }
            if (searchFilterObject.has(SearchFilterItem.COMPONENT_KEY)){
                this.componentId = searchFilterObject.getLong(SearchFilterItem.COMPONENT_KEY);
            }
            if (searchFilterObject.has(SearchFilterItem.ASSIGNEE_KEY)){
                this.assigneeName = SynapseUtil.removeBadSymbols(searchFilterObject.getString(SearchFilterItem.ASSIGNEE_KEY));
            }
            if (searchFilterObject.has(SearchFilterItem.REPORTER_KEY)){
                this.reporterName = SynapseUtil.removeBadSymbols(searchFilterObject.getString(SearchFilterItem.REPORTER_KEY));
            }
            if (searchFilterObject.has(SearchFilterItem.TEXT_KEY)){
                // Free text is passed through filterSQL and has its carriage returns and line
                // feeds removed, as in the request constructor.
                this.textValue = SynapseUtil.filterSQL(searchFilterObject.getString(SearchFilterItem.TEXT_KEY)).replaceAll("([\n\r])", "");
            }
            if (searchFilterObject.has(SearchFilterItem.TEST_SUITE_KEY)){
                JSONArray testSuitesJson = searchFilterObject.getJSONArray(SearchFilterItem.TEST_SUITE_KEY);
                if (testSuitesJson != null){
                    // A present array replaces any earlier list; empty entries are skipped, so
                    // ["a", "", "b"] becomes [a, b].
                    this.testSuites = new ArrayList();
                    log.debug("try to parse stored testSuites array with size = "+testSuitesJson.length());
                    for (int i = 0 ; i < testSuitesJson.length() ; i++) {
                        if ( (testSuitesJson.getString(i) != null) && (!testSuitesJson.getString(i).isEmpty()) ) {
                            this.testSuites.add(SynapseUtil.removeBadSymbols(testSuitesJson.getString(i)));
                        }
                        log.debug("testSuite >"+testSuitesJson.getString(i)+"< was added to testSuites");
                    }
                    log.debug("testSuites list: "+testSuites);
                }
            }
            // order, tcissuetype and tpstatus are taken as given; their getters substitute
            // defaults for unknown values.
            if (searchFilterObject.has(SearchFilterItem.ORDER_KEY)){
                this.order = searchFilterObject.getString(SearchFilterItem.ORDER_KEY);
            }
            if (searchFilterObject.has(SearchFilterItem.TCISSUETYPE_KEY)){
                this.tcissuetype = searchFilterObject.getString(SearchFilterItem.TCISSUETYPE_KEY);
            }
            if (searchFilterObject.has(SearchFilterItem.TPSTATUS_KEY)){
                this.tpstatus = searchFilterObject.getString(SearchFilterItem.TPSTATUS_KEY);
            }
        } catch (Exception ex) {
            log.error("Could not parse json object to create search filter item",ex);
            return false;
        } 
        this.fix();
        return true;
    }
    
    /**
     * 
     * @param user
     *            init filter from user saved search preferences
     */
    public SearchFilterItem(User user) {
        
        // With a null user or no saved text, every field stays null. Saved text that is not valid
        // JSON is logged by the catch below and also leaves every field null.
        if (user != null) {
            // All users share the property set for id 1; the entry name is the user name, matching
            // store.
            PropertySet storage = SynapseUtil.getPropertySetForId (new Long(1L), USER_SEARCH_PREFERENCES_KEY);
            String userSearch = storage.getText(user.getName());
            try {
                if (userSearch != null){
                    JSONObject searchFilterObject = new JSONObject(userSearch);
                    this.parseJSON(searchFilterObject);
                }
            } catch (Exception ex) {
                log.error("Could not parse saved json user preferences for user "+user.getName(),ex);
            }   
        }
    }
    
    /**
     * Errors, including a null object, are logged inside parseJSON and leave null every field it
     * had not yet reached.
     */
    public SearchFilterItem(JSONObject jsonObject) {
        this.parseJSON(jsonObject);
    }

    public SearchFilterItem(HttpServletRequest request){
        // A null request throws at once, before any field is set.
        if (request == null) throw new NullPointerException("Request is NULL");
        String projectKey = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.PROJECT_KEY));
        String versionId = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.RELEASE_KEY));
        String componentId = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.COMPONENT_KEY));
        String assigneeName = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.ASSIGNEE_KEY));
        String reporterName = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.REPORTER_KEY));
        // Text goes through filterSQL rather than removeBadSymbols, and its line breaks are
        // removed below only when it is not blank.
        String textValue = SynapseUtil.filterSQL(request.getParameter(SearchFilterItem.TEXT_KEY));
        String order = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.ORDER_KEY));
        String tcissuetype = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.TCISSUETYPE_KEY));
        String tpstatus = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.TPSTATUS_KEY));
        
        if (StringUtils.isNotBlank(textValue)) {
            textValue = textValue.replaceAll("([\n\r])", "");
        }
        
        String testSuitesString = SynapseUtil.removeBadSymbols(request.getParameter(SearchFilterItem.TEST_SUITE_KEY));
        log.debug("Store filter parameters: Get testSuite parameters: "+testSuitesString);
        
        try {   this.projectKey = projectKey;                               }   catch (Exception ex){ } 
        // A missing or non-numeric id makes parseLong throw, and the empty catch leaves the field
        // null.
        try {   this.versionId = Long.parseLong(versionId) ;                }   catch (Exception ex){ } 
        try {   this.componentId = Long.parseLong(componentId);             }   catch (Exception ex){ }
        this.assigneeName = assigneeName;
        this.reporterName = reporterName;
        this.textValue = textValue;
        this.order = order;
        this.tcissuetype = tcissuetype;
        this.tpstatus = tpstatus;
        String[] testSuitesStringArray = null;
        // Test suites arrive as one comma-separated parameter: "a,,b" gives [a, b], while a blank
        // or absent parameter leaves the list null rather than empty.
        if (StringUtils.isNotBlank(testSuitesString)) {
            testSuitesStringArray = testSuitesString.split(",");
        }
        if (testSuitesStringArray != null) {
            List testSuitesStringList = Arrays.asList(testSuitesStringArray);
            this.testSuites = new ArrayList();        
            for (Object aTestSuitesString : testSuitesStringList) {
                String s;
                if ( (s = (String) aTestSuitesString) != null && (!s.isEmpty()) ) {
                    this.testSuites.add(s);
                    log.debug("Store filter parameters: add testSuite: "+s+"-");
                }
            }
        } else {
            this.testSuites = null;
        }
        log.debug("Store filter parameters: testSuites = "+this.testSuites);
        this.fix();
    }

    /**
     *  check some values of the filter for validity
     */
    private void fix(){
        // Order matters: getProject runs first, so a cleared project key then makes getVersion and
        // getProjectComponent clear a version or component, since neither can match a null key.
        this.getProject();
        this.getVersion();
        this.getProjectComponent();
        this.getAssignee();
        this.getReporter();
        this.getTextValue();
        this.getTestSuites();
        this.getOrder();
    }

    /**
     * Replaces the user's saved entry with the JSON text from toString; a null user stores
     * nothing.
     */
    public void store(User user) {
        if (user != null) {
            PropertySet storage = SynapseUtil.getPropertySetForId (new Long(1L), USER_SEARCH_PREFERENCES_KEY);
                if (storage.exists(user.getName())) {
                    storage.remove(user.getName());
                }
                storage.setText(user.getName(), this.toString());
        }
    }
    
    /**
     * Writes the raw fields under the same keys parseJSON reads, so a stored filter is read back
     * by the User constructor. order, tcissuetype and tpstatus are written as stored, not as their
     * getters return them.
     */
    public JSONObject toJSONObject(){
        JSONObject json = new JSONObject();
        
        json.put(SearchFilterItem.PROJECT_KEY, this.projectKey);
        json.put(SearchFilterItem.RELEASE_KEY, this.versionId);
        json.put(SearchFilterItem.COMPONENT_KEY, this.componentId);
        json.put(SearchFilterItem.ASSIGNEE_KEY, this.assigneeName);
        json.put(SearchFilterItem.REPORTER_KEY, this.reporterName);
        json.put(SearchFilterItem.TEXT_KEY, this.textValue);
        json.put(SearchFilterItem.TEST_SUITE_KEY, this.testSuites);
        json.put(SearchFilterItem.ORDER_KEY, this.order);
        json.put(SearchFilterItem.TCISSUETYPE_KEY, this.tcissuetype);
        json.put(SearchFilterItem.TPSTATUS_KEY, this.tpstatus);
        
        return json;
    }
    
    @Override
    public final String toString(){
        try {
            return this.toJSONObject().toString();
        } catch (Exception ex) {
            log.error("Cannot parse search filter object to string", ex);
            return super.toString();
        }
    }
    
    /**
     * Looks the project up by key on each call; an unknown key is cleared, so later calls return
     * null at once.
     */
    public Project getProject() {
        log.debug("Call getProject");
        if (this.projectKey == null) return null;
        ProjectManager projectManager = JiraComponentCache.getProjectManager2();
        Project p = projectManager.getProjectObjByKey(this.projectKey);
        if (p == null) this.projectKey = null;
        return p;
    }

    /**
     * Returns the key only while it still resolves to a project.
     */
    public String getProjectKey() {
        Project p = this.getProject();
        if (p == null) return null;
        return this.projectKey;
    }

    /**
     * Returns a one-element list with the project id, or null rather than an empty list when there
     * is no project.
     */
    public List getProjectIds() {
        Project p = this.getProject();
        List list = new ArrayList();
        if (p != null) {
            list.add(p.getId());
        } else {
            return null;
        }
        return list;
    }

    /**
     * The version is kept only if it exists and belongs to the project named by projectKey. For
     * example, version 10 of another project is cleared, as is any version while projectKey is
     * null.
     */
    public Version getVersion(){
        log.debug("Call getVersion ");
        if (this.versionId == null) return null;
        VersionManager versionManager = JiraComponentCache.getVersionManager2();
        Version v = versionManager.getVersion(this.versionId);
        if (v == null || v.getProjectObject() == null ||  (!v.getProjectObject().getKey().equals(this.projectKey))  ) {
            this.versionId = null;
            v = null;
        }
        return v;
    }

    public Long getVersionId() {
        Version version = this.getVersion();
        if (version == null) return null;
        return version.getId();
    }

    /**
     * Same one-element-or-null shape as getProjectIds.
     */
    public List getVersionIds() {
        Version version = this.getVersion();
        if (version == null) return null;
        List list = new ArrayList();
        list.add(version.getId());
        return list;
    }

    /**
     * find signals a missing component by throwing EntityNotFoundException, which clears the id; a
     * component from a project other than projectKey is cleared too.
     */
    public ProjectComponent getProjectComponent(){
        if (this.componentId == null) return null;
        ProjectComponentManager componentManager = JiraComponentCache.getProjectComponentManager2();
        ProjectComponent pc;
        try {
            pc = componentManager.find(this.componentId);
        } catch (EntityNotFoundException ex) {
            this.componentId = null;
            return null;
        }
        ProjectManager projectManager = JiraComponentCache.getProjectManager2();
        // A component with no project id yields null but keeps componentId.
        if (pc.getProjectId() == null) return null;
        Project p = projectManager.getProjectObj(pc.getProjectId());
        if ( (pc == null) || (p == null) || (!p.getKey().equals(this.projectKey))  ) {
            this.componentId = null;
            pc = null;
        }
        return pc;
    }

    public Long getProjectComponentId() {
        ProjectComponent pc = this.getProjectComponent();
        if (pc == null) return null;
        return pc.getId();
    }

    public List getProjectComponents() {
        ProjectComponent pc = this.getProjectComponent();
        if (pc == null) return null;
        List list = new ArrayList();
        list.add(pc.getId());
        return list;
    }

    /**
     * An assignee name with no matching Jira user is cleared, so getAssigneeName then returns
     * null.
     */
    public User getAssignee() {
        if (this.assigneeName == null) return null;
        UserUtil userUtil = JiraComponentCache.getUserUtil2();
        User assignee = userUtil.getUserObject(this.assigneeName);
        if (assignee == null){
            this.assigneeName = null;
            assignee = null;
        }
        return assignee;
    }

    public String getAssigneeName() {
        User user = this.getAssignee();
        if (user == null) return null;
        return this.assigneeName;
    }

    /**
     * The reporter is checked the same way as the assignee.
     */
    public User getReporter() {
        if (this.reporterName == null) return null;
        UserUtil userUtil = JiraComponentCache.getUserUtil2();
        User reporter = userUtil.getUserObject(this.reporterName);
        if (reporter == null){
            this.reporterName = null;
            reporter = null;
        }
        return reporter;
    }

    public String getReporterName() {
        User user = this.getReporter();
        if (user == null) return null;
        return this.reporterName;
    }

    /**
     * Text is returned as stored, with no lookup.
     */
    public String getTextValue() {
        return this.textValue;
    }

    /**
     * Returns a copy, so callers cannot change the stored list; returns null when no test suites
     * were given.
     */
    public List getTestSuites() {
        if (this.testSuites == null) return null;
        List returnList = new ArrayList(this.testSuites);
        return returnList;
    }
    
    /**
     * Comparison is case-sensitive: null, "Status" or any other value outside the four constants
     * gives priority. The stored field is left unchanged.
     */
    public String getOrder() {
        // check the order values for validity
        String postString = this.order;
        if ( !( ORDER_PRIORITY.equals(postString) || ORDER_STATUS.equals(postString) || ORDER_TESTCASESTATE.equals(postString) || ORDER_TESTSUITE.equals(postString) ) ) {
            postString = ORDER_PRIORITY;
        }
        return postString;
    }

    /**
     * Unknown or null values give tc; the field itself is not changed.
     */
    public String getTcissuetype() {
        // check the issue type value for validity
        String postString = this.tcissuetype;
        if ( !( TCISSUETYPE_TC.equals(postString) || TCISSUETYPE_SUBTEST.equals(postString) || TCISSUETYPE_TCSUBTEST.equals(postString) ) ) {
            postString = TCISSUETYPE_TC;
        }
        return postString;
    }

    /**
     * Unknown or null values give all; the field itself is not changed.
     */
    public String getTpstatus() {
        // check the status value for validity
        String postString = this.tpstatus;
        if ( !( TPSTATUS_ALL.equals(postString) || TPSTATUS_CLOSED.equals(postString) || TPSTATUS_OPEN.equals(postString) ) ) {
            postString = TPSTATUS_ALL;
        }
        return postString;
    }
}

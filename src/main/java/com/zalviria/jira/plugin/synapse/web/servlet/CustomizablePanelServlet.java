/*
 * Serves a panel's data as one JSON object, for either an issue or a project. doGet and doPost
 * both hand the request to doService, which cleans the parameters and checks the license, the
 * login and browse permission. It then asks the panel configuration service for the field list.
 * Depending on content, one fill method searches for the related issues and adds any pages count
 * and errors to the shared JSON object, and PanelService turns the found issues into models inside
 * that same object. sort and find reorder test suite results by parent and child.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.ao.service.PanelConfigurationService;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.BugService;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.jira.plugin.synapse.service.PanelService;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.jira.plugin.synapse.service.RequirementSearch;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class CustomizablePanelServlet extends HttpServlet{

	private static final long serialVersionUID = 1L;
	private static final Log log = JiraComponentCache.getLogger(CustomizablePanelServlet.class);

	/**
	 * Read once when the servlet is built and used to fetch the custom design setting that every
	 * successful response carries.
	 */
	private ApplicationProperties applicationProperties = JiraComponentCache
			.getApplicationProperties2();

	private final PanelConfigurationService aoPanelService;

	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
	
	/**
	 * Instance used only by find, for getParentList.
	 */
	private SynapseUtil synapseUtil = new SynapseUtil();

	public CustomizablePanelServlet(
			final PanelConfigurationService panelConfigurationService,
			final ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
		// checkNotNull throws NullPointerException when the configuration service is null, while
		// the license manager is stored without a check.
		this.aoPanelService = Preconditions.checkNotNull(panelConfigurationService);
		this.licenseStorageManager = licenseStorageManager;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// A JSONException from doService is only logged; the writer is used at the very end of
		// doService, so the client then gets no JSON body. IOException still propagates to the
		// container.
		try {
			doService(req, res);
		} catch (JSONException e) {
			log.error("Incorrect jSon request" ,e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		try {
			doService(req, res);
		} catch (JSONException e) {
			log.error("Incorrect jSon request" ,e);
		}
	}

	/**
	 * Every outcome is reported inside jo: problems go to its errors array, which starts empty,
	 * and data keys are added only when that array is still empty at the time of the check. The
	 * branches are exclusive and tried in order: missing content or panelType, then an issue key,
	 * then a project key; with none of them the reply is just an empty errors array.
	 */
	public void doService(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException
	{
		final PanelService customPanel = ServiceFactory.getInstance().getPanelService();
		int startIndex = 0;
		// Non-digits are filtered out before parsing, so an absent or blank value keeps startIndex
		// at 0; a digit run larger than Integer.MAX_VALUE makes Integer.valueOf throw
		// NumberFormatException, which neither doGet nor doPost catches.
		String startIndexStr = SynapseUtil.filterNonDigits(request.getParameter("startIndex"));
		if(StringUtils.isNotBlank(startIndexStr)){
			startIndex = Integer.valueOf(startIndexStr);
		}
		String content = SynapseUtil.removeBadSymbols(request.getParameter("content"));
		String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
		String panelType = SynapseUtil.removeBadSymbols(request.getParameter("panelType"));
		String orderBy = SynapseUtil.removeBadSymbols(request.getParameter("orderBy"));
		String orderType = SynapseUtil.removeBadSymbols(request.getParameter("orderType"));
		String projectKey = SynapseUtil.removeBadSymbols(request.getParameter("projectKey"));
		String testSuite = SynapseUtil.removeBadSymbols(request.getParameter("testSuite"));

		log.debug("content: " + content);
		log.debug("issueKey: " + issueKey);
		log.debug("panelType: " + panelType);
		log.debug("orderBy: " + orderBy);
		log.debug("orderType: " + orderType);
		log.debug("projectKey: " + projectKey);
		log.debug("testSuite: " + testSuite);
		final JSONObject jo = new JSONObject();
		jo.put("errors", new JSONArray());
		if(StringUtils.isBlank(content) || StringUtils.isBlank(panelType)){
			log.error("Query parametcontenter is null");
			jo.getJSONArray("errors").put("Query parameter is null");
		}else if(!StringUtils.isBlank(issueKey)){
			final List<String> errors = new ArrayList<String>();
			// An invalid license is only recorded as an error; the login and permission checks
			// still run, so one reply can carry several errors.
			boolean validLicense = SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
			if(!validLicense){
				log.error("License invalid!");
				jo.getJSONArray("errors").put("Invalid license!");
			}
			final JiraAuthenticationContext jiraAuthenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
			final User user = jiraAuthenticationContext.getLoggedInUser();
			// Looked up before the checks so BROWSE permission can be tested against it; when the
			// lookup returns null, no fill method runs below.
			final MutableIssue issue = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);
			if(user == null){
				log.error("User undefined!");
				jo.getJSONArray("errors").put("User not logged!");
			}else if(!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.BROWSE, issue, user)){
				log.error("No permission!");
				jo.getJSONArray("errors").put("No permission!");
			}
			List<Issue> issues = null;
			// Data is gathered only if the license, login and permission checks all left the
			// errors array empty.
			if(jo.getJSONArray("errors").length() == 0){
				// jo is passed in, so the configuration service may add to it as well as return
				// the field list, which is stored under fields and reused by buildIssueModels.
				final JSONArray fields = aoPanelService.getFields(user, panelType, jo);
				jo.put("fields", fields);

				if(issue != null){
					// content selects the search: tc for test cases, bug for bugs, req for
					// requirements; any other value leaves issues null, so no models are built,
					// though fields and customDesign are still sent.
					if(content.equals("tc")) {
						issues = fillTestCaseModel(issue, startIndex, jo, user, fields, orderBy, orderType);
					}else if (content.equals("bug")) {
						issues = fillBugModel(issue, startIndex, jo, user, fields, orderBy, orderType);
					}else if (content.equals("req")) {
						issues = fillReqModel(issue, startIndex, jo, user, fields, orderBy, orderType);
					}
				}
				if(issues != null){
					customPanel.buildIssueModels(issues, jo, fields);
				}
				final String customDesign = applicationProperties.getString("com.zalviria.jira.plugin.synapse.custom.design");
				log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customDesign);
				jo.put("customDesign", customDesign);
			}
		}else if(!StringUtils.isBlank(projectKey)){
			final List<String> errors = new ArrayList<String>();
			// Unlike the issue branch, only the license is checked before data is gathered; the
			// user is fetched and passed on as it is.
			boolean validLicense = SynapseUtil.validateCustomFieldLicense(errors, licenseStorageManager);
			if(!validLicense){
				log.error("License invalid!");
				jo.getJSONArray("errors").put("Invalid license!");
			}
			final JiraAuthenticationContext jiraAuthenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
			final User user = jiraAuthenticationContext.getLoggedInUser();
			if(jo.getJSONArray("errors").length() == 0){
				final JSONArray fields = aoPanelService.getFields(user, panelType, jo);
				jo.put("fields", fields);
				List<Issue> issues = null;
				// Only ts is handled for projects; projectKey is passed as the container and
				// testSuite names the suite.
				if(content.equals("ts")) {
					issues = fillTestSuiteModel(projectKey, testSuite, startIndex, jo, user, fields, orderBy, orderType);
				}
				if(issues != null){
					customPanel.buildIssueModels(issues, jo, fields);
				}
				final String customDesign = applicationProperties.getString("com.zalviria.jira.plugin.synapse.custom.design");
				log.debug("Get property com.zalviria.jira.plugin.synapse.custom.design : " + customDesign);
				jo.put("customDesign", customDesign);
			}
		}
		// The body is written whatever ended up in jo, and no status code is set, so errors travel
		// inside the JSON under the container's default status.
		response.setContentType("plain/text; charset=\"utf-8\"");
		final PrintWriter writer = response.getWriter();
		writer.write(jo.toString());
	}

	/**
	 * Returns null when the issue is neither a bug nor a requirement. For a bug, the keys stored
	 * in its test case custom field are searched, sorted by orderBy and orderType, with no pages
	 * entry and startIndex unused; a SearchException is logged and appended to errors, leaving
	 * issues null.
	 */
	private List<Issue> fillTestCaseModel(Issue issue, int startIndex,
			JSONObject jsonObject, User user, JSONArray array, String orderBy, String orderType) throws JSONException {
		List<Issue> issues = null;
		TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
		if(SynapseUtil.isBug(issue.getIssueTypeObject().getId())){
			final Collection<String> testCaseKeys = SynapseUtil.getStringCollectionFromCustomField(issue,SynapseUtil.getTestCaseField());
			try {
				issues = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(orderBy, orderType, testCaseKeys.toArray(new String[0]), 
						JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
			} catch (SearchException e) {
				log.error(e);
				jsonObject.getJSONArray("errors").put(e);
			}
		}else if(SynapseUtil.isRequirement(issue.getIssueTypeObject().getId())){
			if(issue != null){
				boolean hideTestCases = false;
				// hideTestCases is true only when both SynapseUtil flags are set, and it is passed
				// to the searcher along with startIndex for paging.
				if(SynapseUtil.isUseSubtests() && SynapseUtil.isHideTestCasesOnTCCoverage()){
					hideTestCases = true;
				}
				final Map<String, Object> tcByReq = testCaseSearcher.getTestCasesByRequirement(orderBy, orderType, issue, user, startIndex, hideTestCases);
				// The searcher's result map carries errors, pages and issues; each error string is
				// appended to jo's errors array before pages and issues are taken over.
				final List<String> errors = (List<String>) tcByReq.get("errors");
				if(errors != null){
					for(String error:errors){
						jsonObject.getJSONArray("errors").put(error);
					}
				}
				jsonObject.put("pages", tcByReq.get("pages"));
				issues = (List<Issue>) tcByReq.get("issues");
			}
		}
		return issues;
	}

	/**
	 * Delegates to BugService, which pages from startIndex and sorts, then copies its errors,
	 * pages and issues entries the same way as the requirement case of fillTestCaseModel.
	 */
	private List<Issue> fillBugModel(Issue issue, int startIndex,
			JSONObject jsonObject, User user, JSONArray array, String orderBy, String orderType) throws JSONException {
		List<Issue> issues = null;
		if(issue != null){
			final BugService service = new BugService();
			final Map<String, Object> bugsByIssue = service.getBugsByIssue(orderBy, orderType, issue, user, startIndex);
			final List<String> errors = (List<String>) bugsByIssue.get("errors");
			if(errors != null){
				for(String error:errors){
					jsonObject.getJSONArray("errors").put(error);
				}
			}
			jsonObject.put("pages", bugsByIssue.get("pages"));
			issues = (List<Issue>) bugsByIssue.get("issues");
		}
		return issues;
	}

	private List<Issue> fillReqModel(Issue issue, int startIndex,
			JSONObject jsonObject, User user, JSONArray array, String orderBy, String orderType) throws JSONException {
		List<Issue> issues = null;
		final RequirementSearch requirementSearch = new RequirementSearch();
		// Requirement keys come from the issue's requirement custom field; with none stored, the
		// method returns null and no pages entry is added.
		final Collection<String> reqKeys = SynapseUtil.getStringCollectionFromCustomField(issue,SynapseUtil.getRequirementField());
		if(reqKeys != null && !reqKeys.isEmpty()){
			if(issue != null){
				final Map<String, Object> reqsByIssue = requirementSearch.getRequirementsByKeysSorted(orderBy, orderType, reqKeys.toArray(new String[0]), user, startIndex);
				final List<String> errors = (List<String>) reqsByIssue.get("errors");
				if(errors != null){
					for(String error:errors){
						jsonObject.getJSONArray("errors").put(error);
					}
				}
				jsonObject.put("pages", reqsByIssue.get("pages"));
				issues = (List<Issue>) reqsByIssue.get("issues");
			}
		}

		return issues;
	}

	/**
	 * containerValue is the project key, searched under the Project container type. The suite's
	 * test cases are reduced to their keys, passed to getSubtestsAndTestCasesByKeysSorted in the
	 * requested order and then to sort; a SearchException is logged and appended to errors. No
	 * pages entry is set and startIndex has no effect here.
	 */
	private List<Issue> fillTestSuiteModel(String containerValue, String testSuiteValue, int startIndex,
			JSONObject jsonObject, User user, JSONArray array, String orderBy, String orderType) throws JSONException {
		final TestSuiteService tss = ServiceFactory.getInstance().getTestSuiteService();
		List<Issue> issues = null;
		TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
		final List<String> errors = null;
		final List<Issue> testCasesByTestSuite = tss.getTestCasesByTestSuite(testSuiteValue, "Project", containerValue,
				JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
		final List<String> testCases = new ArrayList<String>();
		for(Issue issue : testCasesByTestSuite){
			testCases.add(issue.getKey());
		}
		try {
			issues = testCaseSearcher.getSubtestsAndTestCasesByKeysSorted(orderBy, orderType, testCases.toArray(new String[0]), 
					JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser());
		} catch (SearchException e) {
			log.error(e);
			jsonObject.getJSONArray("errors").put(e);
		}
		if(issues != null){
			sort(issues);
		}
		return issues;
	}
	
	/**
	 * Walks the list with find, which returns the next index to visit, until that index reaches
	 * the last position. Example: if getParentList(A) holds B's key, [A, B] becomes [B, A] and
	 * find(A) returns 0; then, if getParentList(B) holds neither key, find(B) returns 1, which
	 * ends the loop. A null or empty list is left untouched.
	 */
	public void sort(List<Issue> issues){
	    if(issues != null && !issues.isEmpty()) {
	    	int i =0;
	    	while(i != issues.size()-1){
	    		i = find(issues.get(i), issues);
	    	}
	    }
	}
	/*
	 *  finds next element in list
	 */
	private int find(Issue issue, List<Issue> issues){
		// Scans from the issue's own position onward for the first element whose key is in the
		// issue's parent list. It moves the issue to just after that element and returns the
		// element's new index, so sort continues from the parent; with no match, it returns the
		// index after the issue.
		int start = issues.indexOf(issue);
		int position = start+1;
		for(int i = start;i < issues.size();i++){  // sort order based on parent-to-child hierarchy
			Issue element = issues.get(i);
			if(synapseUtil.getParentList(issue).contains(element.getKey())){
				issues.remove(issue);
				// Removing the issue first shifts later elements left by one, so indexOf is taken
				// after the removal to place the issue immediately after the element.
				issues.add(issues.indexOf(element)+1, issue);
				position = issues.indexOf(element);
				break;
			}
		}
		return position;
	}
}

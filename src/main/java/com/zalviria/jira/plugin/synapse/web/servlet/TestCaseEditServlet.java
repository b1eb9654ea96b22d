/*
 * Answers the calls behind the test case and parent requirement custom field editors with JSON.
 * doService reads and sanitises the request and collects parameter, permission and license errors.
 * It then picks test cases by view: a flat paged search, one page of roots or of a parent's
 * children, or an asynchronous walk of all descendants done by TcCfThread. For the first two, each
 * found issue becomes a JSON entry with option id, key, summary, child flag, level, state and
 * colour. The third is polled until the thread has stored its ids in pendingResults.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import static com.zalviria.jira.plugin.synapse.SynapseUtil.createOption;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.filterNonDigits;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.getOption;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.getParentRequirementField;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.getTestCaseField;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.getTestCaseStateForIssue;
import static com.zalviria.jira.plugin.synapse.SynapseUtil.removeBadSymbols;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.service.TestCaseSearcher;
import com.zalviria.plugin.synapse.dashboard.config.DashboardConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves test cases for the test case and parent requirement custom fields.
 */
public class TestCaseEditServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger.Log log = JiraComponentCache.getLogger(TestCaseEditServlet.class);
	
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;
	
	/**
	 * Finished TcCfThread results keyed by operation id; a thread puts its list here, and the next
	 * poll for that id reads it and removes it, so each result is handed out once.
	 */
	public static ConcurrentMap pendingResults = new ConcurrentHashMap();

	public TestCaseEditServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager) {
		this.licenseStorageManager = licenseStorageManager;
	}

	/**
	 * GET and POST run the same handler; a JSONException is only logged.
	 */
	protected void doGet(HttpServletRequest params, HttpServletResponse response) throws IOException {
		try {
			doService(params, response);
		} catch (JSONException e) {
			log.error("Json exception on test case servlet request", e);
		}
	}

	protected void doPost(HttpServletRequest params, HttpServletResponse response) throws IOException {
		try {
			doService(params, response);
		} catch (JSONException e) {
			log.error("Json exception on test case servlet request", e);
		}
	}

	@SuppressWarnings("rawtypes")
	public void doService(HttpServletRequest params, HttpServletResponse response) throws IOException, JSONException {
		TestCaseSearcher testCaseSearcher = new TestCaseSearcher();
		SynapseUtil util = new SynapseUtil();
		
		// Numeric ids keep only their digits, and the other parameters pass through
		// removeBadSymbols before use.
		String pageId = filterNonDigits(params.getParameter("pageId"));
		log.debug("pageId:" + pageId);

		String testSuite = removeBadSymbols(params.getParameter("testSuite"));
		log.debug("testSuite:" + testSuite);

		String filter = removeBadSymbols(params.getParameter("filter"));
		log.debug("filter:" + filter);

		String issueKey = removeBadSymbols(params.getParameter("issueKey"));
		log.debug("issueKey:" + issueKey);

		String pid = filterNonDigits(params.getParameter("projectId"));
		log.debug("projectId:" + pid);

		String issueTypeId = removeBadSymbols(params.getParameter("issueTypeId"));
		log.debug("issueTypeId:" + issueTypeId);

		String view = removeBadSymbols(params.getParameter("view")); // line | tree | childs
		log.debug("view:" + view);

		String customFieldId = removeBadSymbols(params.getParameter("customFieldId")); // TestCase | ParentRequirement
		log.debug("customFieldId:" + customFieldId);
		
		String numberTestCaseToLoadStr = filterNonDigits(params.getParameter("numberTcToLoad"));
		log.debug("string numberTcToLoad: " + numberTestCaseToLoadStr);

		JSONObject result = new JSONObject();

		// check if not blank
		JSONArray errors = new JSONArray();
		// Errors are collected instead of returned at once, so every check runs; any error skips
		// the search, and the reply carries only the errors array.
		if (isBlank(pid) || isBlank(issueTypeId) || isBlank(customFieldId)) {
			log.error("Not all parameters!");
			errors.put("Not all parameters!");
		}
		// page size from the configuration, unless the request gives one
		 int numberTestCaseToLoad = DashboardConfig.getLimit("com.zalviria.jira.plugin.synapse.dashboard.config.limit.field");
		
		// A request count above zero overrides the configured page size; filterNonDigits has left
		// only digits, so the value parses, while "0" or a blank value keeps the configured size.
		if (isNotBlank(numberTestCaseToLoadStr)  && Integer.valueOf(numberTestCaseToLoadStr) > 0){
			
			numberTestCaseToLoad = Integer.valueOf(numberTestCaseToLoadStr);
		
		}
		log.debug("numberTcToLoad: " + numberTestCaseToLoad);
		
		// get project
		Project project = isBlank(pid) ? null : JiraComponentCache.getProjectManager2().getProjectObj(Long.parseLong(pid));

		// get IssueType
		IssueType issueType = JiraComponentCache.getConstantsManager2().getIssueTypeObject(issueTypeId);

		// check if has permission
		if(project!=null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, project, JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())){
			log.error("No permission!");
			errors.put("Not permission!");
		}
		// check if licence validated
		if(!SynapseUtil.validateCustomFieldLicense(new ArrayList<String>(), licenseStorageManager)){
			log.error("License invalid!");
			errors.put("Invalid license!");
		}
		String[] tss = null;
		if(isNotBlank(testSuite)){
			// A comma-separated list such as "A,B" gives two suite names for the flat search.
			tss = testSuite.split(",");
		}
		
		Map tresult = null;
		if(errors.length() == 0){
			try {
				if(view != null && view.equals("line")){
					
					if(isBlank(pageId))
						pageId = "0";
					
					// Pages start at zero, and the offset is page times page size: page 2 with 25
					// per page starts at result 50.
					tresult = testCaseSearcher.findTestCasesPaged(Integer.valueOf(pageId) * numberTestCaseToLoad , project.getKey(),  tss, filter, numberTestCaseToLoad);
				}
				else if(view == null || view.equals("tree")){
					
					if(isBlank(pageId))
						pageId = "0";
					
					// "root" asks for the top level, and any other key names the issue whose
					// direct children are listed. The custom field id chooses which search runs,
					// and for the parent requirement field issueKey is passed to the search as
					// well.
					String parentKey = params.getParameter("parentKey");
					if(isNotBlank(parentKey)){
						if(parentKey.equals("root")){
							
							
							if(getTestCaseField().getId().equals(customFieldId)){
								tresult = testCaseSearcher.getTestCasesRootPaged(project, Integer.valueOf(pageId) * numberTestCaseToLoad, numberTestCaseToLoad);
							}
							else if(getParentRequirementField().getId().equals(customFieldId)){
								tresult = testCaseSearcher.getTestCasesRootByCFParent2(project, Integer.valueOf(pageId) * numberTestCaseToLoad, issueKey, numberTestCaseToLoad);
							}
						}
						else{
							MutableIssue parent = JiraComponentCache.getIssueManager2().getIssueObject(parentKey);
							
							if(getTestCaseField().getId().equals(customFieldId)){
								tresult = testCaseSearcher.getChildTestCasesPaged(parent, Integer.valueOf(pageId) * numberTestCaseToLoad, numberTestCaseToLoad);
							}
							else if(getParentRequirementField().getId().equals(customFieldId)){
								tresult = testCaseSearcher.getChildTestCasesExcluding(parent, Integer.valueOf(pageId) * numberTestCaseToLoad, issueKey, numberTestCaseToLoad);
							}
						}
					}
				}
				else if(view.equals("childs")){
					// This view replies right away and returns; repeated requests for the same
					// parent move from pending to finished.
					log.debug("loading child");
					JSONObject tccfresult = new JSONObject();
					log.debug("Handling thread for tc custom field");
					User user = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
					String parentKey = params.getParameter("parentKey");
					if(user != null && isNotBlank(parentKey)){
						// The id ties a request to one thread and one stored result, so the same
						// issue, parent and user reuse them: issue A-1, parent A-5 and user u1
						// give query_test_cases_A-1_A-5_u1.
						String operationId = "query_test_cases_" + issueKey + "_" + parentKey + "_" + user.getName();
						log.debug("operation id " + operationId);
						log.debug("check if result exists");
						if(!pendingResults.containsKey(operationId)){
							log.debug("no result yet");
							TcCfThread thread = null;
							ThreadGroup rootThreadGroup = null;
							// Set rootThreadGroup to the top thread group.
							ThreadGroup parentThreadGroup;
							
							// Climbs to the top thread group so the search below sees every thread
							// in the JVM, not only this request's group.
							rootThreadGroup = Thread.currentThread().getThreadGroup();
							while ( (parentThreadGroup = rootThreadGroup.getParent()) != null ) {
								rootThreadGroup = parentThreadGroup;
							}
							
							ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
							// Estimate the number of active threads in the current thread's
							// thread group and its subgroups.
							int estimatedSize = threadBean.getThreadCount() * 2;   // Estimate 2 times the number of running threads.
							Thread[] slackList = new Thread[estimatedSize];

							// Get the actual number of threads in the thread group.
							// Keep trying to collect threads until the number of threads collected
							// are less than the length of the slack array.
							int actualSize = rootThreadGroup.enumerate(slackList, true);
							// enumerate drops threads that do not fit, so a full array may be
							// incomplete; the array is doubled and refilled until some slots stay
							// empty. With 40 live threads the first array holds 80.
							while(actualSize == estimatedSize){
								estimatedSize = estimatedSize * 2;
								slackList = new Thread[estimatedSize];
								actualSize = rootThreadGroup.enumerate(slackList, true);
							}
							

							// Look for a running thread with this operation id.
							for(Thread curThread : slackList) {
								if(curThread != null){
									log.debug("thread " + curThread.getName());
									// A thread with this name was started by an earlier request
									// for the same id; reusing it avoids a second walk.
									if(curThread.getName().equals(operationId)){
										thread = (TcCfThread)curThread;
										break;
									}
								}
							}
							if(thread == null){
								log.debug("thread does not exist");
								thread = new TcCfThread(this, operationId, parentKey, user, issueKey, project, issueType);
								thread.start();
								log.debug("first result: " + thread.getProgress());
							}
							else{
								log.debug("result: " + thread.getProgress());
							}
							
							// If the thread has already ended, no status is written; a result it
							// stored is picked up by the next request.
							if(thread.isAlive()){
								log.debug("operation in progress");
								tccfresult.put("progress", thread.getProgress());
								tccfresult.put("status", "pending");
							}
						}
						else{
							log.debug("result exists");
							// The result is handed out once and removed, so a later request for
							// the same id starts a fresh walk.
							List ids = (List) pendingResults.get(operationId);
							tccfresult.put("childs", new JSONArray(ids));
							tccfresult.put("status", "finished");
							// remove results
							pendingResults.remove(operationId);
						}
					}
					log.debug("childs result: " + tccfresult.toString());
					response.setContentType("plain/text; charset=\"utf-8\"");
					PrintWriter pw = response.getWriter();
					pw.write(tccfresult.toString());
					return;
				}
				
				
			} catch (SearchException e) {
				log.error(e);
			}
			
			// The search returns a map whose "issues" entry holds the page and whose "pages"
			// entry, when present, is sent as text.
			Object o = null;
			List issues = null;
			if(tresult != null){
				o = tresult.get("issues");
				if(o != null){
					
					issues = (List)o;
				}
				o = tresult.get("pages");
				if(o != null){
					
					result.put("pages", o.toString());
				}
			}
		
			JSONArray resIssues = new JSONArray();
			JSONObject resIssue = null;
			
			if(issues != null){
				for(Object loopIssue : issues){
					resIssue = new JSONObject();
					
					Issue curIssue = (Issue) loopIssue;
					
					// Only the test case field carries option ids: an option for the test case key
					// is made if needed, against the edited issue or else against project and
					// issue type, and its id becomes "id".
					if(getTestCaseField().getId().equals(customFieldId)){
							
						MutableIssue mi = null;
						
						if(isNotBlank(issueKey)){
							mi = JiraComponentCache.getIssueManager2().getIssueObject(issueKey);
						}
							
						Option option = null;
						if(mi != null){
							if(createOption(getTestCaseField(), mi, curIssue.getKey())){
								option = getOption(getTestCaseField(), mi, curIssue.getKey());
								if(option != null){
									resIssue.put("id", option.getOptionId());
								}
							}
						}
						else if(project!=null && issueType!=null){
							if(createOption(getTestCaseField(), project, issueType, curIssue.getKey())){
								option = getOption(getTestCaseField(), project, issueType, curIssue.getKey());
								if(option != null){
									resIssue.put("id", option.getOptionId());
								}
							}
						}
					}
					resIssue.put("key", removeBadSymbols(curIssue.getKey()));
					resIssue.put("summary", curIssue.getSummary());
					try {
						//adding child check
						if(getTestCaseField().getId().equals(customFieldId)){
							resIssue.put("isExistsChilds", testCaseSearcher.isExistsChilds2(curIssue, null, null));
						}
						else if(getParentRequirementField().getId().equals(customFieldId)){
							resIssue.put("isExistsChilds", testCaseSearcher.isExistsChilds2(curIssue, issueKey, null));
						}
					} catch (SearchException e) {
						log.error(e);
					}
					// level is the size of the issue's parent list from SynapseUtil.
					resIssue.put("level", util.getParentList(curIssue).size());
					resIssue.put("state", getTestCaseStateForIssue(curIssue));
					// A Closed workflow status, in any letter case, overrides the computed test
					// case state.
					if(curIssue.getStatusObject().getName().equalsIgnoreCase("Closed")){
						resIssue.put("state", "Closed");
					}
					resIssue.put("issuetypecolor", DashboardConfig.getIssueTypeColor(curIssue.getIssueTypeObject().getId()));
					resIssues.put(resIssue);
				}
			}
			result.put("issues", resIssues);
			
		}
		else{
			// On any failed check the reply is an object with only the errors array and no issues.
			result.put("errors", errors);
		}
		
		response.setContentType("plain/text; charset=\"utf-8\"");
		PrintWriter pw = response.getWriter();
		pw.write(result.toString());
	}
}

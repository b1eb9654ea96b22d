/*
 * Changes one field of an issue from a dashboard request and replies with a small JSON object.
 * doService reads issueKey, from, to and type, loads the issue, and requires that it exists, that
 * Synapse is configured, and that the user may edit it and passes the dashboard condition. The
 * type then selects a branch. "priority" goes through IssueService validate and update, and
 * "toggleVersion" adds or removes one fix version and stores it via updateIssue. "testcasestate"
 * and "testsuite" write custom fields through SynapseUtil.updateIssue. Errors set "result" to
 * "false" with a "msg", and only the priority branch sets "true" explicitly.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.core.ofbiz.CoreFactory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.action.ActionNames;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.operation.ChangeSynapseTestCaseFactory;
import com.zalviria.jira.plugin.synapse.service.ServiceFactory;
import com.zalviria.jira.plugin.synapse.service.TestSuiteService;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericValue;

public class IssueFieldExchangeExecuator extends HttpServlet {

    private static final long serialVersionUID = 8828355906748910441L;

    private IssueManager issueManager;

	private IssueFactory issueFactory;
	
	JiraAuthenticationContext jiraAuthenticationContext;

	private ConstantsManager constantsManager;

	private Log log = JiraComponentCache.getLogger(IssueFieldExchangeExecuator.class);
	
	private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();

	/**
	 * Ordered list of maps for the test case states, loaded once for the class. A request's "to"
	 * is a one-based index into it, and each entry's "key" is the value written to the field.
	 */
	private static List fieldValues = ChangeSynapseTestCaseFactory.getTestCaseStateFieldMap();

	/**
	 * All managers come from JiraComponentCache at construction; the setters let them be replaced
	 * afterwards.
	 */
	public IssueFieldExchangeExecuator() {
		this.issueFactory = JiraComponentCache.getIssueFactory2();
		this.issueManager = JiraComponentCache.getIssueManager2();
		this.jiraAuthenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
		this.constantsManager = JiraComponentCache.getConstantsManager2();
	}

	/**
	 * @return the issueFactory
	 */
	public IssueFactory getIssueFactory() {
		return issueFactory;
	}

	/**
	 * @param issueFactory
	 *            the issueFactory to set
	 */
	public void setIssueFactory(IssueFactory issueFactory) {
		this.issueFactory = issueFactory;
	}

	/**
	 * @return the issueManager
	 */

	public IssueManager getIssueManager() {
		return issueManager;
	}

	/**
	 * @param issueManager
	 *            the issueManager to set
	 */
	public void setIssueManager(IssueManager issueManager) {
		this.issueManager = issueManager;
	}

	public ConstantsManager getConstantsManager() {
		return constantsManager;
	}

	public void setConstantsManager(ConstantsManager constantsManager) {
		this.constantsManager = constantsManager;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			// JSON failures are wrapped so the servlet container reports them instead of this
			// class writing a reply.
			throw new ServletException(e);
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			doService(request, response);
		} catch (JSONException e) {
			throw new ServletException(e);
		}
	}

	
	/**
	 * "false" is stored as a string, not a boolean. The priority branch later tests has("result")
	 * to see whether any error was recorded. A second call overwrites the earlier "msg".
	 */
	private void addErrorMessage(JSONObject jsonObject, String message) throws JSONException {
		jsonObject.put("result", "false");
		jsonObject.put("msg", message);
	}

	public void doService(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		I18nHelper i18nHelper = JiraComponentCache.getJiraAuthenticationContext2().getI18nHelper();
		JSONObject jsonObject = new JSONObject();
		PrintWriter pw = null;

		String issueKey = request.getParameter("issueKey");
		log.debug("[IssueFieldExchangeExecuator] Got the issueKey " + issueKey);

		String from = request.getParameter("from");
		log.debug("[IssueFieldExchangeExecuator] Got the from " + from);

		String to = request.getParameter("to");
		log.debug("[IssueFieldExchangeExecuator] Got the to " + to);

		String type = request.getParameter("type");
		log.debug("[IssueFieldExchangeExecuator] Got the type " + type);
		
		User loggedInUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();
		

		
		// The key is passed through filterSQL before lookup. An unknown key gives null, which is
		// answered by the "noissue" message further down.
		MutableIssue issue = getIssueManager().getIssueObject(SynapseUtil.filterSQL(issueKey));
		// Order of outcomes: a missing issue gets "noissue", an existing issue without Synapse
		// configured gets "notInstalled", and only then are permissions and the type checked.
		if (issue != null && SynapseUtil.isSynapseConfigured()) {
			// The edit permission and the dashboard condition are both required. A type matching
			// none of the branches passes this check but changes nothing, and the reply is "{}".
			if (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, issue,
					JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())
					|| !allowedCondition.shouldDisplay(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
							null)) {
				log.error( "No permission!");
				this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.synapse.permission.error"));
			} else if (StringUtils.equals("priority", type)) {
				// When the current priority id no longer equals "from", the issue changed since
				// the dashboard loaded, and the update is refused. An issue with no priority skips
				// this check.
				if (issue.getPriorityObject() != null && !StringUtils.equals(issue.getPriorityObject().getId(), from)) {
					this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.plugin.synapse.dashboard.issue.status.already.changed"));
				} else {
					try {
						// create an issue input parameters object to hold the
						// updated parameters
						//update existing issue
						IssueService  issueService = ComponentManager.getInstance().getIssueService();
						IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
						// A "to" of "0" clears the priority by passing a null id.
						issueInputParameters.setPriorityId(to.equals("0") ? null : to);
						UpdateValidationResult updateValidationResult = issueService.validateUpdate(loggedInUser, issue.getId(), issueInputParameters);
						if(updateValidationResult.isValid()){
							log.debug("update validation passed");
							IssueResult result = issueService.update(loggedInUser, updateValidationResult);
							if(result.isValid()){
								log.debug("update result valid");
								try {
									// A failed reindex is only logged, so the reply still reports
									// success.
									SynapseUtil.reIndexIssue(result.getIssue());
								} catch (Exception e) {
									log.error("Error reindexing issue " + issue.getKey());
								}
							}else{
								log.debug("update result INvalid");
								this.addErrorMessage(jsonObject,result.getErrorCollection().toString());
							}
						}else{
							log.debug("update validation NOT passed");
							this.addErrorMessage(jsonObject,updateValidationResult.getErrorCollection().toString());
						}
					} catch (Exception e) {
						log.error(e);
						this.addErrorMessage(jsonObject,e.toString());
					}
					// "true" is set only when no step above recorded an error in the reply.
					if (!jsonObject.has("result")) {
						jsonObject.put("result", "true");
					}
				}
			} else if(StringUtils.equals("toggleVersion", type)){
				log.debug(" toggle version");
				// The collection of current fix versions is edited in place and then written back
				// to the issue.
				Collection versions = JiraComponentCache.getVersionManager2().getFixVersionsByIssue(
						issue.getGenericValue());
				boolean isExist = false;
				// Versions are matched by comparing the id's string form with "to". With fix
				// versions 10 and 11, "to" of "11" removes 11, while "12" adds version 12. The
				// loop breaks right after remove, so iteration never continues over the changed
				// collection.
				for (Iterator iterator = versions.iterator(); iterator.hasNext();) {
					Version version = (Version) iterator.next();
					if(StringUtils.equals(version.getId().toString(), to)){
						isExist = true;
						log.debug(" remove version " + version.getName() + " from issue " + issue.getKey());
						versions.remove(version);
						break;
					}
				}
				if(!isExist){
					// Long.valueOf throws NumberFormatException for a non-numeric "to", and this
					// method does not catch it.
					Version version = JiraComponentCache.getVersionManager2().getVersion(Long.valueOf(to));
					//confirm the version doesn't exist in current versions list
					if(!versions.contains(version)){
					log.debug(" add version " + version.getName() + " from issue " + issue.getKey());
					versions.add(version);
					}
				}
				// This branch never sets "result" to "true". A success leaves the reply without
				// "result", and only a failure in updateIssue adds "false".
				issue.setFixVersions(versions);
				updateIssue(issue, jsonObject, loggedInUser);
				log.debug(" finished toggle version");
			}else if (StringUtils.equals("testcasestate", type)) {
				CustomField field = SynapseUtil.getTestCaseStateField();
				if(field == null){
					this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.synapse.notInstalled"));
				}else{
					// "0" is refused here because a test case state cannot be reset through this
					// branch.
					if(to.equals("0")){
						this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.plugin.synapse.dashboard.testcasestate.executor.testcasestate.cantreset"));
					}else if (to.equals((issue.getCustomFieldValue(field)==null?null:issue.getCustomFieldValue(field).toString()))) {
						this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.plugin.synapse.dashboard.issue.status.already.changed"));
					} else {
						// A non-numeric "to" leaves 0, which the decrement turns into -1 and the
						// bounds check rejects. For "2", the index becomes 1 and the second
						// entry's "key" is written.
						int testCaseState = 0;
						try{
							testCaseState = Integer.parseInt(to);
						}catch(Exception e){}
						testCaseState--;
						if(testCaseState >= 0 && testCaseState < fieldValues.size() ){
							String state = (String) ((java.util.Map)fieldValues.get(testCaseState)).get("key");
							log.debug("Issue: " + issue + "is setting Test Case State: " + state);
							SynapseUtil.updateIssue(issue, field, state, loggedInUser);
						}else{
							this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.plugin.synapse.dashboard.testcasestate.executor.testcasestate.illegal"));
						}
					}
				}
			} else if (StringUtils.equals("testsuite", type)) {
				// The allowed suites are the global ones plus the project's, plus the project
				// category's when the project has a category.
				TestSuiteService testSuiteService = ServiceFactory.getInstance().getTestSuiteService();
				List<String> testSuites = testSuiteService.getTestSuitesByGlobal();
				Project project = issue.getProjectObject();
				testSuites.addAll(testSuiteService.getTestSuitesByProject(project.getKey()));
				GenericValue projectCategory = project.getProjectCategory();
				if(projectCategory != null){
					testSuites.addAll(testSuiteService.getTestSuitesByCategory(projectCategory.getString("name")));
				}
				// Only a suite name found in those lists is accepted. Any other value gets the
				// "noChanged" message.
				if (testSuites.contains(to)) {
					CustomField testSuitesField = SynapseUtil.getTestSuiteField();
					
					List<Option> options = new ArrayList<Option>();
					// When the option cannot be created or found, the list stays empty and the
					// field is updated with no options.
					if(SynapseUtil.createOption(testSuitesField, issue, to)){
					Option option = SynapseUtil.getOption(testSuitesField, issue, to);
						if(option != null){
							options.add(option);
						}
					}
					SynapseUtil.updateIssue(issue, testSuitesField, options, loggedInUser);
				}else{
					this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.plugin.synapse.dashboard.issue.testsuite.noChanged"));
				}
			}
		}else if(issue == null){
			this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.plugin.synapse.dashboard.testcasestate.executor.noissue"));
		}else{//synapse not installed
			this.addErrorMessage(jsonObject,i18nHelper.getText("com.zalviria.synapse.notInstalled"));
		}

		// The reply is JSON text sent with a text content type. A failure while writing is only
		// logged.
		try {
			response.setContentType("plain/text; charset=\"utf-8\"");
			pw = response.getWriter();
			pw.write(jsonObject.toString());
		} catch (Exception e) {
			log.error("error while execute workflow servlet", e);
		} finally {
			pw.flush();
		}
	}

	/**
	 * Stores the issue and reindexes it. A failure is reported in the reply as "result" false with
	 * the exception text.
	 */
	@SuppressWarnings("unchecked")
	private void updateIssue(MutableIssue issue, JSONObject jsonObject, User user) throws JSONException {
		// The update action receives the issue both as a GenericValue and as an object, along with
		// the acting user. The reindex runs only when the dispatch did not throw.
		Map params = new HashMap();
		params.put("issue", issue.getGenericValue());
		params.put("issueObject", issue);
		params.put("remoteUser", user);
		try {
			CoreFactory.getActionDispatcher().execute(ActionNames.ISSUE_UPDATE, params);
			SynapseUtil.reIndexIssue(issue);
		} catch (Exception e) {
			log.error(e);
			this.addErrorMessage(jsonObject,e.toString());
		}
	}

}

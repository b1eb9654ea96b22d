/*
 * Moves an issue from one test case status to another for the dashboard. doService reads issueKey,
 * fromStatus and toStatus, and loads the issue. It checks edit permission and the dashboard
 * condition, then passes both statuses through filterSQL to SynapseUtil.setTestCaseStatus. The
 * reply is JSON "result" "true", or "false" with the exception message. The constructor takes its
 * managers from JiraComponentCache, and getters and setters let them be swapped. JSON failures are
 * wrapped in a ServletException for the container.
 */
package com.zalviria.plugin.synapse.dashboard.servlet;

import com.atlassian.extras.common.log.Logger.Log;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.IssueUtilsBean;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.WorkflowManager;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.plugin.synapse.dashboard.conditions.DashboardAllowedCondition;

import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssueWorkflowExecuator extends HttpServlet {

    private static final long serialVersionUID = -2241901644716057735L;

    private IssueManager issueManager;

    private WorkflowManager workflowManager;

	private IssueFactory issueFactory;
	
	private IssueUtilsBean issueUtilsBean;
	
	JiraAuthenticationContext jiraAuthenticationContext;

	private ConstantsManager constantsManager;

	private Log log = JiraComponentCache.getLogger(IssueWorkflowExecuator.class);
	
	private DashboardAllowedCondition allowedCondition = new DashboardAllowedCondition();

	/**
	 * Every manager is fetched once here; doService itself uses only the issue manager and looks
	 * up permissions and the user through JiraComponentCache.
	 */
	public IssueWorkflowExecuator() {
		this.issueFactory = JiraComponentCache.getIssueFactory2();
		this.workflowManager = JiraComponentCache.getWorkflowManager2();
		this.issueManager = JiraComponentCache.getIssueManager2();
		this.jiraAuthenticationContext = JiraComponentCache.getJiraAuthenticationContext2();
		this.constantsManager = JiraComponentCache.getConstantsManager2();
		this.setIssueUtilsBean(JiraComponentCache.getIssueUtilsBean());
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
	 * @return the workflowManager
	 */
	public WorkflowManager getWorkflowManager() {
		return workflowManager;
	}

	/**
	 * @param workflowManager
	 *            the workflowManager to set
	 */
	public void setWorkflowManager(WorkflowManager workflowManager) {
		this.workflowManager = workflowManager;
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

	public void doService(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		log.debug("[IssueWorkflowExecuator] ");
		JSONObject jsonObject = new JSONObject();
		PrintWriter pw = null;

		String issueKey = request.getParameter("issueKey");
		log.debug("Got the issueKey " + issueKey);

		String fromStatus = request.getParameter("fromStatus");
		log.debug("Got the fromStatus " + fromStatus);

		String toStatus = request.getParameter("toStatus");
		log.debug("Got the toStatus " + toStatus);

		// Unlike the field servlet, the key is used as given, without filtering.
		MutableIssue mutableIssue = getIssueManager().getIssueObject(issueKey);
		try {
			// Permissions are checked only when the issue was found. A null issue goes straight to
			// setTestCaseStatus, and any exception it throws becomes a "false" reply.
			if (mutableIssue != null && (!JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, mutableIssue,
					JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser())
					|| !allowedCondition.shouldDisplay(JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser(),
							null))){
				log.error("No permission!");
				// Returning here skips the write below, so a refused user receives an empty body
				// rather than a JSON error.
				return;
			}
			SynapseUtil.setTestCaseStatus(mutableIssue, SynapseUtil.filterSQL(fromStatus), SynapseUtil.filterSQL(toStatus));
			jsonObject.put("result", "true");
		} catch (Exception e) {
			log.error("Exception occured during status change", e);
			jsonObject.put("result", "false");
			jsonObject.put("msg", e.getMessage());
		}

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

	public IssueUtilsBean getIssueUtilsBean() {
		return this.issueUtilsBean;
	}

	public void setIssueUtilsBean(IssueUtilsBean issueUtilsBean) {
		this.issueUtilsBean = issueUtilsBean;
	}
}

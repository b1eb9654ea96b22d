/*
 * Replaces the steps custom field of one issue with a JSON text sent by the client. doService
 * collects every failed check (EDIT_ISSUE permission on the issue's project, the plugin license,
 * and whether the value parses as a JSON object) into an error array. It updates the field only
 * when that array is empty. The reply is always {"errors": [...]}, empty on success.
 */
package com.zalviria.jira.plugin.synapse.web.servlet;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.zalviria.jira.plugin.synapse.SynapseUtil;
import com.zalviria.jira.plugin.synapse.JiraComponentCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Servlet updating the steps field of a test case
 * 
 */
public class TestStepsServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	private static final Logger.Log log = JiraComponentCache.getLogger(TestStepsServlet.class);
	private final ThirdPartyPluginLicenseStorageManager licenseStorageManager;

	public TestStepsServlet(ThirdPartyPluginLicenseStorageManager licenseStorageManager)
	{
		this.licenseStorageManager = licenseStorageManager;
	}

	/**
	 * A JSONException is only logged and not rethrown, so the client may receive an empty body.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			doService(request, response);
		}
		catch (JSONException e)
		{
			log.error(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			doService(request, response);
		}
		catch (JSONException e)
		{
			log.error(e);
		}
	}

	public void doService(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException
	{
		JSONObject jsonResponse = new JSONObject();
		JSONArray reportErrors = new JSONArray();
		
		IssueManager issueManager = JiraComponentCache.getIssueManager2();
		String issueKey = SynapseUtil.removeBadSymbols(request.getParameter("issueKey"));
		log.debug("issueKey:" + issueKey);
		String content = request.getParameter("fieldValue");
		log.debug("fieldValue:" + content);

		// An unknown key leaves mIssue and project null, which skips the permission check below
		// and the update without adding an error entry.
		MutableIssue mIssue = issueManager.getIssueObject(issueKey);
		Project project = null;
		if (mIssue != null)
		{
			project = mIssue.getProjectObject();
		}
		User loggedInUser = JiraComponentCache.getJiraAuthenticationContext2().getLoggedInUser();

		// First check permission
		if (project != null && !JiraComponentCache.getPermissionManager2().hasPermission(Permissions.EDIT_ISSUE, project, loggedInUser))
		{
			log.error("No permission!");
			reportErrors.put("Not permission!");
		}

		// The checks run independently, so the client receives every failure reason at once.
		if (SynapseUtil.validateCustomFieldLicense(new ArrayList<String>(), licenseStorageManager) == false)
		{
			log.error("License invalid!");
			reportErrors.put("Invalid license!");
		}
		// the field value has to be a JSON object
		try
		{
			// The parsed object is discarded; parsing only validates that the value is a JSON
			// object, and any exception counts as invalid.
			new JSONObject(content);
		}
		catch (Exception e)
		{
			log.error("Field value invalid!");
			reportErrors.put("Field value invalid!");
		}
		if (reportErrors.length() == 0)
		{
			if (mIssue != null)
			{
				CustomField cf = SynapseUtil.getTestCaseStepsField();
				// A missing steps field is only logged and does not appear in the errors array.
				if (cf == null)
				{
					log.error("Can not find Steps field");
				}
				else
				{
					// The content string is stored exactly as received, not the parsed object.
					SynapseUtil.updateIssue(mIssue, cf, content, loggedInUser);
				}
			}
		}

		jsonResponse.put("errors", reportErrors);

		PrintWriter pw = null;
		response.setContentType("plain/text; charset=\"utf-8\"");
		pw = response.getWriter();
		log.debug(jsonResponse.toString());
		pw.write(jsonResponse.toString());
		pw.flush();

	}

}
